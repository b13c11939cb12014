package net.telrovex.screens;

import static net.telrovex.Host.id;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainActivity;

/** J41: the file list of each type, opened from the main drawer. */
@RunWith(RobolectricTestRunner.class)
public class FilesScreenTest {

	@Test
	public void eachTypeListsItsFiles() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		for (String path : new String[] {"DCIM/Camera/beach.jpg", "Music/song.mp3", "Movies/party.mp4", "Documents/letter.pdf"}) {
			write(new File(storage, path));
		}
		write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ticket.txt"));
		MainActivity main = Host.startMain();

		String[][] types = {{"browsePhotos", "photos_title"}, {"browseMusic", "music_title"}, {"browseVideos", "videos_title"},
				{"browseDocuments", "documents_title"}, {"browseDownloads", "file_browser_downloads_folder_title"},
				{"browseApks", "file_browser_installed_apps_title"}};
		for (String[] type : types) {
			main.findViewById(id(type[0])).performClick();
			FilesActivity files = Screens.next(FilesActivity.class, main);
			RecyclerView list = files.findViewById(id("fileBrowserFilesListRecycler"));
			Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			assertEquals(string(type[1]), ((TextView) files.findViewById(id("toolbarTitle"))).getText().toString());
			assertNotNull(Screens.list(files, "fileBrowserFilesListRecycler").getChildAt(0).findViewById(id("image")));
			if (type[0].equals("browsePhotos")) {
				for (String view : new String[] {"actionListView", "actionGridView", "actionGridBigView"}) {
					files.findViewById(id(view)).performClick();
					Host.idle(200);
					assertNotNull(view, Screens.list(files, "fileBrowserFilesListRecycler").getChildAt(0).findViewById(id("container")));
				}
			}
			files.finish();
		}

		Screens.assertNoAppErrors();
	}

	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1, 2, 3});
	}
}
