package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.CHAT;
import static net.telrovex.notification.NotificationHost.post;
import static net.telrovex.notification.NotificationHost.shown;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.SettingActivity;
import net.telrovex.device.DeviceManager;

/** A device without "send notifications" gets none of mine unless "send to all trusted" is on; "receive from none" drops the peer's. */
@RunWith(RobolectricTestRunner.class)
public class ExchangePolicyTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void sendToAllAndReceiveFromNoneOverrideTheDeviceSwitches() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		DeviceManager.getInstance().setSendNotifications(peer.id, false);
		post(CHAT, 7, "Ann", "Lunch at one?");
		Host.idle(500);
		SettingActivity settings = Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
		settings.findViewById(id("notificationsToAllSwitch")).performClick();
		post(CHAT, 8, "Bob", "Call me");
		assertTrue(peer.awaitRecv("notification").contains("<title>Bob</title>"));

		settings.findViewById(id("notificationsFormNoneSwitch")).performClick();
		peer.type("notification notificationMyId=m1 packageName=com.peer.mail appName=Mail title=Carol text=Lunch?");
		peer.await("SENT <notification>");
		Host.idle(1000);
		assertTrue(shown().isEmpty());
		settings.findViewById(id("notificationsFormNoneSwitch")).performClick();
		peer.type("notification notificationMyId=m2 packageName=com.peer.mail appName=Mail title=Carol text=Dinner?");
		Host.waitFor(() -> shown().size() == 1);
	}
}
