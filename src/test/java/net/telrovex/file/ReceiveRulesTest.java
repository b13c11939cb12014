package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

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
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.utils.Utils;

/** A device that is not trusted may offer files only while "files from all" is on; a blocked one never. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveRulesTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void onlyAllowedDevicesAreAsked() throws Exception {
		byte[] bytes = make("target/fl-out/one.txt", 1000);
		make("target/fl-out/two.txt", 2000);
		make("target/fl-out/three.txt", 3000);
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.card(main, "devicesUnauthorizedRecycler");

		peer.type("file target/fl-out/one.txt");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		peer.await("FILE SENT");
		shown("\"one.txt\" received from \"Test Peer\"");
		assertArrayEquals(bytes, Files.readAllBytes(new File(Utils.getDefaultBasePath(), "one.txt").toPath()));

		SettingActivity settings = Host.settings(main);
		settings.findViewById(id("filesFromAllSwitch")).performClick();
		refused("target/fl-out/two.txt");

		settings.findViewById(id("filesFromAllSwitch")).performClick();
		peer.card(main, "devicesUnauthorizedRecycler").findViewById(id("deviceUnauthorizedDots")).performClick();
		PeerProcess.choose("menuActionBlock");
		refused("target/fl-out/three.txt");
	}

	/** The peer offers the file: nobody is asked, the peer gets no answer, nothing is saved. */
	private void refused(String path) throws Exception {
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		peer.skip();
		peer.type("file " + path);
		peer.await("FILE OFFERED");
		Host.idle(1500);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(peer.has("RECV <fileAccepted>") || peer.has("RECV <fileRejected>"));
		assertFalse(new File(Utils.getDefaultBasePath(), new File(path).getName()).exists());
	}
}
