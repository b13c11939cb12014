package net.fenletix.various;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notification helpers. The app posts its notifications with its package name as tag.
 */
public final class NotificationUtils {

	/**
	 * The one channel shared by the framework's notifications (API 26+).
	 */
	public static final String CHANNEL_ID = "fenletix_default";

	private NotificationUtils() {}

	/**
	 * Cancels the notification notificationId posted with the tag packageName.
	 */
	public static void clean(Context context, String packageName, int notificationId) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(packageName, notificationId);
	}

	/**
	 * Creates (once) the shared channel on API 26+.
	 * @return its id
	 */
	public static String getChannelId(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
				CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
				notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		return CHANNEL_ID;
	}

	/**
	 * A builder on the shared channel whose content intent opens activityClass.
	 * @param largeIconName drawable name of the large icon ("" for none)
	 * @param smallIconName drawable name of the small icon
	 */
	public static NotificationCompat.Builder createBuilder(Class<?> activityClass, Context context, String largeIconName, String smallIconName,
	                                                      String ticker, String title, String text) {
		Intent intent = new Intent(context, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context))
				.setSmallIcon(MyResources.getDrawable(smallIconName, context))
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pendingIntent);
		int largeIcon = MyResources.getDrawable(largeIconName, context);
		if (largeIcon != 0) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}
		return builder;
	}
}
