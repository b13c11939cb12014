package net.telrovex.share;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenletix.various.Share;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.ShareListenerActivity;

/** Text and files shared from another app, or chosen by type with no device given, sent to the device picked on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private final File root = Environment.getExternalStorageDirectory();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void sharedContentGoesToTheChosenDevice() throws Exception {
		byte[] pdf = make(root + "/Documents/shared.pdf", 250000);
		byte[] x = make(root + "/Documents/x.pdf", 1000);
		byte[] y = make(root + "/Documents/y.pdf", 2000);
		// its id ends in 6, the number of the "Me (notes)" entry
		peer = new PeerProcess("--accept", "--id", "0123456789abcdef0123456789abcde6");
		MainActivity main = trusted(peer);

		ShareListenerActivity share = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello from another app"));
		View card = card(share, peer.name);
		assertTrue(texts(share.findViewById(id("devices4ShareRecycler"))).contains(Host.string("message_device_list_to_me") + "|"));
		card.findViewById(id("deviceContainer")).performClick();
		// the user ticks "Me (notes)" as well, then unticks it again: the peer stays chosen
		card(share, Host.string("message_device_list_to_me")).findViewById(id("deviceContainer")).performClick();
		card(share, Host.string("message_device_list_to_me")).findViewById(id("deviceContainer")).performClick();
		share.findViewById(id("action_share")).performClick();
		assertTrue(peer.awaitRecv("message").contains("Hello+from+another+app"));
		assertTrue(share.isFinishing());

		share = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, root + "/Documents/shared.pdf"));
		card(share, peer.name);
		share.findViewById(id("action_share")).performClick();
		peer.await("FILE COMPLETE");
		assertArrayEquals(pdf, Files.readAllBytes(new File("target/peer-files/shared.pdf").toPath()));

		main.findViewById(id("action_main_drawer")).performClick();
		main.findViewById(id("browseDocuments")).performClick();
		FilesActivity files = Host.start(FilesActivity.class, shadowOf(main).getNextStartedActivity());
		Host.waitFor(() -> ((RecyclerView) files.findViewById(id("fileBrowserFilesListRecycler"))).getChildCount() == 3);
		files.findViewById(id("actionListView")).performClick();
		Host.idle(100);
		tap(files, "x.pdf");
		tap(files, "y.pdf");
		files.findViewById(id("actionSendFiles")).performClick();
		Intent multiple = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
		share = Host.start(ShareListenerActivity.class, multiple);
		card(share, peer.name);
		share.findViewById(id("action_share")).performClick();
		runBroadcastJob();
		peer.await("FILE COMPLETE");
		peer.await("FILE COMPLETE");
		assertArrayEquals(x, Files.readAllBytes(new File("target/peer-files/x.pdf").toPath()));
		assertArrayEquals(y, Files.readAllBytes(new File("target/peer-files/y.pdf").toPath()));

		// another app shares a text file and a picture as content streams, with the ClipData that the system adds
		File text = new File(root + "/Documents/notes.txt");
		Files.write(text.toPath(), "Bread, milk, eggs".getBytes("UTF-8"));
		byte[] photo = make(root + "/Pictures/photo.jpg", 3000);
		ArrayList<Uri> streams = new ArrayList<>(List.of(Share.getUri(text, main), Share.getUri(new File(root + "/Pictures/photo.jpg"), main)));
		ClipData clip = new ClipData(null, new String[] {"text/plain", "image/jpeg"}, new ClipData.Item(streams.get(0)));
		clip.addItem(new ClipData.Item(streams.get(1)));
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		send.setClipData(clip);
		share = open(send);
		card(share, peer.name);
		share.findViewById(id("action_share")).performClick();
		runBroadcastJob();
		peer.await("FILE COMPLETE");
		peer.await("FILE COMPLETE");
		assertEquals("Bread, milk, eggs", Files.readString(new File("target/peer-files/notes.txt").toPath()));
		assertArrayEquals(photo, Files.readAllBytes(new File("target/peer-files/photo.jpg").toPath()));
	}

	/** Another app shares through the system: the share screen opens with its intent. */
	private static ShareListenerActivity open(Intent intent) {
		return Host.start(ShareListenerActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), ShareListenerActivity.class));
	}

	/** The card of the device with that name on the share screen. */
	static View card(Activity share, String name) {
		RecyclerView list = share.findViewById(id("devices4ShareRecycler"));
		View[] card = new View[1];
		Host.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(name)) card[0] = list.getChildAt(i);
			}
			return card[0] != null;
		});
		return card[0];
	}
}
