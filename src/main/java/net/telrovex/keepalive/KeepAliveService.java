/*
 * A started service driven by action strings. doIt wraps an action in an Intent and starts this
 * service, and onStartCommand dispatches on that action to show the keep-alive notification, leave
 * foreground state, or cancel the notification. How the notification is posted depends on the API
 * level (26 and up) and on the keep-alive-foreground setting from SettingManager. Both doIt and
 * showNotification read that setting, so the service is posted as a foreground service exactly
 * when it was started with startForegroundService.
 */
package net.telrovex.keepalive;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.fenletix.various.NotificationUtils;
import net.telrovex.activity.MainActivity;
import net.telrovex.setting.SettingManager;

public final class KeepAliveService extends Service {
	@Override
	public void onCreate() {
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			// A null intent, which the system may deliver when it recreates a sticky service, or
			// any unknown action falls through and does nothing.
			if ((intent != null)&&(intent.getAction()!=null)) {
				if (intent.getAction().equals("keep_alive_show")) {
					showNotification();
				} else
				if (intent.getAction().equals("keep_alive_foreground_close")) {
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
						stopForeground(true);
				} else
				if (intent.getAction().equals("keep_alive_close")) {
					NotificationManager notificationManager=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// This tag and id 100 match the notify call in showNotification. The
					// foreground notification uses its own id and is removed by stopForeground
					// instead.
					notificationManager.cancel("net.telrovex.keepAlive", 100);
				}
			}

		} catch(Throwable ignored) {MyLog.e(KeepAliveService.class.getName(), "onStartCommand", ignored);}

		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification() {
		try {

			String title;
			if(Build.VERSION.SDK_INT>=26)
				if (SettingManager.getInstance().get().isKeepAliveForeground())
					title="Keep alive foreground service";
				else
					title="Keep alive service";
			else
				title=MyResources.getString("app_name", getApplicationContext())+" - Keep alive service";
			NotificationCompat.Builder builder=NotificationUtils.createBuilder(MainActivity.class, getApplicationContext(), "notification", "notification_bw", "", title, "");
			builder.setOngoing(true);
			builder.setAutoCancel(false);
			builder.setGroup("PG");
			builder.setGroupSummary(true);

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				// IMPORTANCE_MIN keeps the notification as unobtrusive as possible on API 26 and
				// up; older versions get the same effect from the builder priority in the else
				// branch.
				NotificationChannel notificationChannel=new NotificationChannel("telrovex_keep_alive_1","keep alive service", NotificationManager.IMPORTANCE_MIN);
				notificationChannel.setShowBadge(false);
				NotificationManager notificationManager=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(notificationChannel.getId());
			} else {
				builder.setPriority(Notification.PRIORITY_MIN);
			}
			Notification notification=builder.build();

			if(Build.VERSION.SDK_INT>=26&&SettingManager.getInstance().get().isKeepAliveForeground()) {
				// After startForegroundService the service must call startForeground promptly, or
				// the system raises an error. This branch uses the same API and setting test that
				// doIt used to choose startForegroundService.
				startForeground(998789886, notification);
			} else {
				NotificationManager notificationManager=(NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify("net.telrovex.keepAlive", 100, notification);
			}


		} catch(Throwable ignored) {MyLog.e(KeepAliveService.class.getName(), "showNotification", ignored);}
	}

	/**
	 * On API 26 and up with the foreground setting on, the service is started with
	 * startForegroundService. With the setting off, startService is called only when
	 * isInForeground is true, because background apps may not start services there, and otherwise
	 * the request is dropped without error. SettingManager receives the application context before
	 * the setting is read.
	 */
	public static final void doIt(String doWhat, Context context, boolean isInForeground) {

		try {

			Intent openIntent=new Intent(context, KeepAliveService.class);
			openIntent.setAction(doWhat);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
				SettingManager.getInstance().setContext(context.getApplicationContext());
				if (SettingManager.getInstance().get().isKeepAliveForeground())
					context.startForegroundService(openIntent);
				else {
					if (isInForeground)
						context.startService(openIntent);
				}
			}
			else
				context.startService(openIntent);

		} catch(Throwable ignored) {MyLog.e(KeepAliveService.class.getName(), "doIt", ignored);}
	}

	public static final void doIt(String doWhat, Context context) {
		// Foreground state is inferred from the context type: an Activity caller gets
		// startService, while a receiver or service context does not.
		doIt(doWhat, context, context instanceof Activity);
	}
}
