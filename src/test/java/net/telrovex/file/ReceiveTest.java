package net.telrovex.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.utils.Utils;

/** J50, J51 (canceled): files and folders the peer sends to the phone. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aTrustedDevicesFileIsAskedForAndArrivesWhole() throws Exception {
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		AlertDialog trustDialog = ShadowAlertDialog.getLatestAlertDialog();
		byte[] bytes = make("target/fl-out/photo.jpg", 600000);

		peer.type("file target/fl-out/photo.jpg");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != trustDialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		peer.await("FILE ACCEPTED");
		peer.await("FILE SENT");

		File received = new File(Utils.getDefaultBasePath(), "photo.jpg");
		Host.waitFor(() -> notification(Host.string("receiving_file_title")) != null
				&& notification(Host.string("receiving_file_title")).actions != null);
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
	}

	static byte[] make(String path, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = new File(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	static Notification notification(String title) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
		}
		return null;
	}
}
