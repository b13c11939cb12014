package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.filebrowser.FileBrowserFilesModel;

/** J40: the file browser, its drawer, its list and grid views and its path history. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserScreenTest {

	@Test
	public void browserOpensDrawerListGridAndPathHistory() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File deeper = new File(storage, "Trips/2024");
		deeper.mkdirs();
		Files.write(new File(deeper, "plan.txt").toPath(), new byte[] {1});
		MainActivity main = Host.startMain();

		main.findViewById(id("fileBrowser")).performClick();
		FileBrowserActivity browser = Screens.next(FileBrowserActivity.class, main);
		Host.idle(300);
		RecyclerView files = Screens.list(browser, "fileBrowserFilesListRecycler");
		assertTrue(files.getAdapter().getItemCount() > 0);
		assertTrue(files.getChildAt(0).findViewById(id("name")) instanceof TextView);

		browser.findViewById(id("actionFileBrowserDrawer")).performClick();
		Host.slide(browser.findViewById(id("fileBrowserDrawerLayout")));
		assertTrue(((DrawerLayout) browser.findViewById(id("fileBrowserDrawerLayout"))).isDrawerOpen(browser.findViewById(id("fileBrowserDrawer"))));
		RecyclerView drawer = Screens.list(browser, "fileBrowserDrawerRecycler");
		assertTrue(drawer.getAdapter().getItemCount() > 0);
		assertTrue(drawer.getChildAt(0).findViewById(id("name")) instanceof TextView);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.slide(browser.findViewById(id("fileBrowserDrawerLayout")));

		boolean grid = files.getLayoutManager() instanceof GridLayoutManager;
		browser.findViewById(id("toolbarViewType")).performClick();
		Host.idle(300);
		files = Screens.list(browser, "fileBrowserFilesListRecycler");
		assertEquals(!grid, files.getLayoutManager() instanceof GridLayoutManager);
		assertTrue(files.getChildAt(0).findViewById(id("image")) != null);

		FileBrowserFilesModel model = (FileBrowserFilesModel) browser.getFileModel();
		open(browser, "Trips");
		open(browser, "2024");
		assertEquals(deeper.getAbsolutePath(), model.getCurrentPath());
		Spinner history = browser.findViewById(id("pathHistorySpinner"));
		assertTrue(history.getAdapter().getCount() > 2);
		assertEquals("2024", ((TextView) history.getSelectedView().findViewById(id("name"))).getText().toString());
		history.setSelection(1);
		Host.idle(300);
		assertEquals(deeper.getParent(), model.getCurrentPath());

		Screens.assertNoAppErrors();
	}

	/** Taps the row of a folder in the file list. */
	private static void open(FileBrowserActivity browser, String folder) {
		RecyclerView files = Screens.list(browser, "fileBrowserFilesListRecycler");
		for (int i = 0; i < files.getChildCount(); i++) {
			TextView name = files.getChildAt(i).findViewById(id("name"));
			if (name != null && folder.equals(name.getText().toString())) {
				files.getChildAt(i).performClick();
				Host.idle(300);
				return;
			}
		}
		throw new AssertionError(folder + " not listed");
	}
}
