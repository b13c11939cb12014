/*
 * Singleton that holds notification state and forwards digested notifications to authorized
 * devices as XML messages. setContext must run once to load the per-package on/off settings and
 * find the dialer packages. Until then most methods poll waitInit for about two seconds and then
 * give up. Posted notifications are filtered, stored in notificationsHistory under their myId and
 * sent, while summaries are only stored for later cancelling. dismiss, reply and action look
 * entries up in that history to cancel the status-bar notification, fill a RemoteInput reply or
 * fire a matching action intent. send with posted false tells devices to drop an entry and removes
 * it from history. Shared maps are guarded by locking toSynchronize.
 */
package net.telrovex.notification;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenletix.file.Serialize;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.telrovex.autostart.Startup;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.message.MessageManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.NotificationRemovedXML;
import net.telrovex.xml.NotificationXML;

public final class NotificationManager
{ 
	/**
	 * Created eagerly at class load and returned by getInstance.
	 */
	private static final NotificationManager instance = new NotificationManager();


	/**
	 * Name under which the package settings map is stored through Serialize.
	 */
	public static final String settingsFilename = "notifications_settings_out";	
	private final String className = NotificationManager.class.getName();
	/**
	 * Lock for initialization and for the history maps; in send the Synchronize lock is taken
	 * inside this one.
	 */
	private final StringBuilder toSynchronize = new StringBuilder();
	Context context;
	/**
	 * volatile so that threads polling in waitInit see the flag set by setContext.
	 */
	private volatile boolean isInit = false;
	/**
	 * Package name to enabled flag; a package without an entry counts as enabled in getSetting.
	 */
	private HashMap<String, Boolean> settings;
	/**
	 * Label cache filled by getAppName, one entry per package looked up.
	 */
	private HashMap<String, String> appNames = new HashMap<String, String>();
	private String [] packages2Exclude =
		{
			"net.telrovex",
			"net.telrovex.phone",
			"net.telrovex.pro",
			"net.telrovex.go",
			"android"
		};
	private int packages2ExcludeLength = packages2Exclude.length;
	/**
	 * Sent notifications keyed by myId, used for repost handling, dismiss, reply and action.
	 */
	private HashMap<String, MyNotification> notificationsHistory = new HashMap<String, MyNotification>();
	private HashMap<String, MyNotification> notificationsSummaryHistory = new HashMap<String, MyNotification>();
	/**
	 * Packages whose notifications are handled as phone-app notifications; filled once in
	 * setContext.
	 */
	private List<String> defaultPhonePackageNames = new ArrayList<String>();
	
	public static NotificationManager getInstance()
	{
		return instance;
	}

	private NotificationManager()
	{
	}
	
	/**
	 * Sleeps 10 ms per round and stops after 200 rounds, about 2 seconds, returning false so
	 * callers skip their work.
	 */
	private boolean waitInit()
	{
		boolean init = true;
		int counter = 0;
		while (!isInit)
		{
		    try
		    {
		    	Thread.sleep(10);
		    }	
			catch (Throwable ignored)
			{
			}
		    if (++counter > 200) //2 seconds
		    {
		    	init = false;
		    	break;
		    }
		}
		
		return init;
	}	
	
	/**
	 * Double-checked under toSynchronize so that only the first call loads state and later
	 * contexts are ignored; isInit is set last, so waiting threads only go on once settings and
	 * dialer packages are in place.
	 */
	public void setContext(Context context)
	{
		if (!isInit)
			synchronized (toSynchronize)
			{
				if (!isInit)
				{
					this.context = context;
					
					try
					{
						settings = getSavedSettings();
					}
					catch (Throwable t)
					{
						MyLog.e(className, "setContext", t);
					}
					
					// A missing or unreadable settings file yields a fresh empty map, which is
					// saved at once.
					if (settings == null)
					{
						settings = new HashMap<String, Boolean>();
						saveSettings();
					}
					
					try
					{
						setDefaultPhoneAppPackageNames(context);
					}
					catch (Throwable t)
					{
						MyLog.e(className, "setContext", t);
					}
					
					isInit = true;
				}
			}
	}

	public void saveSettings()
	{
		Serialize.save(settings, settingsFilename, null, context);		
	}
	
	private HashMap<String, Boolean> getSavedSettings()
	{
		return (HashMap<String, Boolean>) Serialize.read(settingsFilename, null, context);
	}

