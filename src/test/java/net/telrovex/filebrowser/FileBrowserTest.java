package net.telrovex.filebrowser;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.file.Transfers;

/** The File browser on the phone's storage: folders, path history, views, sort, the drawer's lists. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	private final File root = Environment.getExternalStorageDirectory();
	private FileBrowserActivity browser;

	@Test
	public void browsesFoldersWithHistoryViewsAndSort() throws Exception {
		File docs = new File(root, "Docs");
		write(new File(docs, "b.txt"), "bbb", 1000);
		write(new File(docs, "a.txt"), "aaaa", 2000);
		write(new File(docs, "Sub/s.txt"), "s", 500);
		write(new File(root, "Pictures/p.jpg"), "jpg", 3000);
		open();
		assertTrue(names().contains("Docs|"));

		tap("Docs");
		assertEquals("..|Sub|a.txt|b.txt|", names());
		Spinner history = browser.findViewById(id("pathHistorySpinner"));
		assertEquals(docs, history.getItemAtPosition(0));
		assertEquals(root, history.getItemAtPosition(1));

		browser.findViewById(id("actionFileBrowserMenu")).performClick();
		PeerProcess.choose("menuActionGridView");
		RecyclerView list = browser.findViewById(id("fileBrowserFilesListRecycler"));
		assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
		browser.findViewById(id("actionFileBrowserMenu")).performClick();
		PeerProcess.choose("menuActionToolbar");
		browser.findViewById(id("toolbarOrderTypeByTime")).performClick();
		Host.idle(100);
		assertEquals("..|Sub|a.txt|b.txt|", names());
		browser.findViewById(id("toolbarOrderTypeByTime")).performClick();
		Host.idle(100);
		assertEquals("..|Sub|b.txt|a.txt|", names());
		browser.findViewById(id("actionGroupByFile")).performClick();
		Host.waitFor(() -> names().equals("s.txt|b.txt|a.txt|"));
		browser.findViewById(id("actionGroupByFolder")).performClick();
		Host.idle(100);
		assertEquals("..|Sub|b.txt|a.txt|", names());

		tap("a.txt");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertArrayEquals("aaaa".getBytes(), browser.getContentResolver().openInputStream(view.getData()).readAllBytes());

		tap("Sub");
		history.setSelection(2);
		Host.idle(100);
		assertEquals(root, history.getItemAtPosition(0));
		tap("Docs");
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(100);
		assertEquals(root, history.getItemAtPosition(0));
		assertTrue(names().contains("Docs|"));

		browser.findViewById(id("actionFileBrowserDrawer")).performClick();
		Host.slide(browser.findViewById(id("fileBrowserDrawerLayout")));
		drawerRow(Host.string("file_browser_photos_all_title")).performClick();
		Host.waitFor(() -> names().equals("p.jpg|"));
		Host.slide(browser.findViewById(id("fileBrowserDrawerLayout")));
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(100);
		assertTrue(names().contains("Docs|"));
	}

	private View drawerRow(String name) {
		RecyclerView list = browser.findViewById(id("fileBrowserDrawerRecycler"));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (PeerProcess.texts(list.getChildAt(i)).startsWith(name + "|")) return list.getChildAt(i);
		}
		throw new AssertionError("no drawer row " + name + " in " + PeerProcess.texts(list));
	}

	private void tap(String name) {
		Transfers.tap(browser, name);
	}

	private String names() {
		return Transfers.names(browser);
	}

	/** The user taps the File browser button of the main screen's toolbar. */
	private void open() throws Exception {
		MainActivity main = Host.startMain();
		main.findViewById(id("fileBrowser")).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FileBrowserActivity.class.getName(), intent.getComponent().getClassName());
		browser = Host.start(FileBrowserActivity.class, intent);
		Host.waitFor(() -> ((RecyclerView) browser.findViewById(id("fileBrowserFilesListRecycler"))).getChildCount() > 0);
	}

	private static void write(File file, String text, long time) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		file.setLastModified(time);
	}
}
