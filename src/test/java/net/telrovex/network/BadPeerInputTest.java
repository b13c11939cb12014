package net.telrovex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/** The server's rules for a broken peer: a handshake cut in its second step leaves no keys; a container that does not decrypt is dropped. */
@RunWith(RobolectricTestRunner.class)
public class BadPeerInputTest {

	private static final String BROKEN = "fedcba9876543210fedcba9876543210";

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aBrokenHandshakeAndAnUndecryptableContainerLeaveNothing() throws Exception {
		peer = new PeerProcess();
		Host.startMain();
		peer.await("ONLINE");

		try (Socket socket = new Socket("127.0.0.1", 51167)) {
			socket.getOutputStream().write(("<handshake1><deviceId>" + BROKEN + "</deviceId><deviceName>Broken</deviceName><deviceType>4</deviceType>"
					+ "<appVersion>2.9</appVersion><time>1</time></handshake1>").getBytes(StandardCharsets.UTF_8));
			StringBuilder answer = new StringBuilder();
			while (!answer.toString().endsWith("</handshake1>")) answer.append((char) socket.getInputStream().read());
			assertTrue(stored().containsKey(BROKEN));
		}
		Host.waitFor(() -> !MyDeviceManager.getInstance().get().getKeys().containsKey(BROKEN) && !stored().containsKey(BROKEN));

		// a toast in a container, not encrypted: the app cannot decrypt it
		byte[] toast = ("<toast><text>Plain</text><deviceId>" + peer.id + "</deviceId><deviceName>x</deviceName><time>1</time></toast>")
				.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("127.0.0.1", 51167)) {
			OutputStream out = socket.getOutputStream();
			out.write(("<container><deviceId>" + peer.id + "</deviceId><dataSize>" + toast.length + "</dataSize></container>").getBytes(StandardCharsets.UTF_8));
			out.write(toast);
		}
		Host.idle(1000);
		assertEquals(0, ShadowToast.shownToastCount());
		peer.type("toast Encrypted");
		Host.waitFor(() -> "Encrypted".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The stored keys, read again while the app is rewriting the file. */
	private static Map<String, Keys> stored() {
		MyDevice stored;
		while ((stored = (MyDevice) Serialize.read(MyDeviceManager.deviceFilename, null, RuntimeEnvironment.getApplication())) == null) {
			Host.idle(10);
		}
		return stored.getKeys();
	}
}
