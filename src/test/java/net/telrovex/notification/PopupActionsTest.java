package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.popup;
import static net.telrovex.notification.NotificationHost.popups;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.NotificationActionsActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.setting.SettingManager;

/** A received notification's popup, and the free edition's limit of two actions per run: copy, share, reply, run an action, dismiss, close. */
@RunWith(RobolectricTestRunner.class)
public class PopupActionsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePopupsButtonsActOnThePeersNotification() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		ShadowSettings.setCanDrawOverlays(true);
		SettingManager.getInstance().get().setReceivedNotificationsType(2);

		receive("m1");
		popup().findViewById(id("notificationPopupCopy")).performClick();
		assertEquals("Mail\nCarol\nLunch?", ClipboardManager.getInstance().get());
		popup().findViewById(id("notificationPopupShare")).performClick();
		assertEquals("Mail\nCarol\nLunch?", started(Intent.ACTION_CHOOSER).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		popup().findViewById(id("notificationPopupReply")).performClick();
		Host.waitFor(() -> popups().isEmpty());
		NotificationReplyActivity reply = Host.start(NotificationReplyActivity.class, started(null));
		assertEquals("Carol Lunch? ", ((TextView) reply.findViewById(id("notificationText"))).getText().toString());
		((EditText) reply.findViewById(id("replyText"))).setText("Yes, 1pm");
		reply.findViewById(id("replySend")).performClick();
		assertTrue(reply.isFinishing());
		assertTrue(peer.awaitRecv("notificationReply").contains("<notificationMyId>m1</notificationMyId><text>Yes%2C+1pm</text>"));

		receive("m2");
		actions().findViewById(id("action2")).performClick();
		assertTrue(peer.awaitRecv("notificationAction").contains("<notificationMyId>m2</notificationMyId><text>Spam</text>"));

		receive("m3");
		popup().findViewById(id("notificationPopupDismiss")).performClick();
		assertTrue(peer.awaitRecv("notificationDismiss").contains("<notificationMyId>m3</notificationMyId>"));
		Host.waitFor(() -> popups().isEmpty());
		receive("m4");
		popup().findViewById(id("notificationPopupClose")).performClick();
		Host.waitFor(() -> popups().isEmpty());

		receive("m5");
		NotificationActionsActivity third = actions();
		third.findViewById(id("action1")).performClick();
		assertEquals(Host.string("device_settings_buy_text"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(third.isFinishing());
		Host.idle(1000);
		assertFalse(peer.has("RECV <notificationAction>"));
	}

	/** The peer sends a notification with a reply and two actions; it shows as a popup. */
	private void receive(String myId) throws Exception {
		peer.type("notification notificationMyId=" + myId + " packageName=com.peer.mail appName=Mail title=Carol text=Lunch? notificationHaveReply=1 actions=Archive,Spam");
		popup();
	}

	/** The user taps the popup's actions button: its screen opens. */
	private NotificationActionsActivity actions() {
		popup().findViewById(id("notificationPopupActions")).performClick();
		Host.waitFor(() -> popups().isEmpty());
		return Host.start(NotificationActionsActivity.class, started(null));
	}

	/** The next activity the app started (with that action, if not null). */
	private Intent started(String action) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (action != null) assertEquals(action, intent.getAction());
		return intent;
	}
}
