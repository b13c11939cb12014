package net.telrovex.notification;

import static net.telrovex.notification.NotificationHost.CHAT;
import static net.telrovex.notification.NotificationHost.myId;
import static net.telrovex.notification.NotificationHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.PeerProcess;

/** My phone's notifications mirrored to the trusted peer, through the listener (the accessibility path is for Android before 4.3). */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aPostedNotificationReachesThePeerWithItsActionsAndItsRemovalToo() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", app.getPackageName() + "/" + AccessibilityListener.class.getName());
		peer = new PeerProcess();
		NotificationHost.start(peer);
		for (Intent bound : shadowOf(app).getAllStartedServices()) {
			assertFalse(bound.getComponent().getClassName().equals(AccessibilityListener.class.getName()));
		}
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(CHAT);
		event.getText().add("Bob");
		event.setParcelableData(new Notification.Builder(app, "default").setTicker("Bob: see you").build());
		Robolectric.buildService(AccessibilityListener.class).create().get().onAccessibilityEvent(event);

		StatusBarNotification chat = post(CHAT, 7, "Ann", "Lunch at one?");
		String sent = peer.awaitRecv("notification");
		assertTrue(sent, sent.contains("<packageName>com.example.chat</packageName><appName>Chat</appName><title>Ann</title><ticker>Lunch+at+one%3F</ticker>"));
		assertTrue(sent, sent.contains("<notificationHaveReply>1</notificationHaveReply><notificationActions><notificationAction><actionText>Mark read</actionText></notificationAction></notificationActions>"));
		NotificationHost.remove(chat);
		assertEquals(myId(sent), myId(peer.awaitRecv("notificationRemoved")));
	}
}
