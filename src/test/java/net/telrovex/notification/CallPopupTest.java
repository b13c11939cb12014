package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.popup;
import static net.telrovex.notification.NotificationHost.popups;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingManager;

/** A call ringing on the peer, controlled from the popup. */
@RunWith(RobolectricTestRunner.class)
public class CallPopupTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePopupAnswersMutesAndHangsUpTheCallOnThePeer() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		DeviceManager.getInstance().setReceivePhoneAndSMS(peer.id, true);
		ShadowSettings.setCanDrawOverlays(true);
		SettingManager.getInstance().get().setReceivedNotificationsType(2);

		peer.type("notification notificationMyId=call packageName=phone.dialer appName=Phone title=Dave isDialer=incoming");
		tap("notificationPopupMuteRing", "phoneRingMute");
		tap("notificationPopupAnswerPhone", "phoneAnswer");
		assertEquals(View.INVISIBLE, popup().findViewById(id("notificationPopupAnswerPhoneHandsFree")).getVisibility());

		peer.type("notification notificationMyId=call packageName=phone.dialer appName=Phone title=Dave isDialer=answered");
		Host.waitFor(() -> popups().size() == 1 && popup().findViewById(id("notificationPopupMicOff")).getVisibility() == View.VISIBLE
				&& popup().findViewById(id("notificationPopupAnswerPhone")).getVisibility() == View.GONE);
		tap("notificationPopupVolumeUp", "phoneVolumeUp");
		tap("notificationPopupVolumeDown", "phoneVolumeDown");
		tap("notificationPopupMicOff", "phoneMicOff");
		tap("notificationPopupMicOn", "phoneMicOn");
		tap("notificationPopupHangupPhone", "phoneHangUp");
		Host.waitFor(() -> popups().isEmpty());
	}

	/** The user taps the popup's button; the peer gets the message. */
	private void tap(String button, String message) {
		popup().findViewById(id(button)).performClick();
		peer.awaitRecv(message);
	}
}
