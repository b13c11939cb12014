package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.choose;
import static net.telrovex.notification.NotificationHost.popups;
import static net.telrovex.notification.NotificationHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.SettingActivity;

/** The peer's notifications shown as the settings say (notification, toast, popup), and removed when the peer removes them. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePeersNotificationIsShownTheChosenWayUntilThePeerRemovesIt() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		peer.type("notification notificationMyId=m1 packageName=com.peer.mail appName=Mail title=Carol \"text=Meeting moved\" notificationHaveReply=1 actions=Archive");
		Host.waitFor(() -> shown().size() == 1);
		Notification shown = shown().get(0);
		assertEquals("Carol (Test Peer)", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Meeting moved", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<String> buttons = new ArrayList<>();
		for (Notification.Action action : shown.actions) buttons.add(action.title.toString());
		assertEquals(List.of(Host.string("notification_reply"), "Archive", Host.string("notification_dismiss"), Host.string("notification_copy"), Host.string("notification_share")), buttons);
		peer.type("notificationRemoved notificationMyId=m1 packageName=com.peer.mail");
		Host.waitFor(() -> shown().isEmpty());

		SettingActivity settings = Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
		choose(settings.findViewById(id("receivedNotificationsType")), 0);
		peer.type("notification notificationMyId=m2 packageName=com.peer.mail appName=Mail title=Carol text=Lunch");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(Host.string("notifications_toast_title") + " Test Peer\n\nMail\nCarol\nLunch", ShadowToast.getTextOfLatestToast());

		ShadowSettings.setCanDrawOverlays(true);
		choose(settings.findViewById(id("receivedNotificationsType")), 2);
		peer.type("notification notificationMyId=m3 packageName=com.peer.mail appName=Mail title=Carol text=Dinner");
		assertTrue(PeerProcess.texts(NotificationHost.popup()).contains("Test Peer|Mail|Carol|Dinner|"));
		peer.type("notificationRemoved notificationMyId=m3 packageName=com.peer.mail");
		Host.waitFor(() -> popups().isEmpty());
	}
}
