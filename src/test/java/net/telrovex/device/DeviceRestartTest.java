package net.telrovex.device;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;

/** Trusted and blocked devices survive a restart of the app, read back from their stored containers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRestartTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void trustedAndBlockedDevicesSurviveARestart() throws Exception {
		PeerProcess trusted = peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		peer.trust(activity);
		peer.stop();
		PeerProcess blocked = peer = new PeerProcess("--id", "fedcba9876543210fedcba9876543210", "--name", "Blocked Peer");
		peer.type("ping");
		peer.await("ONLINE");
		peer.card(activity, "devicesUnauthorizedRecycler").findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionBlock");

		// what a new process does: the device manager loads its stored containers again
		Field isInit = DeviceManager.class.getDeclaredField("isInit");
		isInit.setAccessible(true);
		isInit.setBoolean(DeviceManager.getInstance(), false);
		DeviceManager.getInstance().setContext(RuntimeEnvironment.getApplication());

		assertEquals(1, DeviceManager.getInstance().getAuthorized().size());
		assertEquals(trusted.id, DeviceManager.getInstance().getAuthorized().get(0).getId());
		assertEquals(1, DeviceManager.getInstance().getBanned().size());
		assertTrue(DeviceManager.getInstance().isBanned(blocked.id));
		MainActivity again = Host.start(MainActivity.class, null);
		assertTrue(texts(trusted.card(again, "devicesAuthorizedRecycler")).contains(Host.string("offline")));
	}
}
