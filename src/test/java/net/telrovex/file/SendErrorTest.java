package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
import net.telrovex.activity.MainActivity;

/** An empty folder and a folder whose listing times out are reported in the transfer notification, and nothing is offered. */
@RunWith(RobolectricTestRunner.class)
public class SendErrorTest {

	private final File root = Environment.getExternalStorageDirectory();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void nothingToSend() throws Exception {
		File empty = new File(root, "Empty");
		empty.mkdirs();
		File work = new File(root, "Work");
		work.mkdirs();
		peer = new PeerProcess();
		MainActivity main = trusted(peer);
		FileBrowserActivity browser = browseFor(main, peer);
		tap(browser, "Empty");
		browser.findViewById(id("actionSendCurrentPath")).performClick();
		runBroadcastJob();
		assertNotNull(notification(Host.string("file_sending_no_files_in_dir") + " (" + empty.getAbsolutePath() + ")"));

		// two links back to the folder itself: a listing without end
		Files.createSymbolicLink(new File(work, "a").toPath(), new File(".").toPath());
		Files.createSymbolicLink(new File(work, "b").toPath(), new File(".").toPath());
		browser = browseFor(main, peer);
		tap(browser, "Work");
		browser.findViewById(id("actionSendCurrentPath")).performClick();
		runBroadcastJob();
		assertNotNull(notification(Host.string("file_retrieving_timeout")));
		Host.idle(1000);
		assertFalse(peer.has("FILE OFFER"));
	}
}
