package net.telrovex.network;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * The app's replies in discovery: the old public key of a pre-2.0 device, its ping reply that
 * lists it, and a ping reply to its ping and to its stealth ping.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRepliesTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void anOldPeerGetsThePublicKeyAndPingReplies() throws Exception {
		peer = new PeerProcess("--version", "1.9");
		MainActivity activity = Host.startMain();
		String me = MyDeviceManager.getInstance().get().getId();

		peer.awaitRecv("publicKey");
		peer.await("HANDSHAKE " + me + " publicKey");
		// the peer's ping reply is what puts it on the list
		assertTrue(PeerProcess.texts(peer.card(activity, "devicesUnauthorizedRecycler")).contains(PeerProcess.IP));
		MyDevice stored = (MyDevice) Serialize.read(MyDeviceManager.deviceFilename, null, RuntimeEnvironment.getApplication());
		assertNotNull(stored.getKeys().get(peer.id).getReceiverKey());

		peer.type("ping");
		assertTrue(peer.awaitRecv("pingReply").contains("<deviceId>" + me + "</deviceId>"));
		peer.type("pingStealth");
		peer.awaitRecv("pingReply");
	}
}
