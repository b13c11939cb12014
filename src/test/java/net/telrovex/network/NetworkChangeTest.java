package net.telrovex.network;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertFalse;

import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;

/** Wi-Fi goes off (the devices are dropped from the lists) and on again (the app searches anew). */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theListsFollowWifi() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		peer.card(activity, "devicesUnauthorizedRecycler");
		awaitScanEnd();

		Host.wifi(false);
		Host.waitFor(() -> DeviceManager.getInstance().getUnauthorized().isEmpty());
		Host.idle(300);
		View list = activity.findViewById(id("devicesUnauthorizedRecycler"));
		assertFalse(texts(list).contains(peer.name));

		peer.skip();
		Host.wifi(true);
		peer.awaitRecv("ping");
		peer.card(activity, "devicesUnauthorizedRecycler");
	}

	/** The scan of the app's start begins 2.5 s after its server and ends after two rounds 30 s apart; until then none starts. */
	private static void awaitScanEnd() throws Exception {
		Field searching = ScanNetworkManager.class.getDeclaredField("isSearching");
		searching.setAccessible(true);
		Host.idle(3000);
		while (searching.getBoolean(ScanNetworkManager.getInstance())) {
			Host.idle(200);
		}
	}
}
