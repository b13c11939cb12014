package net.telrovex.filebrowser;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;

/** J40, J44: the File browser on the phone's storage. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	private final File root = Environment.getExternalStorageDirectory();
	private FileBrowserActivity browser;

	@Test
	public void browsesFoldersWithHistoryViewsAndSort() throws Exception {
		File docs = new File(root, "Docs");
		write(new File(docs, "b.txt"), "bbb", 1000);
		write(new File(docs, "a.txt"), "aaaa", 2000);
		new File(docs, "Sub").mkdirs();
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

		tap("a.txt");
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertArrayEquals("aaaa".getBytes(), browser.getContentResolver().openInputStream(view.getData()).readAllBytes());

		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle(100);
		assertEquals(root, history.getItemAtPosition(0));
		assertTrue(names().contains("Docs|"));
	}

	@Test
	public void fileOperationsChangeTheStorage() throws Exception {
		File docs = new File(root, "Docs");
		File sub = new File(docs, "Sub");
		write(new File(docs, "a.txt"), "aaaa", 1000);
		sub.mkdirs();
		open();
		tap("Docs");

		hold("a.txt");
		click("copyFileButton");
		assertEquals(View.VISIBLE, browser.findViewById(id("pasteFileButton")).getVisibility());
		tap("Sub");
		click("pasteFileButton");
		Host.waitFor(() -> names().contains("a.txt"));
		assertArrayEquals("aaaa".getBytes(), Files.readAllBytes(new File(sub, "a.txt").toPath()));
		click("clearClipboardFileButton");
		assertEquals(View.GONE, browser.findViewById(id("pasteFileButton")).getVisibility());

		hold("a.txt");
		click("renameFileButton");
		((TextView) browser.findViewById(id("commonInputText"))).setText("c.txt");
		click("actionCommonInputOk");
		assertEquals("..|c.txt|", names());
		assertFalse(new File(sub, "a.txt").exists());

		hold("c.txt");
		click("cutFileButton");
		tap("..");
		click("pasteFileButton");
		Host.waitFor(() -> names().contains("c.txt"));
		assertFalse(new File(sub, "c.txt").exists());
		assertArrayEquals("aaaa".getBytes(), Files.readAllBytes(new File(docs, "c.txt").toPath()));

		hold("c.txt");
		click("shareFileButton");
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Docs/c.txt"));

		click("deleteFileButton");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !names().contains("c.txt"));
		assertFalse(new File(docs, "c.txt").exists());

		browser.findViewById(id("actionFileBrowserMenu")).performClick();
		PeerProcess.choose("menuActionCreateFolder");
		((TextView) browser.findViewById(id("commonInputText"))).setText("New");
		click("actionCommonInputOk");
		assertTrue(new File(docs, "New").isDirectory());
		assertEquals("..|New|Sub|a.txt|", names());
	}

	private void tap(String name) {
		row(name).performClick();
		Host.idle(100);
	}

	private void hold(String name) {
		row(name).performLongClick();
		Host.idle(100);
	}

	private void click(String button) {
		View view = browser.findViewById(id(button));
		assertEquals(button, View.VISIBLE, view.getVisibility());
		view.performClick();
		Host.idle(100);
	}

	/** The names the list shows, in order. */
	private String names() {
		RecyclerView list = browser.findViewById(id("fileBrowserFilesListRecycler"));
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.append(((TextView) list.getChildAt(i).findViewById(id("name"))).getText()).append("|");
		}
		return names.toString();
	}

	/** The row that shows name. */
	private View row(String name) {
		RecyclerView list = browser.findViewById(id("fileBrowserFilesListRecycler"));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(id("name"))).getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name + " in " + names());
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
