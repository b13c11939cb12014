package net.telrovex.file;

import static net.telrovex.Host.id;
import static net.telrovex.file.ReceiveTest.make;
import static net.telrovex.file.ReceiveTest.notification;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.MyBroadcastServiceDigester;

/** J43, J48, J51 (accepted): files and folders the phone sends to the peer. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File root = Environment.getExternalStorageDirectory();
	private PeerProcess peer;
	private MainActivity main;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theCurrentFolderGoesToTheDeviceWithItsTree() throws Exception {
		byte[] photo = make(root + "/Album/photo.jpg", 500000);
		byte[] note = make(root + "/Album/Notes/note.txt", 1000);
		FileBrowserActivity browser = browseFor();
		tap(browser, "Album");

		browser.findViewById(id("actionSendCurrentPath")).performClick();
		runBroadcastJob();
		String offer = peer.await("FILE OFFER");
		assertTrue(offer.endsWith(" 501000 Album/"));
		peer.type("fileAccepted " + offer.split(" ")[2]);
		peer.await("FILE COMPLETE");

		assertArrayEquals(photo, Files.readAllBytes(new File("target/peer-files/Album/photo.jpg").toPath()));
		assertArrayEquals(note, Files.readAllBytes(new File("target/peer-files/Album/Notes/note.txt").toPath()));
		Host.waitFor(() -> String.valueOf(notification(Host.string("sending_file_title")).extras.get("android.text"))
				.equals("\"Album\" sent to \"Test Peer\""));
	}

	/** The trusted peer's card: the user taps its send-file button, the File browser opens for it. */
	private FileBrowserActivity browseFor() throws Exception {
		peer = new PeerProcess();
		main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		shadowOf(main).getNextStartedActivity();
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedSendFile")).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(peer.id, intent.getStringExtra("deviceId"));
		FileBrowserActivity browser = Host.start(FileBrowserActivity.class, intent);
		Host.waitFor(() -> ((RecyclerView) browser.findViewById(id("fileBrowserFilesListRecycler"))).getChildCount() > 0);
		return browser;
	}

	private static void tap(android.app.Activity activity, String name) {
		RecyclerView list = activity.findViewById(id("fileBrowserFilesListRecycler"));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(id("name"))).getText())) {
				list.getChildAt(i).performClick();
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The system runs the job MyBroadcastReceiver queued with the broadcast it received. */
	static void runBroadcastJob() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.idle(100);
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull(scheduler.getPendingJob(1));
		scheduler.cancel(1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Method handle = MyBroadcastServiceDigester.class.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		handle.invoke(Robolectric.buildService(MyBroadcastServiceDigester.class).create().get(), sent.get(sent.size() - 1));
	}
}
