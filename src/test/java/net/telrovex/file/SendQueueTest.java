package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainActivity;

/** Files chosen by type go one at a time; a rejected or canceled one sends nothing further. */
@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {

	private final File root = Environment.getExternalStorageDirectory();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void oneTransferAtATime() throws Exception {
		make(root + "/Music/a.mp3", 1000);
		make(root + "/Music/b.mp3", 2000);
		byte[] c = make(root + "/Music/c.mp3", 300000);
		new File("target/peer-files/b.mp3").delete();
		peer = new PeerProcess();
		MainActivity main = trusted(peer);
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedSendFile")).performLongClick();
		PeerProcess.choose("menuActionSendMusic");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("music", intent.getStringExtra("type"));
		FilesActivity files = Host.start(FilesActivity.class, intent);
		Host.waitFor(() -> ((RecyclerView) files.findViewById(id("fileBrowserFilesListRecycler"))).getChildCount() == 3);
		tap(files, "a.mp3");
		tap(files, "b.mp3");
		tap(files, "c.mp3");
		files.findViewById(id("actionSendFiles")).performClick();
		assertTrue(files.isFinishing());
		runBroadcastJob();

		String a = peer.await("FILE OFFER");
		assertTrue(a.endsWith(" 1000 a.mp3"));
		Host.idle(2500);
		assertFalse(peer.has("FILE OFFER"));
		peer.type("fileRejected " + a.split(" ")[2]);
		Host.waitFor(() -> notification("\"Test Peer\" rejected the transfer") != null);

		String b = peer.await("FILE OFFER");
		assertTrue(b.endsWith(" 2000 b.mp3"));
		fire("Sending \"b.mp3\" to \"Test Peer\" (2/3)", Host.string("cancel"));
		peer.await("FILE CANCELED " + b.split(" ")[2]);
		peer.type("fileAccepted " + b.split(" ")[2]);

		String offer = peer.await("FILE OFFER");
		assertTrue(offer.endsWith(" 300000 c.mp3"));
		peer.type("fileAccepted " + offer.split(" ")[2]);
		peer.await("FILE COMPLETE");
		assertFalse(peer.has("DROP"));
		assertFalse(new File("target/peer-files/b.mp3").exists());
		assertArrayEquals(c, Files.readAllBytes(new File("target/peer-files/c.mp3").toPath()));
	}
}
