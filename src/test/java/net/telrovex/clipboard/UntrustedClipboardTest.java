package net.telrovex.clipboard;

import static net.telrovex.Host.answer;
import static net.telrovex.Host.dialogMessage;
import static net.telrovex.Host.id;
import static net.telrovex.Host.settings;
import static net.telrovex.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.setting.SettingManager;

/** The rules for a clipboard text from a device that is not trusted, and the clipboard button and quick actions on its card. One run of the app: the peer is only found. */
@RunWith(RobolectricTestRunner.class)
public class UntrustedClipboardTest {

	private static PeerProcess peer;
	/** The context the app's managers were started with. */
	private static Application app;

	@Before
	public void appWithFoundPeer() throws Exception {
		if (peer == null) {
			peer = new PeerProcess();
			app = RuntimeEnvironment.getApplication();
			Host.startMain();
			peer.await("ONLINE");
		}
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void itsClipboardIsAskedForUnlessRejectedByTheSettingOrBlocked() throws Exception {
		MainActivity main = startMain();
		peer.type("clipboard Stranger text");
		Host.waitFor(() -> dialogMessage().contains("Stranger text"));
		answer(true);
		assertEquals("Stranger text", clipboard());

		SettingActivity settings = settings(main);
		settings.findViewById(id("clipboardAlwaysRejectUnauthorized")).performClick();
		assertTrue(SettingManager.getInstance().get().isClipboardAlwaysRejectUnauthorized());
		peer.type("clipboard Rejected text");
		peer.await("SENT <clipboard>");
		Host.idle(1000);
		assertFalse(dialogMessage().contains("Rejected text"));
		assertEquals("Stranger text", clipboard());
		settings.findViewById(id("clipboardAlwaysRejectUnauthorized")).performClick();

		View card = peer.card(main, "devicesUnauthorizedRecycler");
		card.findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionBlock");
		peer.type("clipboard Blocked text");
		peer.await("SENT <clipboard>");
		Host.idle(1000);
		assertFalse(dialogMessage().contains("Blocked text"));
		assertEquals("Stranger text", clipboard());
		card.findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionUnblock");
	}

	@Test
	public void itsCardShowsItsActionsAndSendsTheClipboardAfterAConfirmation() throws Exception {
		View card = peer.card(startMain(), "devicesUnauthorizedRecycler");
		View actions = card.findViewById(id("deviceUnauthorizedActionsPanel"));
		if (actions.getVisibility() == View.VISIBLE) card.findViewById(id("deviceUnauthorizedArrowUp")).performClick();
		assertEquals(View.GONE, actions.getVisibility());
		card.findViewById(id("deviceUnauthorizedArrowDown")).performClick();
		assertEquals(View.VISIBLE, actions.getVisibility());

		((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "For a stranger"));
		card.findViewById(id("deviceUnauthorizedSendClipboard")).performClick();
		assertTrue(dialogMessage().contains("For a stranger"));
		answer(true);
		assertTrue(peer.awaitRecv("clipboard").contains("<text>For+a+stranger</text>"));
	}

	private static String clipboard() {
		ClipData clip = ((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
	}
}
