package net.telrovex.network;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

/** The app's automatic discovery finds the other device on the network. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void discoveryFindsThePeerAndListsIt() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		String me = MyDeviceManager.getInstance().get().getId();

		assertTrue(peer.awaitRecv("ping").contains("<deviceId>" + me + "</deviceId>"));
		peer.await("ONLINE " + me + " 192.168.77.1");
		View card = peer.card(activity, "devicesUnauthorizedRecycler");
		assertTrue(PeerProcess.texts(card).contains(PeerProcess.IP));
		MyDevice stored = (MyDevice) Serialize.read(MyDeviceManager.deviceFilename, null, RuntimeEnvironment.getApplication());
		assertNotNull(stored.getKeys().get(peer.id).getReceiverKey());
	}
}
