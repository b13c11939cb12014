package net.telrovex.activity;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;

/** A selected file shared to another app, the app shared from the drawer, the SD card's access. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	private MainActivity main;

	@Test
	public void aSelectedFileIsSharedToAnotherApp() throws Exception {
		byte[] bytes = make(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/song.mp3", 4000);
		main = Host.startMain();
		FilesActivity music = open("browseDownloads", "1 files");
		tap(music, "song.mp3");
		music.findViewById(id("actionShareFiles")).performClick();
		Intent share = shadowOf(music).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/mpeg", share.getType());
		assertArrayEquals(bytes, music.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());
	}

	@Test
	public void theAppIsSharedFromTheDrawer() throws Exception {
		main = Host.startMain();
		String apk = main.getPackageManager().getApplicationInfo(main.getPackageName(), 0).sourceDir;
		main.findViewById(id("action_main_drawer")).performClick();
		main.findViewById(id("shareApp")).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(new File(apk).length(), main.getContentResolver().openInputStream(share.getData()).readAllBytes().length);

		main.findViewById(id("shareAppBT")).performClick();
		Intent bluetooth = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.bluetooth", bluetooth.getComponent().getPackageName());
		assertEquals(new File(apk).length(), main.getContentResolver().openInputStream(bluetooth.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes().length);
	}

	@Test
	public void theSdCardsAccessIsAskedAndKept() throws Exception {
		main = Host.startMain();
		main.findViewById(id("action_main_drawer")).performClick();
		main.findViewById(id("sdcardPermission")).performClick();
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());

		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		assertEquals(tree, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		assertEquals(android.view.View.GONE, main.findViewById(id("sdcardPermissionContainer")).getVisibility());
	}

	/** The user opens the main drawer and taps the entry; the list shows once its count reads count. */
	private FilesActivity open(String entry, String count) {
		main.findViewById(id("action_main_drawer")).performClick();
		main.findViewById(id(entry)).performClick();
		FilesActivity files = Host.start(FilesActivity.class, shadowOf(main).getNextStartedActivity());
		Host.waitFor(() -> count.contentEquals(((TextView) files.findViewById(id("currentPathNumberOfFiles"))).getText()));
		return files;
	}
}
