package net.telrovex.activity;

import static net.telrovex.Host.id;
import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.setting.Preference;
import net.telrovex.setting.PreferenceManager;

/** The main drawer's lists of photos, music, videos, documents, downloads and apps, with their views and orders. */
@RunWith(RobolectricTestRunner.class)
public class FilesByTypeTest {

	private final File root = Environment.getExternalStorageDirectory();
	private MainActivity main;

	@Test
	public void filesByType() throws Exception {
		make(root + "/Pictures/p1.jpg", 1000);
		make(root + "/DCIM/Camera/p2.png", 2000);
		make(root + "/.thumbnails/t.jpg", 3000);
		new File(root, "Pictures/p1.jpg").setLastModified(1000000);
		make(root + "/Music/song.mp3", 4000);
		make(root + "/Movies/party.mp4", 4500);
		make(root + "/Documents/doc.pdf", 5000);
		make(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/setup.zip", 6000);
		main = Host.startMain();

		FilesActivity photos = open("browsePhotos", "2 files");
		photos.findViewById(id("actionListView")).performClick();
		Host.idle(100);
		assertEquals("p2.png|p1.jpg|", names(photos));
		photos.findViewById(id("actionNameOrder")).performClick();
		Host.idle(100);
		assertEquals("p1.jpg|p2.png|", names(photos));
		Preference preference = PreferenceManager.getInstance().get();
		assertEquals(1, preference.getViewTypePhoto());
		assertEquals(1, preference.getOrderTypePhoto());
		for (String view : new String[] {"actionGridView", "actionGridBigView"}) {
			photos.findViewById(id(view)).performClick();
			Host.idle(100);
			assertNotNull(view, ((RecyclerView) photos.findViewById(id("fileBrowserFilesListRecycler"))).getChildAt(0).findViewById(id("container")));
		}

		// a filter, then another view: the count is still the filtered list's
		((TextView) photos.findViewById(id("filterEditText"))).setText("p1");
		photos.findViewById(id("filterSearch")).performClick();
		photos.findViewById(id("actionListView")).performClick();
		Host.idle(1000);
		assertEquals("p1.jpg|", names(photos));
		assertEquals("1 files", ((TextView) photos.findViewById(id("currentPathNumberOfFiles"))).getText().toString());

		assertEquals("song.mp3|", names(open("browseMusic", "1 files")));
		open("browseVideos", "1 files");
		assertEquals("doc.pdf|", names(open("browseDocuments", "1 files")));
		assertEquals("setup.zip|", names(open("browseDownloads", "1 files")));
		assertEquals(Host.string("app_name") + "|", names(open("browseApks", "1 files")));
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
