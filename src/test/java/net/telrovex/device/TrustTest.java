package net.telrovex.device;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;

/** The user trusts a device found on the network. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aTrustedDeviceMovesToTrustedDevicesAndIsTold() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");

		peer.card(activity, "devicesUnauthorizedRecycler").findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionAddToAuthorized");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		peer.awaitRecv("authorized");
		assertTrue(texts(peer.card(activity, "devicesAuthorizedRecycler")).contains(PeerProcess.IP));
		assertFalse(texts(activity.findViewById(id("devicesUnauthorizedRecycler"))).contains(peer.name));
		assertEquals(1, ((TabLayout) activity.findViewById(id("tabs"))).getSelectedTabPosition());
		Intent deviceScreen = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), deviceScreen.getComponent().getClassName());
		assertEquals(peer.id, deviceScreen.getStringExtra("deviceId"));
		DeviceContainer stored = (DeviceContainer) Serialize.read(DeviceManager.authorizedDevicesFilename, null, RuntimeEnvironment.getApplication());
		assertEquals(peer.id, stored.get().get(0).getId());
	}
}
