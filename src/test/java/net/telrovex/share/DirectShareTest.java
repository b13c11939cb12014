package net.telrovex.share;

import static net.telrovex.file.Transfers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.service.chooser.ChooserTarget;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.ShareListenerActivity;

/** The trusted device offered in the system's share sheet receives what is shared to it at once. */
@RunWith(RobolectricTestRunner.class)
public class DirectShareTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theTrustedDeviceIsATarget() throws Exception {
		byte[] bytes = make(Environment.getExternalStorageDirectory() + "/direct.txt", 4000);
		peer = new PeerProcess("--accept");
		trusted(peer);

		ShareChooserTargetService service = Robolectric.buildService(ShareChooserTargetService.class).create().get();
		List<ChooserTarget> targets = service.onGetChooserTargets(new ComponentName(app, ShareListenerActivity.class), new IntentFilter(Intent.ACTION_SEND));
		assertEquals(1, targets.size());
		assertEquals(peer.name, targets.get(0).getTitle().toString());

		Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, Environment.getExternalStorageDirectory() + "/direct.txt")
				.setComponent(targets.get(0).getComponentName()).putExtras(targets.get(0).getIntentExtras());
		ShareListenerActivity share = Host.start(ShareListenerActivity.class, shared);
		peer.await("FILE COMPLETE");
		assertTrue(share.isFinishing());
		assertArrayEquals(bytes, Files.readAllBytes(new File("target/peer-files/direct.txt").toPath()));
	}
}
