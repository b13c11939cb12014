package net.telrovex.activity;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.network.ServerManager;

/** The Go edition: closing the app stops its server; its share screen refuses shared text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Go.class)
public class GoFilesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void closeAppStopsTheServer() throws Exception {
		Host.phone();
		FilesActivity home = Host.start(FilesActivity.class, new Intent(app, FilesActivity.class));
		Host.waitFor(() -> home.findViewById(id("closeApp")).hasOnClickListeners() && ServerManager.getInstance().isListening());
		new Socket("127.0.0.1", 51167).close();

		home.findViewById(id("action_files_drawer")).performClick();
		home.findViewById(id("closeApp")).performClick();
		assertTrue(home.isFinishing());
		Host.idle(500);
		try {
			new Socket("127.0.0.1", 51167).close();
			fail("the server still listens");
		} catch (ConnectException e) {
			// stopped
		}
	}

	@Test
	public void sharedTextIsRefused() throws Exception {
		Host.phone();
		ShareListenerActivity share = Host.start(ShareListenerActivity.class, new Intent(app, ShareListenerActivity.class)
				.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello"));
		assertEquals(Host.string("share_listener_go_cant_share_text"), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}
}
