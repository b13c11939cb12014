package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.activity.ShareListenerActivity;

/** J46: the share screen for a text and for a file shared from another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

	@Test
	public void sharedTextAndFileListTheDevicesToSendTo() throws Exception {
		Host.startMain();
		Screens.trustPeer();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] {1, 2, 3});

		ShareListenerActivity file = Host.start(ShareListenerActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
		RecyclerView fileDevices = Screens.list(file, "devices4ShareRecycler");
		assertEquals(View.VISIBLE, fileDevices.getVisibility());
		assertTrue(names(fileDevices).contains("Tablet"));
		file.finish();

		ShareListenerActivity text = Host.start(ShareListenerActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at eight"));
		RecyclerView textDevices = Screens.list(text, "devices4ShareRecycler");
		assertTrue(names(textDevices).contains("Tablet"));
		// a text can also go to this phone's own messages
		assertEquals(fileDevices.getAdapter().getItemCount() + 1, textDevices.getAdapter().getItemCount());
		assertTrue(text.findViewById(id("action_share_listener_close")).hasOnClickListeners());

		Screens.assertNoAppErrors();
	}

	private static String names(RecyclerView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(((TextView) list.getChildAt(i).findViewById(id("deviceName"))).getText()).append('\n');
		}
		return names.toString();
	}
}
