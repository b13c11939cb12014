package net.telrovex.file;

import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FileBrowserActivityModel;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.Startup;
import net.telrovex.utils.Utils;

/**
 * With the app in the background, an offer is answered from its notification, the received
 * file is opened, shared and shown in its folder from the next one; an offer the peer cancels is not accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void answeredFromTheNotifications() throws Exception {
		byte[] bytes = make("target/fl-out/pic.png", 5000);
		make("target/fl-out/late.png", 6000);
		peer = new PeerProcess();
		Host.phone();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(() -> Startup.getInstance().isInit());
		peer.await("ONLINE");
		peer.trust(main.get());
		main.pause().stop();

		peer.type("file target/fl-out/pic.png");
		fire("Receiving \"pic.png\" from \"Test Peer\"", Host.string("accept"));
		peer.await("FILE SENT");
		Notification received = shown("\"pic.png\" received from \"Test Peer\"");
		File file = new File(Utils.getDefaultBasePath(), "pic.png");
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		shadowOf(app).clearNextStartedActivities();

		fire(received, Host.string("notification_open"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/png", view.getType());
		assertArrayEquals(bytes, app.getContentResolver().openInputStream(view.getData()).readAllBytes());
		assertNull(notification("\"pic.png\" received"));

		fire(received, Host.string("notification_share"));
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertArrayEquals(bytes, app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());

		fire(received, Host.string("notification_open_folder"));
		Intent folder = shadowOf(app).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), folder.getComponent().getClassName());
		assertEquals(file.getParent(), folder.getStringExtra(FileBrowserActivityModel.PATH_KEY));

		peer.type("file target/fl-out/late.png");
		Notification offer = shown("Receiving \"late.png\" from \"Test Peer\"");
		String id = peer.await("FILE OFFERED").split(" ")[2];
		peer.type("fileCanceled " + id);
		shown("\"Test Peer\" cancelled the transfer");
		assertNull(notification("Receiving \"late.png\""));
		peer.skip();
		fire(offer, Host.string("accept"));
		Host.idle(1000);
		assertFalse(peer.has("RECV <fileAccepted>"));
		assertFalse(new File(Utils.getDefaultBasePath(), "late.png").exists());
	}
}
