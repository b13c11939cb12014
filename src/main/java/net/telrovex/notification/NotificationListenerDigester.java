/*
 * Turns status-bar notifications from a notification listener into MyNotification objects and
 * hands them to NotificationManager. posted and removed each start a new thread that calls digest.
 * digest reads the package, ids, times, group key, summary flag and ticker text. For posts only,
 * it also reads the reply flag and plain actions. getExtras then merges the title and text extras
 * with the ticker text so that overlapping strings appear once. Posted summaries go to
 * postedSummary, other posts to posted, and removals to removed. Every path checks the SDK level
 * first, so below API 18 nothing is dispatched.
 */
package net.telrovex.notification;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;

/**
 * Digest (prepare) notifications in the Android 4.3+ way
 */
public final class NotificationListenerDigester
{
	/**
	 * Tag passed to MyLog for errors raised in this class.
	 */
	private static final String className = NotificationListenerDigester.class.getName();


	/**
	 * Entry for a new or updated notification; the object must be a StatusBarNotification, and any
	 * exception while digesting or dispatching is swallowed inside the worker thread.
	 */
	public static void posted(final Object notificationObject)
	{
		//Digest on a separate thread, away from the listener callback
		(new Thread(new Runnable() 
		{ 
			public void run()
			{
				if (Build.VERSION.SDK_INT >= 18)
				{
					try
					{
						MyNotification myNotification = digest(notificationObject, true);						
						if (myNotification != null)
						{
							// Group summaries are only recorded through postedSummary, so
							// removeSummary can cancel them later; this path never sends them to
							// devices.
							if (!myNotification.isSummary())
								NotificationManager.getInstance().posted(myNotification);
							else
								NotificationManager.getInstance().postedSummary(myNotification);
						}
					}
					catch (Throwable ignored)
					{	
					}					
				}
			}
		})).start();
	}
	
	/**
	 * Entry for a removed notification; digest runs with posted false, so the reply flag and
	 * actions stay unset.
	 */
	public static void removed(final Object notificationObject)
	{
		//Digest on a separate thread, away from the listener callback
		(new Thread(new Runnable() 
		{ 
			public void run()
			{			
				if (Build.VERSION.SDK_INT >= 18)
				{
					MyNotification myNotification = digest(notificationObject, false);
					if (myNotification != null)
						NotificationManager.getInstance().removed(myNotification);
				}
			}
		})).start();
	}
	
	/**
	 * Digest (prepare) the notification
	 */
	private static MyNotification digest(Object statusBarNotificationO, boolean posted)
	{
		// Starts as null, so each early return means nothing to dispatch; once the object is
		// built, a failure part-way through still returns the partly filled object from the catch.
		MyNotification myNotification = null;
		if (Build.VERSION.SDK_INT < 18)
			return myNotification;
		
		try
		{			
			// A failed cast lands in the catch while the result is still null, so nothing is
			// dispatched.
			StatusBarNotification statusBarNotification = (StatusBarNotification) statusBarNotificationO;
		
			Notification notification = statusBarNotification.getNotification();

			String packageName = statusBarNotification.getPackageName();
			// Packages on the exclusion list, or switched off in the per-package settings, are
			// dropped before any object is built; packages with no saved setting count as enabled.
			if (notification == null || NotificationManager.getInstance().isExclude(packageName) ||
			    !NotificationManager.getInstance().getSetting(packageName))
				return myNotification;
			
			myNotification = new MyNotification();
			myNotification.setPackageName(packageName);
			myNotification.setId(statusBarNotification.getId());			
			myNotification.setAppName(NotificationManager.getInstance().getAppName(myNotification.getPackageName()));
			myNotification.setTime(new Date(notification.when));
			// Time of receipt on this device, kept apart from the notification's own when
			// timestamp set above.
			myNotification.setMyTime(new Date());
			myNotification.setTag(statusBarNotification.getTag());
            if (Build.VERSION.SDK_INT >= 21)
            	myNotification.setGroupKey(statusBarNotification.getGroupKey());
			// History key built by plain string concatenation of package, tag, group key and id,
			// so a null part becomes the text "null"; e.g. package p, tag null, group key null and
			// id 5 give "pnullnull5".
			myNotification.setMyId(myNotification.getPackageName() + myNotification.getTag() + myNotification.getGroupKey() + myNotification.getId());
			myNotification.setStatusBarNotification(statusBarNotification);
			myNotification.setSummary(false);
			
			// FLAG_GROUP_SUMMARY is only checked from API 19, so on API 18 every notification is
			// treated as a non-summary.
			if (Build.VERSION.SDK_INT >= 19)
				if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
					myNotification.setSummary(true);
			
			// Reply and action data are only filled for posts, since removals are forwarded only
			// as removal messages.
			if (posted)
			{
				myNotification.setHaveReply(haveReply(notification));
				myNotification.setActions(getActionsNoReply(notification));
			}
						
			if (notification.tickerText != null)
				myNotification.setTickerText(notification.tickerText.toString());
			
			// Must run after the ticker text is set, because getExtras compares the extras against
			// it.
			getExtras(myNotification, notification);
		}
		catch (Throwable t)
		{
			MyLog.e(className, "digest", t);
		}
				
		return myNotification;
	}
	
	private static void getExtras(MyNotification myNotification, Notification notification)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				Bundle extras = notification.extras;
				
