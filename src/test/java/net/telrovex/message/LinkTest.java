package net.telrovex.message;

import static net.telrovex.message.MessageSendTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;

/** A link from a trusted device is kept as a message, or opened when the device opens links. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aLinkIsListedUnlessTheDeviceOpensLinks() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		peer.trust(activity);
		peer.type("openInBrowser https://example.org/menu");
		row(activity, "https://example.org/menu");
		assertEquals(null, browser());

		// what the switch "open links" of the device's page does
		DeviceManager.getInstance().setAutoOpenLink(peer.id, true);
		peer.type("openInBrowser https://example.org/map");
		Host.waitFor(() -> "https://example.org/map".equals(browser()));
		Host.idle(500);
		// a link carries no id of the peer's: nothing to acknowledge
		assertFalse(peer.has("RECV <messageReply>"));
	}

	/** The address of the last page the app opened in the browser, if any. */
	private static String browser() {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent.getDataString();
		}
		return null;
	}
}
