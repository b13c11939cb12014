package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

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
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;

/** A device allowed to send files without asking: a file goes to its type's folder, a folder keeps its tree. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveAutoTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void filesArriveWithoutAsking() throws Exception {
		byte[] song = make("target/fl-out/song.mp3", 300000);
		byte[] a = make("target/fl-out/Trip/a.jpg", 2000);
		byte[] b = make("target/fl-out/Trip/Day2/b.jpg", 3000);
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		DeviceActivity device = Host.start(DeviceActivity.class, shadowOf(main).getNextStartedActivity());
		Host.waitFor(() -> device.findViewById(id("deviceAuthorizedAutoFileIn")).hasOnClickListeners());
		device.findViewById(id("deviceAuthorizedAutoFileIn")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SettingActivity settings = Host.settings(main);
		settings.findViewById(id("saveFilesByType")).performClick();
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();

		peer.type("file target/fl-out/song.mp3");
		peer.await("FILE SENT");
		peer.type("file target/fl-out/Trip");
		peer.await("FILE SENT");
		shown("\"Trip\" received from \"Test Peer\"");
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

		Setting setting = SettingManager.getInstance().get();
		assertArrayEquals(song, Files.readAllBytes(new File(setting.getDefaultFolderAudioPath(), "song.mp3").toPath()));
		assertArrayEquals(a, Files.readAllBytes(new File(setting.getDefaultFolderPath(), "Trip/a.jpg").toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(setting.getDefaultFolderPath(), "Trip/Day2/b.jpg").toPath()));
	}
}
