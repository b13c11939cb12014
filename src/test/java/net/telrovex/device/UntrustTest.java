package net.telrovex.device;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;

/** The user removes a trusted device; being online, it goes back to Other devices. */
@RunWith(RobolectricTestRunner.class)
public class UntrustTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aRemovedDeviceLeavesTrustedDevices() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		peer.trust(activity);

		peer.card(activity, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedDots")).performClick();
		PeerProcess.choose("menuActionRemoveFromAuthorized");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(texts(peer.card(activity, "devicesUnauthorizedRecycler")).contains(PeerProcess.IP));
		assertFalse(texts(activity.findViewById(id("devicesAuthorizedRecycler"))).contains(peer.name));
		DeviceContainer stored = (DeviceContainer) Serialize.read(DeviceManager.authorizedDevicesFilename, null, RuntimeEnvironment.getApplication());
		assertTrue(stored.get().isEmpty());
	}
}
