package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;

/** The user sends the folder the File browser shows to the device it was opened for. */
@RunWith(RobolectricTestRunner.class)
public class SendFolderTest {

	private final File root = Environment.getExternalStorageDirectory();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theFolderArrivesWithItsTree() throws Exception {
		byte[] photo = make(root + "/Album/photo.jpg", 500000);
		byte[] note = make(root + "/Album/Notes/note.txt", 1000);
		peer = new PeerProcess();
		FileBrowserActivity browser = browseFor(trusted(peer), peer);
		tap(browser, "Album");

		browser.findViewById(id("actionSendCurrentPath")).performClick();
		assertTrue(browser.isFinishing());
		runBroadcastJob();
		String offer = peer.await("FILE OFFER");
		assertTrue(offer.endsWith(" 501000 Album/"));
		peer.type("fileAccepted " + offer.split(" ")[2]);
		peer.await("FILE COMPLETE");

		assertArrayEquals(photo, Files.readAllBytes(new File("target/peer-files/Album/photo.jpg").toPath()));
		assertArrayEquals(note, Files.readAllBytes(new File("target/peer-files/Album/Notes/note.txt").toPath()));
		Host.waitFor(() -> notification("\"Album\" sent to \"Test Peer\"") != null);
	}
}
