package net.telrovex.clipboard;

import static net.telrovex.Host.answer;
import static net.telrovex.Host.dialogMessage;
import static net.telrovex.Host.id;
import static net.telrovex.Host.settings;
import static net.telrovex.Host.startMain;
import static net.telrovex.Host.started;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MyClipboardCopyActivity;
import net.telrovex.activity.MyClipboardPasteActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.autostart.MyBroadcastServiceDigester;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingManager;

/**
 * In the Essential edition: the clipboard of a trusted peer, the private clipboard
 * and the keep-in-foreground window. One run of the app for the class: the peer is trusted once.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

	private static PeerProcess peer;
	/** The context the app's managers were started with. */
	private static Application app;

	@Before
	public void appWithTrustedPeer() throws Exception {
		if (peer == null) {
			peer = new PeerProcess();
			app = RuntimeEnvironment.getApplication();
			MainActivity main = Host.startMain();
			peer.await("ONLINE");
			peer.trust(main);
		}
		DeviceManager.getInstance().setReceiveClipboard(peer.id, false);
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void itsClipboardIsAskedForUntilReceiveIsSwitchedOn() throws Exception {
		MainActivity main = startMain();
		peer.type("clipboard Declined text");
		Host.waitFor(() -> dialogMessage().contains("Declined text"));
		assertEquals("\"" + peer.name + "\" wants to send you its clipboard:\n\"Declined text\"\nAccept it?", dialogMessage());
		answer(false);
		assertNotEquals("Declined text", clipboard());
		peer.type("clipboard Accepted text");
		Host.waitFor(() -> dialogMessage().contains("Accepted text"));
		answer(true);
		assertEquals("Accepted text", clipboard());

		DeviceActivity page = peer.page(main);
		page.findViewById(id("deviceAuthorizedReceiveClipboard")).performClick();
		answer(true);
		// the warning tells of the private clipboard, unless it is on
		assertEquals(!SettingManager.getInstance().get().isClipboardEnableInternal(), dialogMessage().startsWith(string("settings_enable_warn")));
		assertTrue(DeviceManager.getInstance().getAuthorizedDeviceById(peer.id).isReceiveClipboard());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		peer.type("clipboard Automatic text");
		Host.waitFor(() -> "Automatic text".equals(clipboard()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void behindOtherScreensItIsAskedInANotification() throws Exception {
		Host.phone();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int before = notifications.getActiveNotifications().length;
		peer.type("clipboard From the tray");
		Host.waitFor(() -> notifications.getActiveNotifications().length > before);
		List<Notification> all = shadowOf(notifications).getAllNotifications();
		Notification asked = all.get(all.size() - 1);
		assertEquals(string("settings_clipboard_title"), asked.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(string("accept"), asked.actions[0].title.toString());

		asked.actions[0].actionIntent.send();
		runBroadcastJob();
		assertEquals("From the tray", clipboard());
		assertEquals(before, notifications.getActiveNotifications().length);
	}

	@Test
	public void thePrivateCopyGoesToTheDevicesThatGetMyClipboard() throws Exception {
		// "send my clipboard" is a Pro switch: on as a Pro edition left it
		DeviceManager.getInstance().setSendClipboard(peer.id, true);
		copy("Copied in a text view");
		assertTrue(peer.awaitRecv("clipboard").contains("<text>Copied+in+a+text+view</text>"));
		DeviceManager.getInstance().setSendClipboard(peer.id, false);
	}

	@Test
	public void thePrivatePasteGivesBackThePrivateCopy() throws Exception {
		copy("Private note");

		MyClipboardPasteActivity paste = Host.start(MyClipboardPasteActivity.class, new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"));
		assertTrue(paste.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(paste).getResultCode());
		assertEquals("Private note", shadowOf(paste).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));
	}

	@Test
	public void theKeepInForegroundWindowNeedsTheOverlayPermission() throws Exception {
		SettingActivity settings = settings(startMain());
		SwitchCompat window = settings.findViewById(id("clipboardSystemAlertWindow"));
		ShadowSettings.setCanDrawOverlays(false);
		window.performClick();
		assertFalse(window.isChecked() || SettingManager.getInstance().get().isClipboardSystemAlertWindow());
		assertEquals(string("system_alert_window_permission_warn"), dialogMessage());

		ShadowSettings.setCanDrawOverlays(true);
		window.performClick();
		Host.idle(100);
		assertTrue(SettingManager.getInstance().get().isClipboardSystemAlertWindow());
		assertEquals(1, overlays(settings));
		window.performClick();
		Host.idle(100);
		assertEquals(0, overlays(settings));
	}

	/** The user selects text in another app and picks the private Copy in the selection menu. */
	private static void copy(String text) throws Exception {
		SwitchCompat internal = settings(startMain()).findViewById(id("clipboardEnableInternal"));
		if (!internal.isChecked()) internal.performClick();
		Intent copy = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
		assertTrue(Host.start(MyClipboardCopyActivity.class, copy).isFinishing());
	}

	/** The phone's clipboard text. */
	private static String clipboard() {
		ClipData clip = ((android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
	}

	/** The overlay windows the app has on the screen. */
	private static int overlays(Context context) {
		WindowManager windows = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		int count = 0;
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) count++;
		}
		return count;
	}

	/** The system runs the job MyBroadcastReceiver queued with the broadcast it received. */
	private static void runBroadcastJob() throws Exception {
		Host.idle(100);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Method work = MyBroadcastServiceDigester.class.getDeclaredMethod("onHandleWork", Intent.class);
		work.setAccessible(true);
		work.invoke(Robolectric.buildService(MyBroadcastServiceDigester.class).create().get(), sent.get(sent.size() - 1));
	}
}
