package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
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
import net.telrovex.device.DeviceManager;

/** A send that found the device offline is retried from its notification. */
@RunWith(RobolectricTestRunner.class)
public class SendRetryTest {

	private final File root = Environment.getExternalStorageDirectory();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void retryOffersTheFileAgain() throws Exception {
		byte[] bytes = make(root + "/Docs/report.pdf", 100000);
		peer = new PeerProcess();
		FileBrowserActivity browser = browseFor(trusted(peer), peer);
		tap(browser, "Docs");
		hold(browser, "report.pdf");
		browser.findViewById(id("actionSendFiles")).performClick();
		runBroadcastJob();
		String offer = peer.await("FILE OFFER");

		Host.wifi(false);
		Host.waitFor(() -> !DeviceManager.getInstance().isDeviceOnline(peer.id));
		peer.type("fileAccepted " + offer.split(" ")[2]);
		Host.waitFor(() -> notification("\"Test Peer\" is offline") != null);
		assertFalse(peer.has("RECV <fileSend>"));
		Host.wifi(true);
		peer.type("ping");
		Host.waitFor(() -> DeviceManager.getInstance().isDeviceOnline(peer.id));

		fire("\"Test Peer\" is offline", Host.string("notification_retry"));
		offer = peer.await("FILE OFFER");
		assertTrue(offer.endsWith(" 100000 report.pdf"));
		peer.type("fileAccepted " + offer.split(" ")[2]);
		peer.await("FILE COMPLETE");
		assertArrayEquals(bytes, Files.readAllBytes(new File("target/peer-files/report.pdf").toPath()));
	}
}