	/**
	 * Takes the ACTION_DIAL handler only when exactly one activity answers it; with none or
	 * several, or on any error, the finally block fills in three fixed package names instead.
	 */
	private void setDefaultPhoneAppPackageNames(Context context)
	{
		try
		{
		    final Intent intent = new Intent();
		    intent.setAction(Intent.ACTION_DIAL);		    
		    
		    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		    //Only a single dialer is taken as the default one
		    if (list == null || list.size() != 1)
		    	return;
		    
		    for (ResolveInfo resolveInfo : list)
			{
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				
				try
				{
					Intent intentLaunch = context.getPackageManager().getLaunchIntentForPackage(activityInfo.applicationInfo.packageName);
					// Stores the package of the launch intent; a null launch intent throws here,
					// the error is ignored, and the fallback list applies.
					defaultPhonePackageNames.add(intentLaunch.getPackage());
				}
				catch(Throwable t)
				{					
				}			
			}			    
		}
		catch(Throwable t)
		{
		}
		finally
		{
			//If still empty, fall back to the common phone and dialer packages
			try
			{
				if (defaultPhonePackageNames.size() == 0)
				{
					defaultPhonePackageNames.add("com.android.phone");
					defaultPhonePackageNames.add("com.android.dialer");
					defaultPhonePackageNames.add("com.google.android.dialer");
				}
			}
			catch (Throwable ignored)
			{			
			}
		}
	}
	
	/**
	 * Returns null if init timed out or the lookup throws, an empty string for an empty package
	 * name, and otherwise the label, which is cached per package; failed lookups are not cached,
	 * so they are tried again next time.
	 */
	String getAppName(String packageName)
	{
		if (!waitInit())
			return null;
		
		String appName = "";
		if (!Miscellaneous.isEmpty(packageName))
		{
			appName = appNames.get(packageName);
			if (appName == null)
			{
				String packageI = "";
				try
				{
					final PackageManager packageManager = context.getPackageManager();
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
					if (applicationInfo != null)
						packageI = (String) packageManager.getApplicationLabel(applicationInfo);
					appName = packageI;
					appNames.put(packageName, appName);
				}
			    catch (Throwable t)
			    {
			    	MyLog.e(className, "getAppName", t);
			    }
			}
		}
		return appName;
	}
	
	boolean isExclude(String packageName)
	{
		// Every package counts as excluded when init timed out, so digest builds nothing before
		// the settings are loaded.
		if (!waitInit())
			return true;
		
		boolean exclude = false;
		for (int i = 0; i < packages2ExcludeLength; i++)
			if (packages2Exclude[i].equals(packageName))
			{
				exclude = true;
				break;
			}
		return exclude;		
	}

