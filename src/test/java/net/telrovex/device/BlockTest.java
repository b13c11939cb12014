package net.telrovex.device;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;

/** The user blocks a found device, whose messages are then refused, and unblocks it. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aBlockedDeviceIsRefusedUntilUnblocked() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		View card = peer.card(activity, "devicesUnauthorizedRecycler");

		card.findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionBlock");
		assertTrue(texts(card).contains(Host.string("blocked") + " " + PeerProcess.IP));
		assertEquals(View.GONE, card.findViewById(id("deviceUnauthorizedPoke")).getVisibility());
		assertEquals(peer.id, stored().get().get(0).getId());
		peer.type("toast From a blocked device");
		peer.await("SENT <toast>");
		Host.idle(1000);
		assertEquals(0, ShadowToast.shownToastCount());

		card.findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionUnblock");
		peer.awaitRecv("sendMeMessages");
		assertFalse(texts(card).contains(Host.string("blocked")));
		assertTrue(stored().get().isEmpty());
		peer.type("toast Unblocked");
		Host.waitFor(() -> "Unblocked".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static DeviceContainer stored() {
		return (DeviceContainer) Serialize.read(DeviceManager.bannedDevicesFilename, null, RuntimeEnvironment.getApplication());
	}
}
