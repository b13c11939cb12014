package net.fenletix.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import net.fenletix.various.MyResources;
import net.fenletix.various.NotificationUtils;

/**
 * Logger (android.util.Log, tagged with the app name) that can also show an error or an
 * information to the user as a system notification.
 */
public final class MyLog {

	private static final String className = MyLog.class.getName();

	/**
	 * Tag of the notifications shown here, so their ids never clash with the app's own.
	 */
	private static final String notificationTag = className;
	private static final AtomicInteger lastNotificationId = new AtomicInteger(0);

	private static volatile String appName = "MyLog";

	private MyLog() {}

	/**
	 * @param appName log tag and notification title
	 */
	public static void setAppName(String appName) {
		MyLog.appName = appName;
	}

	public static void e(String className, String method, Throwable t) {
		Log.e(appName, className + "." + method, t);
	}

	public static void e(String className, String method, String message) {
		Log.e(appName, className + "." + method + ": " + message);
	}

	public static void e(String className, String method, String message, Throwable t) {
		Log.e(appName, className + "." + method + ": " + message, t);
	}

	public static void w(String className, String method, String message) {
		Log.w(appName, className + "." + method + ": " + message);
	}

	/**
	 * Logs t and shows it to the user as a notification.
	 */
	public static void notification(String className, String method, Context context, Throwable t) {
		e(className, method, t);
		show(context, t.toString(), className + "." + method + "\n" + Miscellaneous.stackTrace(t));
	}

	/**
	 * Logs and shows an error described by shortText (notification text) and longText (expanded
	 * notification).
	 */
	public static void notificationError(String className, String method, Context context, String shortText, String longText) {
		e(className, method, longText);
		show(context, shortText, className + "." + method + "\n" + longText);
	}

	/**
	 * Shows message to the user as a notification.
	 * @return the id of the notification (for removeNotification), -1 if it could not be shown
	 */
	public static int notificationInfo(Context context, String message) {
		return show(context, message, message);
	}

	/**
	 * Removes a notification shown by this class.
	 */
	public static void removeNotification(Context context, int notificationId) {
		try {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationTag, notificationId);
		} catch (Throwable e) {
			e(className, "removeNotification", e);
		}
	}

	private static int show(Context context, String text, String bigText) {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(context))
					.setSmallIcon(MyResources.getDrawable("notification_bw", context))
					.setContentTitle(appName)
					.setContentText(text)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
					.setAutoCancel(true);
			int notificationId = lastNotificationId.incrementAndGet();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationTag, notificationId, builder.build());
			return notificationId;
		} catch (Throwable e) {
			e(className, "show", e);
			return -1;
		}
	}
}
