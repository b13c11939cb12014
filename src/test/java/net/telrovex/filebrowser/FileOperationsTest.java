package net.telrovex.filebrowser;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.file.Transfers;

/** Copy, paste, clear the file clipboard, rename, cut, share, delete and create a folder in the File browser. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

	private final File root = Environment.getExternalStorageDirectory();
	private FileBrowserActivity browser;

	@Test
	public void operationsChangeTheStorage() throws Exception {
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
		assertEquals(View.VISIBLE, browser.findViewById(id("commonInputLayout")).getVisibility());
		assertEquals("a.txt", ((TextView) browser.findViewById(id("commonInputText"))).getText().toString());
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

		hold("Sub");
		click("copyFileButton");
		tap("Sub");
		click("pasteFileButton");
		Host.waitFor(() -> Host.string("file_browser_paste_error").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("..|", names());
	}

	private void tap(String name) {
		Transfers.tap(browser, name);
	}

	private void hold(String name) {
		Transfers.hold(browser, name);
	}

	private void click(String button) {
		View view = browser.findViewById(id(button));
		assertEquals(button, View.VISIBLE, view.getVisibility());
		view.performClick();
		Host.idle(100);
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
