package net.telrovex.file;

import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.utils.Utils;

/** The user is asked for a trusted device's file; an accepted one arrives whole, a rejected one does not. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theUserAcceptsOrRejects() throws Exception {
		byte[] bytes = make("target/fl-out/photo.jpg", 600000);
		make("target/fl-out/other.jpg", 1000);
		peer = new PeerProcess();
		trusted(peer);

		peer.type("file target/fl-out/photo.jpg");
		answer(AlertDialog.BUTTON_POSITIVE);
		peer.await("FILE SENT");
		shown("\"photo.jpg\" received from \"Test Peer\"");
		assertArrayEquals(bytes, Files.readAllBytes(new File(Utils.getDefaultBasePath(), "photo.jpg").toPath()));

		peer.type("file target/fl-out/other.jpg");
		answer(AlertDialog.BUTTON_NEGATIVE);
		peer.awaitRecv("fileRejected");
		Host.idle(500);
		assertFalse(peer.has("FILE SENT"));
		assertFalse(new File(Utils.getDefaultBasePath(), "other.jpg").exists());
	}

	/** The user answers the next dialog the main screen shows. */
	private static void answer(int button) {
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
		assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}
}
