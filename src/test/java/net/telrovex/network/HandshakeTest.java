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
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * The server accepts the other device and both exchange keys, in either role: the side whose
 * id compares greater starts the handshake, the other answers a ping with a ping.
 */
@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {

	private static final String LOWER = "00000000000000000000000000000000";
	private static final String GREATER = "ffffffffffffffffffffffffffffffff";

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theGreaterIdStartsTheHandshakeInBothRoles() throws Exception {
		peer = new PeerProcess("--id", LOWER);
		Host.startMain();
		String me = MyDeviceManager.getInstance().get().getId();

		// the app's discovery ping, answered with a ping: the app starts
		peer.awaitRecv("handshake1");
		assertTrue(peer.await("HANDSHAKE " + me).endsWith(" listener"));
		peer.await("ONLINE " + me);
		peer.stop();

		// a peer with a greater id pings: the app answers with a ping, the peer starts and the server accepts it
		peer = new PeerProcess("--id", GREATER);
		peer.type("ping");
		assertTrue(peer.awaitRecv("ping").contains("<deviceId>" + me + "</deviceId>"));
		assertTrue(peer.await("HANDSHAKE " + me).endsWith(" initiator"));
		peer.await("ONLINE " + me);

		MyDevice stored = (MyDevice) Serialize.read(MyDeviceManager.deviceFilename, null, RuntimeEnvironment.getApplication());
		assertNotNull(stored.getKeys().get(LOWER).getReceiverKey());
		assertNotNull(stored.getKeys().get(GREATER).getReceiverKey());
	}
}
