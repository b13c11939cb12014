package net.telrovex.clipboard;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;

/** A device's "send clipboard", and the Pro edition's automatic push: what the user copies goes to the trusted devices that get it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class ClipboardPushTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aCopiedTextGoesToTheDevicesThatGetMyClipboard() throws Exception {
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "Not sent"));
		Host.idle(1000);
		assertFalse(peer.has("RECV <clipboard>"));

		DeviceActivity page = peer.page(main);
		page.findViewById(id("deviceAuthorizedSendClipboard")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertTrue(DeviceManager.getInstance().getAuthorizedDeviceById(peer.id).isSendClipboard());

		clipboard.setPrimaryClip(ClipData.newPlainText("", "Copied on the phone"));
		assertTrue(peer.awaitRecv("clipboard").contains("<text>Copied+on+the+phone</text>"));
	}
}
