/*
 * Builds a title and text for a received notification and posts it as a taskbar notification, or
 * withdraws it, through the history NotificationViewer keeps.
 */
package net.telrovex.notification;

import android.content.Context;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.utils.Utils;

public final class NotificationViewType 
{
	private final static String className = NotificationViewType.class.getName();

	/**
	 * With show true it posts and records the returned id; with show false it removes the recorded
	 * one. Any failure is only logged.
	 */
	static void show(MyNotification notification, boolean show, Context context)
	{
		try
		{
			String title = null;
			String text = null;
			// Uses the title, then the extra title, then a resource string followed by the device
			// name. Example: title "Mail" from device "Laptop" gives "Mail (Laptop)".
			if(!Miscellaneous.isEmpty(notification.getTitle())) title = notification.getTitle();
			else if(!Miscellaneous.isEmpty(notification.getExtraTitle())) title = notification.getExtraTitle();
			if(Miscellaneous.isEmpty(title)) 
			{
				title = MyResources.getString("notifications_toast_title", context) + " " + notification.getDeviceName();
			}
			else title = title  + " (" + notification.getDeviceName() + ")";
			String ticker = "";
			if(!Miscellaneous.isEmpty(notification.getTickerText())) ticker = notification.getTickerText();
			
			// Uses the extra text, then the ticker, then the app name.
			if(!Miscellaneous.isEmpty(notification.getExtraText())) text = notification.getExtraText();
			if(Miscellaneous.isEmpty(text)) 
			{
				if(!Miscellaneous.isEmpty(ticker)) text = ticker;
				else text = notification.getAppName();
			}
			
			if(show)
			{
				int id = Utils.showReceivedNotification(context, title, ticker, text, notification.getMyId(), notification.getDeviceId(), true, true, notification.isHaveReply(), notification.getActions());
				// Dialer notifications share one history key, so addHistory removes the previous
				// dialer notification before recording the new one.
				if(notification.getPackageName().equals("phone.dialer")) NotificationViewer.getInstance().addHistory("phone.dialer", new Integer(id));
				else NotificationViewer.getInstance().addHistory(notification.getMyId(), new Integer(id));
			}
			else
			{
				// Uses the same key choice as the show branch, so the same entry is found.
				if(notification.getPackageName().equals("phone.dialer")) NotificationViewer.getInstance().removeHistory("phone.dialer");
				else NotificationViewer.getInstance().removeHistory(notification.getMyId());
			}
		}
		catch(Throwable t)
		{
			MyLog.e(className, "showNotification", t);
		}
	}
	
}
