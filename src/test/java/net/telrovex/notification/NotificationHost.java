package net.telrovex.notification;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.autostart.Startup;
import net.telrovex.device.DeviceManager;

/**
 * The host's part for the notification tests: notification access granted in the system settings, the
 * system creating the NotificationListener the program binds, other apps installed, and their
 * notifications posted to (and removed from) that listener.
 */
final class NotificationHost {

	static final String CHAT = "com.example.chat";

	private NotificationHost() {}

	/**
	 * The program's start with notification access granted and the peer trusted; the peer gets my
	 * notifications (its "send notifications" switch) and sends me its own ("receive notifications").
	 */
	static void start(PeerProcess peer) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				app.getPackageName() + "/" + NotificationListener.class.getName());
		install(CHAT, "Chat");
		peer.trust(Host.startMain());
		DeviceManager.getInstance().setSendNotifications(peer.id, true);
		DeviceManager.getInstance().setReceiveNotifications(peer.id, true);
	}

	/** An app installed on the phone: its label, its apk, its launcher activity. */
	static void install(String packageName, String label) throws IOException {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = File.createTempFile(packageName, ".apk").getPath();
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
	}

	/** The listener service the system created when the program bound it. */
	static NotificationListener listener() {
		if (Startup.getInstance().getNotificationListener() == null) {
			for (Intent bound : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
				if (NotificationListener.class.getName().equals(bound.getComponent().getClassName())) {
					Robolectric.buildService(NotificationListener.class, bound).create().bind();
				}
			}
		}
		assertNotNull("the program bound no notification listener", Startup.getInstance().getNotificationListener());
		return Startup.getInstance().getNotificationListener();
	}

	/**
	 * The app posts a notification with a reply action (broadcast packageName.REPLY, RemoteInput "reply")
	 * and a "Mark read" action (broadcast packageName.READ); the system shows it and tells the listener.
	 */
	static StatusBarNotification post(String packageName, int id, String title, String text) {
		Application app = RuntimeEnvironment.getApplication();
		PendingIntent reply = PendingIntent.getBroadcast(app, 1, new Intent(packageName + ".REPLY"), PendingIntent.FLAG_MUTABLE);
		PendingIntent read = PendingIntent.getBroadcast(app, 2, new Intent(packageName + ".READ"), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(app, "default").setContentTitle(title).setContentText(text)
				.addAction(new Notification.Action.Builder(null, "Reply", reply).addRemoteInput(new RemoteInput.Builder("reply").build()).build())
				.addAction(new Notification.Action.Builder(null, "Mark read", read).build())
				.build();
		StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, 10123, 0, notification,
				Process.myUserHandle(), null, System.currentTimeMillis());
		NotificationListener listener = listener();
		shadowOf(listener).addActiveNotification(sbn);
		listener.onNotificationPosted(sbn);
		return sbn;
	}

	/** The app's notification goes away: the system tells the listener. */
	static void remove(StatusBarNotification sbn) {
		listener().onNotificationRemoved(sbn);
	}

	/** The system notifications the app shows. */
	static List<Notification> shown() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The app's notification popups the system shows over other apps. */
	@SuppressWarnings("unchecked")
	static List<View> popups() {
		List<View> popups = new ArrayList<>();
		for (View window : (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")) {
			if (window.findViewById(Host.id("notificationPopupClose")) != null) popups.add(window);
		}
		return popups;
	}

	/** Waits for the one popup shown and returns it. */
	static View popup() {
		Host.waitFor(() -> popups().size() == 1);
		return popups().get(0);
	}

	/** The user touches the spinner and picks the item at position. */
	static void choose(Spinner spinner, int position) {
		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		spinner.setSelection(position);
		Host.idle(300);
	}

	/** The key of my notification in a message the app sent (URL-decoded). */
	static String myId(String xml) {
		String encoded = xml.substring(xml.indexOf("<notificationMyId>") + 18, xml.indexOf("</notificationMyId>"));
		return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
	}
}
