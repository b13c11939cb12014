package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.choose;
import static net.telrovex.notification.NotificationHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.NotificationActivity;

/** The notification settings' "received" tab: per source app and per device, whether and how the peer's notifications are shown. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theReceivedTabDecidesPerAppAndDevice() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		receive("m1");
		Host.waitFor(() -> shown().size() == 1);

		NotificationActivity screen = Host.start(NotificationActivity.class, new Intent(app, NotificationActivity.class));
		ViewGroup cards = screen.findViewById(id("notificationsSettingsContainer"));
		Host.waitFor(() -> cards.getChildCount() == 1);
		SwitchCompat mail = cards.findViewById(id("notificationSettingAppSwitch"));
		assertEquals("Mail", mail.getText().toString());
		CheckBox device = (CheckBox) ((ViewGroup) cards.findViewById(id("notificationSettingDevices"))).getChildAt(0);
		assertEquals(peer.name, device.getText().toString());
		device.performClick();
		receive("m2");
		assertEquals(1, shown().size());

		device.performClick();
		choose(cards.findViewById(id("notificationSettingType")), 1);
		receive("m3");
		Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Mail\nCarol\nLunch?"));
		mail.performClick();
		receive("m4");
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, shown().size());
	}

	/** The peer sends a notification of its Mail app; the app has had time to show it. */
	private void receive(String myId) throws Exception {
		peer.type("notification notificationMyId=" + myId + " packageName=com.peer.mail appName=Mail title=Carol text=Lunch?");
		peer.await("SENT <notification>");
		Host.idle(1000);
	}
}
