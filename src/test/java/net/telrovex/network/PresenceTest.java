package net.telrovex.network;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;

/** A trusted device goes offline when it stops answering the app's pings, and online when it is back. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aSilentPeerGoesOfflineAndComesBack() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		Device device = peer.trust(activity);
		View card = peer.card(activity, "devicesAuthorizedRecycler");
		assertTrue(PeerProcess.texts(card).contains(PeerProcess.IP));

		peer.stop();
		// the app's loop checks every 30 s for devices silent for more than 50 s
		long end = System.currentTimeMillis() + 100000;
		while (device.isOnline()) {
			assertTrue("still online", System.currentTimeMillis() < end);
			Host.idle(200);
		}
		Host.idle(300);
		assertTrue(PeerProcess.texts(card).contains(Host.string("offline")));

		peer = new PeerProcess();
		peer.type("ping");
		Host.waitFor(device::isOnline);
		Host.idle(300);
		assertTrue(PeerProcess.texts(card).contains(PeerProcess.IP));
	}
}
