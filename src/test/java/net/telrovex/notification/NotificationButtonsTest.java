package net.telrovex.notification;

import static net.telrovex.notification.NotificationHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.autostart.MyBroadcastServiceDigester;
import net.telrovex.clipboard.ClipboardManager;

/** A received notification as a system notification, in the Pro edition (no limit of actions): run an action, copy, share, reply (its screen), dismiss. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class NotificationButtonsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theNotificationsButtonsActOnThePeersNotification() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);

		press(receive("m1"), "Archive");
		assertTrue(peer.awaitRecv("notificationAction").contains("<notificationMyId>m1</notificationMyId><text>Archive</text>"));
		press(receive("m2"), Host.string("notification_copy"));
		assertEquals("Lunch?", ClipboardManager.getInstance().get());
		press(receive("m3"), Host.string("notification_share"));
		assertEquals("Lunch?", started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		press(receive("m4"), Host.string("notification_reply"));
		Intent reply = started();
		assertEquals(NotificationReplyActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("m4", reply.getStringExtra("notificationMyId"));
		assertEquals(peer.id, reply.getStringExtra("deviceId"));
		press(receive("m5"), Host.string("notification_dismiss"));
		assertTrue(peer.awaitRecv("notificationDismiss").contains("<notificationMyId>m5</notificationMyId>"));
	}

	/** The peer sends a notification with a reply and two actions; it shows as a system notification. */
	private Notification receive(String myId) throws Exception {
		peer.type("notification notificationMyId=" + myId + " packageName=com.peer.mail appName=Mail title=Carol text=Lunch? notificationHaveReply=1 actions=Archive,Spam");
		Host.waitFor(() -> shown().size() == 1);
		return shown().get(0);
	}

	/**
	 * The user taps the button: the system delivers its broadcast to MyBroadcastReceiver and runs the
	 * job it queued; the notification goes away.
	 */
	private void press(Notification notification, String button) throws Exception {
		for (Notification.Action action : notification.actions) {
			if (button.equals(action.title.toString())) {
				Method work = MyBroadcastServiceDigester.class.getDeclaredMethod("onHandleWork", Intent.class);
				work.setAccessible(true);
				work.invoke(Robolectric.buildService(MyBroadcastServiceDigester.class).create().get(), shadowOf(action.actionIntent).getSavedIntent());
				Host.waitFor(() -> shown().isEmpty());
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}
}
