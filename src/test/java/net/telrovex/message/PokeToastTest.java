package net.telrovex.message;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static net.telrovex.message.MessageSendTest.element;
import static net.telrovex.message.MessageSendTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;

/** A trusted device's poke and toast are shown; a blocked device's are not. */
@RunWith(RobolectricTestRunner.class)
public class PokeToastTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aTrustedDevicesPokeAndToastAreShownABlockedOnesAreNot() throws Exception {
		peer = new PeerProcess();
		MainActivity activity = Host.startMain();
		peer.await("ONLINE");
		peer.trust(activity);
		peer.type("poke");
		String poke = peer.await("SENT <poke>");
		assertTrue(texts(row(activity, "\"" + peer.name + "\" " + Host.string("poke_text"))).contains(peer.name));
		assertEquals(peer.id, MessageManager.getInstance().get(element(poke, "id")).getDeviceId());
		peer.type("toast Look at your screen");
		Host.waitFor(() -> "Look at your screen".equals(ShadowToast.getTextOfLatestToast()));

		// pokes from untrusted devices are on, so only the block keeps the next one out
		Host.start(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class))
				.findViewById(id("pokesUnauthorized")).performClick();
		peer.stop();
		peer = new PeerProcess("--id", "fedcba9876543210fedcba9876543210", "--name", "Blocked Peer");
		peer.type("ping");
		peer.await("ONLINE");
		peer.card(activity, "devicesUnauthorizedRecycler").findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionBlock");
		int listed = MessageManager.getInstance().get().size();
		int toasts = ShadowToast.shownToastCount();
		peer.type("poke");
		peer.type("toast From the blocked one");
		peer.await("SENT <toast>");
		Host.idle(1000);
		assertEquals(listed, MessageManager.getInstance().get().size());
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