				Object title = extras.get(Notification.EXTRA_TITLE);
				if (title instanceof String)
					myNotification.setExtraTitle((String)title);
				else if (title != null)
					myNotification.setExtraTitle(title.toString());
				
				// The title extra moves into the title field and the extra title is cleared again,
				// so setContactName later finds it as the title.
				if (myNotification.getExtraTitle() != null)
				{
					myNotification.setTitle(myNotification.getExtraTitle());
					myNotification.setExtraTitle(null);
				}	
				
				Object text = extras.get(Notification.EXTRA_TEXT);
				if (text instanceof String)
					myNotification.setExtraText((String)text);
				else if (text != null)
					myNotification.setExtraText(text.toString());
				
				// Without EXTRA_TEXT, inbox lines or big text are used in its place.
				if (myNotification.getExtraText() == null)
					setExtraText(myNotification, extras);
				
				//Drop texts that are already contained in another one
				if (myNotification.getTickerText() != null && myNotification.getExtraText() != null && myNotification.getTickerText().contains(myNotification.getExtraText()))
					myNotification.setExtraText(null);
				else
					if (myNotification.getExtraText() != null && (myNotification.getTickerText() == null || myNotification.getExtraText().contains(myNotification.getTickerText())))	
					{
						// The longer of ticker and extra text is kept as ticker; e.g. ticker "Bob:
						// hi" with extra "hi" clears the extra, while ticker null with extra "hi
						// there" makes the ticker "hi there" and clears the extra.
						myNotification.setTickerText(myNotification.getExtraText());					
						myNotification.setExtraText(null);
					}
				
				// Same dedupe between title and ticker: ticker "Bob: hi" with title "Bob" clears
				// the title, and title "Bob: hi" with ticker "hi" clears the ticker.
				if (myNotification.getTickerText() != null && myNotification.getTitle() != null && myNotification.getTickerText().contains(myNotification.getTitle()))
					myNotification.setTitle(null);
				else
					if (myNotification.getTitle() != null && myNotification.getTickerText() != null && myNotification.getTitle().contains(myNotification.getTickerText()))					
						myNotification.setTickerText(null);
			}
		}
		catch (Throwable t)
		{			
			MyLog.e(className, "getExtras", t);
		}
	}
	
	private static void setExtraText(MyNotification myNotification, Bundle extras)
	{
		//Text lines (inbox style) joined by new lines
		CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		if (lines != null && lines.length > 0)
		{
			StringBuilder strBuilder = new StringBuilder();
			for (CharSequence line : lines)
			{
				if (!TextUtils.isEmpty(line))
					strBuilder.append(line.toString()).append('\n');
			}
			// Empty lines are skipped and trim drops the last newline, so lines "a", "", "b" give
			// "a\nb"; if every line is empty, the text becomes an empty string rather than null.
			String text = strBuilder.toString().trim();
			
			myNotification.setExtraText(text);			
		}
		else
		{
			//Otherwise fall back to the big text
			CharSequence textSequence = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
			if (!TextUtils.isEmpty(textSequence))
				myNotification.setExtraText(textSequence.toString());
		}	
	}
	
	/**
	 * True as soon as any action carries at least one RemoteInput; below API 20, with no actions,
	 * or on error, it reports false.
	 */
	private static boolean haveReply(Notification notification)
	{
		boolean haveReply = false;
		if (Build.VERSION.SDK_INT >= 20)
		{
			try
			{
				Notification.Action[] actions = notification.actions;				
				if (actions == null)
					return false;
				
				for (int x = 0; x < actions.length; x++)
				{
					RemoteInput[] remoteInputs = actions[x].getRemoteInputs();
					if (remoteInputs != null && remoteInputs.length > 0)
						return true;
				}
			}
			catch (Throwable t)
			{
				MyLog.e(className, "haveReply", t);
			}
		}
		
		return haveReply;
	}
	
	/**
	 * Collects the titles of actions that take no typed input, as plain buttons. Below API 20
	 * RemoteInputs are not read, so every titled action counts. Empty titles are skipped, and an
	 * error keeps the actions gathered so far.
	 */
	private static List<NotificationAction> getActionsNoReply(Notification notification)
	{
		List<NotificationAction> notificationActions = new ArrayList<NotificationAction>();								
								
		if (Build.VERSION.SDK_INT >= 19)
		{
			try
			{
				Notification.Action[] actions = notification.actions;				
				if (actions == null)
					return notificationActions;
				
				for (int x = 0; x < actions.length; x++)
				{
					Notification.Action action = actions[x];
					
					RemoteInput[] remoteInputs = null;
					//getRemoteInputs is from KitKat Watch
					if (Build.VERSION.SDK_INT >=20)
						remoteInputs = action.getRemoteInputs();
					
					if ((remoteInputs == null || remoteInputs.length == 0) && action.title != null)
					{
						String actionText = action.title.toString();
						
						if (!Miscellaneous.isEmpty(actionText))
						{
							NotificationAction notificationAction = new NotificationAction();
							notificationAction.setText(actionText);
							notificationActions.add(notificationAction);
						}
					}
				}
			}
			catch (Throwable t)
			{
				MyLog.e(className, "getActionsNoReply", t);
			}
		}		
		
		return notificationActions;
	}

}