	public void posted(MyNotification myNotification)
	{
		try
		{
			if (!waitInit())
				return;
			
			// Removal of content-free or percent-bearing notifications happens before any locking.
			if (!exclude(myNotification))
			{		
				synchronized (toSynchronize)
				{				
					boolean goOn = true;
					
					//Local only notifications are not sent
					if (Build.VERSION.SDK_INT >= 18)
						if ((myNotification.getStatusBarNotification().getNotification().flags & Notification.FLAG_LOCAL_ONLY) != 0)
							goOn = false;
					
					//See if exists already an older notification the same
					if (goOn)
					{
						
						// A repost with the same myId replaces the older entry; if the older one
						// had FLAG_ONLY_ALERT_ONCE, the update is dropped and the older entry
						// stays in history.
						MyNotification olderMyNotification = notificationsHistory.get(myNotification.getMyId());
						if (olderMyNotification != null)
						{
							//An older notification that alerts only once stops the new one too
							if (Build.VERSION.SDK_INT >= 18)
								if ((olderMyNotification.getStatusBarNotification().getNotification().flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
									goOn = false;
							
							if (goOn)
							{
								// Sending the older entry as removed tells devices to drop it and
								// deletes it from history; the 500 ms sleep runs while
								// toSynchronize is held, so other calls wait too.
								send(olderMyNotification, false);
								
								try
								{
									Thread.sleep(500);
								}
								catch (Throwable ignored)
								{
								}
							}
						}
					}
					
					if (goOn)
					{
						//Getting the name from android contacts and adding it as prefix to title
						if (VersionUtils.isProVersion(context)) //Paid version
							if (defaultPhonePackageNames.contains(myNotification.getPackageName()))
								setContactName(myNotification);						
																	
						// Stored before sending, so a dismiss, reply or action that arrives later
						// finds it.
						notificationsHistory.put(myNotification.getMyId(), myNotification);	
						send(myNotification, true);
					}
				}
			}			
		}
		catch (Throwable t)
		{
			MyLog.e(className, "posted", t);
		}
	}
	
 	/**
 	 * Tries the title, extra title, ticker text and extra text in turn, stopping at the first one
 	 * whose contact lookup gives a name. The name is put in front of that text and the result
 	 * becomes the title; e.g. ticker "555" matched to "Ann" gives the title "Ann 555".
 	 */
 	private void setContactName(MyNotification myNotification)
 	{
		String contactName = null;
    	if (Miscellaneous.isEmpty(contactName) && !Miscellaneous.isEmpty(myNotification.getTitle()))
    	{
    		contactName = net.telrovex.contact.ContactUtils.getContactName(context, myNotification.getTitle());
    		if (!Miscellaneous.isEmpty(contactName))
    			myNotification.setTitle(contactName + " " + myNotification.getTitle());
    	}    		
    	if (Miscellaneous.isEmpty(contactName) && !Miscellaneous.isEmpty(myNotification.getExtraTitle()))
    	{
    		contactName = net.telrovex.contact.ContactUtils.getContactName(context, myNotification.getExtraTitle());
    		if (!Miscellaneous.isEmpty(contactName))
    			myNotification.setTitle(contactName + " " + myNotification.getExtraTitle());
    	}
    	if (Miscellaneous.isEmpty(contactName) && !Miscellaneous.isEmpty(myNotification.getTickerText()))
    	{
    		contactName = net.telrovex.contact.ContactUtils.getContactName(context, myNotification.getTickerText());
    		if (!Miscellaneous.isEmpty(contactName))
    			myNotification.setTitle(contactName + " " + myNotification.getTickerText());
    	}
    	if (Miscellaneous.isEmpty(contactName) && !Miscellaneous.isEmpty(myNotification.getExtraText()))
    	{
    		contactName = net.telrovex.contact.ContactUtils.getContactName(context, myNotification.getExtraText());
    		if (!Miscellaneous.isEmpty(contactName))
    			myNotification.setTitle(contactName + " " + myNotification.getExtraText());
    	}
 	}
	
	public void postedSummary(MyNotification myNotification)
	{
		try
		{
			if (!waitInit())
				return;
			
			synchronized (toSynchronize)
			{
				notificationsSummaryHistory.put(myNotification.getMyId(), myNotification);
			}
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Removal digests carry no actions or reply flag, so here exclude only looks at the texts.
	 */
	public void removed(MyNotification myNotification)
	{
		if (!waitInit())
			return;

		if (!exclude(myNotification))
			send(myNotification, false);
	}
	
	/**
	 * Removes the entry, cancels it in the status bar through the listener and sends a removal
	 * message. From API 21 the group's summary is cancelled first through removeSummary, and the
	 * notification is cancelled by key. API 18 to 20 cancel by package, tag and id.
	 */
	public void dismiss(String myId)
	{
		try
		{
			if (!waitInit())
				return;
					
			synchronized (toSynchronize)
			{
				MyNotification myNotification = notificationsHistory.get(myId);
				if (myNotification != null)
				{
					notificationsHistory.remove(myId);
					
					NotificationListener notificationListener = Startup.getInstance().getNotificationListener();
					if (notificationListener != null)
					{
						if (Build.VERSION.SDK_INT >= 21)
						{
							if (myNotification.getStatusBarNotification() != null)
							{
								if (!Miscellaneous.isEmpty(myNotification.getGroupKey()))
									removeSummary(myNotification.getGroupKey());								
					        	notificationListener.cancelNotification(myNotification.getStatusBarNotification().getKey());
							}
				        }
				        else 
				        {
				        	if (Build.VERSION.SDK_INT >= 18)
				        		if (myNotification.getPackageName() != null)
				        			notificationListener.cancelNotification(myNotification.getPackageName(), myNotification.getTag(), Integer.valueOf(myNotification.getId()).intValue());				        	
				        }
					}	
					
					send(myNotification, false);
				}
			}			
		}		
		catch (Throwable t)
		{	
			MyLog.e(className, "dismiss", t);
		}
	}
	
	/**
	 * Needs API 20 and a known myId. The first action that has any RemoteInput gets the text, its
	 * intent is fired with the results, and the notification is then dismissed.
	 */
	public void reply(String myId, String textReply)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 20)
			{
				
				if (!waitInit())
					return;
						
				synchronized (toSynchronize)
				{
					MyNotification myNotification = notificationsHistory.get(myId);
					if (myNotification != null)
					{
						Notification.Action[] actions = myNotification.getStatusBarNotification().getNotification().actions;				
						if (actions == null)
							return;
						
						for (int x = 0; x < actions.length; x++)
						{
							Notification.Action action = actions[x];
							RemoteInput[] remoteInputs = action.getRemoteInputs();
							if (remoteInputs != null && remoteInputs.length > 0)
							{
								Bundle bundle = new Bundle();
						        // Only the first RemoteInput's result key gets the text, though
						        // results are added for the whole array.
						        bundle.putCharSequence(remoteInputs[0].getResultKey(), textReply);
						        Intent addIntent = new Intent();
						        addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        RemoteInput.addResultsToIntent(remoteInputs, addIntent, bundle);
						        
						        action.actionIntent.send(context, 0,  addIntent);
						        
						        // dismiss takes toSynchronize again on the same thread, which Java
						        // monitors allow.
						        dismiss(myId);
						        
						        break;
							}
						}
					}
				} 				
			}
		}		
		catch (Throwable t)
		{	
			MyLog.e(className, "reply", t);
		}
	}
	
	/**
	 * Fires the intent of the first action whose title matches ignoring case, after waking the
	 * device; unknown ids or no match do nothing.
	 */
	public void action(String myId, String actionTitle)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				if (!waitInit())
					return;
				
				synchronized (toSynchronize)
				{
					MyNotification myNotification = notificationsHistory.get(myId);
					if (myNotification != null)
					{
						Notification.Action[] actions = myNotification.getStatusBarNotification().getNotification().actions;				
						if (actions == null)
							return;
						
						for (int x = 0; x < actions.length; x++)
						{
							Notification.Action action = actions[x];
							if (action.title != null)
								if (action.title.toString().equalsIgnoreCase(actionTitle))
								{
									Utils.wakeUp(context);									
									action.actionIntent.send();
									break;
								}
						}
					}
				}
			}
		}		
		catch (Throwable t)
		{	
			MyLog.e(className, "action", t);
		}
	}
	
	/**
	 * Handles only the first stored entry with the given group key: a summary is cancelled in the
	 * status bar, and any other entry is dismissed. The entry stays in
	 * notificationsSummaryHistory.
	 */
	private void removeSummary(String groupKey)
	{
		try
		{
			if (!waitInit())
				return;
			
			synchronized (toSynchronize)
			{
				if (groupKey != null)
					for (String key : notificationsSummaryHistory.keySet())
					{
						MyNotification notification = notificationsSummaryHistory.get(key);
						if (groupKey.equals(notification.getGroupKey()))
						{
							if (notification.isSummary())
							{
								NotificationListener notificationListener = Startup.getInstance().getNotificationListener();
								if (Build.VERSION.SDK_INT >= 21)
								{
									if (notification.getStatusBarNotification() != null)
										notificationListener.cancelNotification(notification.getStatusBarNotification().getKey());
						        }
						        else
						        {
						        	if (Build.VERSION.SDK_INT >= 18)
						        		if (notification.getPackageName() != null)
						        			notificationListener.cancelNotification(notification.getPackageName(), notification.getTag(), Integer.valueOf(notification.getId()).intValue());
						        }								
							}
							else
								dismiss(notification.getMyId());
							
							break;
						}
					}
			}			
		}		
		catch (Throwable ignored)
		{		
		}		
	}
	
	//Skips notifications without content and progress-like ones containing '%'
	private boolean exclude(MyNotification myNotification)
	{				
		// Content test: a notification with both texts empty, no actions and no reply has nothing
		// to show. A text containing '%' is skipped as well, e.g. "Downloading 45%".
		boolean exclude = Miscellaneous.isEmpty(myNotification.getTickerText()) &&
		                  Miscellaneous.isEmpty(myNotification.getExtraText()) &&
		                  (myNotification.getActions() == null || myNotification.getActions().size() == 0) &&
		                  !myNotification.isHaveReply();		
		
		if (!exclude)
			if (!Miscellaneous.isEmpty(myNotification.getTickerText()))
				exclude = myNotification.getTickerText().contains("%");
		
		if (!exclude)
			if (!Miscellaneous.isEmpty(myNotification.getExtraText()))
				exclude = myNotification.getExtraText().contains("%");
		
		return exclude;			
	}
	
	/**
	 * For each authorized device that is online, has an IP and accepts notifications or phone
	 * info, or when notifications go to all, builds a NotificationXML or NotificationRemovedXML
	 * message and sends it to the device's IP.
	 */
	public void send(MyNotification myNotification, boolean posted)
	{
		if (!waitInit())
			return;
		
		try
		{		
			synchronized (toSynchronize)
			{
				synchronized (Synchronize.getInstance().sync1())
				{
				
					ArrayList<Device> devices = DeviceManager.getInstance().getAuthorized();				
					
					boolean toAll = SettingManager.getInstance().get().isNotificationsToAll();
					
					// Originals are saved before the loop, because the per-device rewrites below
					// change the shared object.
					boolean isDialer = myNotification.isDialer();
					String packageName = myNotification.getPackageName();
					String appName = myNotification.getAppName();
					boolean addedInMessages = false;
					
					for (int i = 0; i < devices.size(); i++)
					{
						boolean send = true;
						Device device = devices.get(i);
						
						String deviceIp = device.getIp();	
						if (deviceIp == null || !device.isOnline() ||
								!(toAll || device.isSendNotifications() || device.isSendPhoneAndSMS())) //Send notifications and phone info can be combined
							continue;
						
						// Earlier iterations may clear the dialer flag or rewrite package and app
						// name, so they are restored for each device.
						myNotification.setDialer(isDialer);
						myNotification.setPackageName(packageName);
						myNotification.setAppName(appName);
						
						byte[] message = null;
						if (posted)
						{
							boolean isPhoneInfo = false;
							// Packages "phone.sms" and "phone.dialer" count as phone info. A
							// device that does not take phone info but takes notifications gets it
							// relabeled as an "other.dialer" notification named "Dialer"; other
							// devices skip it.
							if (myNotification.getPackageName().equals("phone.sms") ||
								myNotification.getPackageName().equals("phone.dialer")) 
								isPhoneInfo = true;							
	
							if (isPhoneInfo)
								if (!device.isSendPhoneAndSMS())
								{
									if (device.isSendNotifications())
									{
										myNotification.setDialer(false);
										myNotification.setAppName("Dialer");
										myNotification.setPackageName("other.dialer");
									}
									else
										send = false;
								}
							
							if (!isPhoneInfo)
							{
								myNotification.setDialer(false);
								
								// Below Android P, a device that takes phone info skips ordinary
								// notifications from the dialer packages, since phone info already
								// covers them.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
									if (device.isSendPhoneAndSMS()) //Send phone info but not from phone/dialer application								
										if (defaultPhonePackageNames.contains(myNotification.getPackageName()))
											send = false;
							}
	
							if (send)
							{
								message = new NotificationXML(myNotification, device.getId(), context).get();
								// Added to the message list at most once per send, however many
								// devices receive it.
								if (!addedInMessages)
								{
									addInMessages(myNotification);
									addedInMessages = true;
								}
							}
						}
						else
							message = new NotificationRemovedXML(myNotification, device.getId(), context).get();
						
						if (message != null)
							Utils.sendMessage(message, deviceIp);					
					}
					
					// Removal drops the history entry after the messages go out, even when no
					// device was reachable.
					if (!posted)
						notificationsHistory.remove(myNotification.getMyId());
				}
			}
		}
		catch (Throwable t)
		{
			MyLog.e(className, "sendAndClose", t);
		}
	}	
	
	/**
	 * Runs only when the show-in-messages setting is on and the paid check passes; the copy is
	 * tagged with the ME device id and carries only the names and texts.
	 */
	private void addInMessages(MyNotification myNotification)
	{
		try
		{
			if (SettingManager.getInstance().get().isNotificationsMyShowInMessages() && VersionUtils.isProVersion(context)) //Paid version
			{	
				MyNotification messageNotification = new MyNotification();
				messageNotification.setDeviceId("" + Constants.Devices4Msg.ME.get());
				messageNotification.setPackageName(myNotification.getPackageName());
				messageNotification.setAppName(myNotification.getAppName());
				messageNotification.setTitle(myNotification.getTitle());
				messageNotification.setExtraTitle(myNotification.getExtraTitle());
				messageNotification.setTickerText(myNotification.getTickerText());
				messageNotification.setExtraText(myNotification.getExtraText());
				
				MessageManager.getInstance().addNotification(messageNotification, true);
			}
		}
		catch (Throwable t)
		{
			MyLog.e(className, "addInMessages", t);
		}
	}	

	/**
	 * Each change is written to storage at once; setContext must have run first, since settings
	 * has no map before that.
	 */
	public void setSetting(String packageName, boolean setting)
	{
		settings.put(packageName, setting);
		saveSettings();
	}

	public boolean getSetting(String packageName)
	{
		// Packages without an entry default to enabled.
		return settings.get(packageName) == null ? true : settings.get(packageName).booleanValue();
	}

	/**
	 * Returns the live map rather than a copy, so a caller's changes affect filtering directly.
	 */
	public HashMap<String, Boolean> getSettings()
	{
		return settings;
	}

	/**
	 * Replaces the whole settings map under the lock and saves it straight away.
	 */
	public void restoreBackup(BackupContainer backupContainer)
	{
		synchronized (toSynchronize)
		{
			settings = backupContainer.getNotificationSettingsOut();
			saveSettings();
		}
	}
}
