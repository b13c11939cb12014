package net.telrovex.file;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.MyBroadcastServiceDigester;

/** Steps the file tests share: files they make, the file lists' rows, the notifications and the job a broadcast queues. */
public final class Transfers {

	private Transfers() {}

	/** A file of size random bytes at path; returns its bytes. */
	public static byte[] make(String path, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	/** The app's start with the peer found and trusted by the user. */
	public static MainActivity trusted(PeerProcess peer) throws Exception {
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		shadowOf(main).getNextStartedActivity();
		return main;
	}

	/** The user taps the send-file button of the trusted peer's card: the File browser opens for that device. */
	public static FileBrowserActivity browseFor(MainActivity main, PeerProcess peer) {
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedSendFile")).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(peer.id, intent.getStringExtra("deviceId"));
		FileBrowserActivity browser = Host.start(FileBrowserActivity.class, intent);
		Host.waitFor(() -> ((RecyclerView) browser.findViewById(id("fileBrowserFilesListRecycler"))).getChildCount() > 0);
		return browser;
	}

	/** The notification shown whose text starts with text, null if none. */
	public static Notification notification(String text) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(text)) return n;
		}
		return null;
	}

	/** The notification whose text starts with text, once it shows. */
	public static Notification shown(String text) {
		Host.waitFor(() -> notification(text) != null);
		return notification(text);
	}

	/** The user taps the button with that label of the notification with that text; the system runs the job it queues. */
	public static void fire(String text, String label) throws Exception {
		fire(shown(text), label);
	}

	/** The user taps the button with that label of notification; the system runs the job it queues. */
	public static void fire(Notification notification, String label) throws Exception {
		for (Notification.Action action : notification.actions) {
			if (label.contentEquals(action.title)) {
				action.actionIntent.send();
				runBroadcastJob();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** The system runs the job MyBroadcastReceiver queued with the last broadcast it received. */
	public static void runBroadcastJob() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.idle(100);
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull(scheduler.getPendingJob(1));
		scheduler.cancel(1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Method handle = MyBroadcastServiceDigester.class.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(MyBroadcastServiceDigester.class).create().get(), sent.get(sent.size() - 1));
	}

	/** The names a file list shows, in order, each followed by "|". */
	public static String names(Activity activity) {
		RecyclerView list = activity.findViewById(id("fileBrowserFilesListRecycler"));
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(((TextView) list.getChildAt(i).findViewById(id("name"))).getText()).append("|");
		}
		return names.toString();
	}

	/** The user taps the row that shows name. */
	public static void tap(Activity activity, String name) {
		row(activity, name).performClick();
		Host.idle(100);
	}

	/** The user long-presses the row that shows name. */
	public static void hold(Activity activity, String name) {
		row(activity, name).performLongClick();
		Host.idle(100);
	}

	private static View row(Activity activity, String name) {
		RecyclerView list = activity.findViewById(id("fileBrowserFilesListRecycler"));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(id("name"))).getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name + " in " + names(activity));
	}
}
