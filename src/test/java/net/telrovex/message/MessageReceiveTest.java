package net.telrovex.message;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static net.telrovex.message.MessageSendTest.element;
import static net.telrovex.message.MessageSendTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Constants;

/** A text from a trusted device is listed (or notified) and acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiveTest {

	private static PeerProcess peer;
	/** The application of the app's start: the managers keep it for their notifications. */
	private static Application app;
	private MainActivity activity;

	@Before
	public void trustedPeer() throws Exception {
		if (peer == null) peer = new PeerProcess();
		if (app == null) app = RuntimeEnvironment.getApplication();
		activity = Host.startMain();
		if (!DeviceManager.getInstance().isAuthorized(peer.id)) {
			peer.await("ONLINE");
			peer.trust(activity);
		}
		Host.waitFor(() -> activity.findViewById(id("messageEditorContainerArrowUp")).hasOnClickListeners());
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void aTextIsListedAndAcknowledgedOnceEvenWhenSentAgain() throws Exception {
		peer.type("message See you soon");
		String sent = peer.await("SENT <message>");
		assertEquals(element(sent, "id"), element(peer.awaitRecv("messageReply"), "id"));
		assertTrue(texts(row(activity, "See you soon")).contains(peer.name));

		// the peer missed the reply and sends the same message again
		peer.type("raw " + sent.substring("SENT ".length()));
		assertEquals(element(sent, "id"), element(peer.awaitRecv("messageReply"), "id"));
		Host.idle(300);
		assertEquals(1, MessageManager.getInstance().get().stream().filter(m -> m.getId().equals(element(sent, "id"))).count());
	}

	@Test
	public void inTheBackgroundATextShowsANotificationToReplyFrom() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		peer.type("message Are you home?");
		peer.awaitRecv("messageReply");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] shown = new Notification[1];
		Host.waitFor(() -> (shown[0] = shadowOf(notifications).getAllNotifications().stream()
				.filter(n -> "Are you home?".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().orElse(null)) != null);
		assertEquals(peer.name, shown[0].extras.getString(Notification.EXTRA_TITLE));
		Notification.Action reply = shown[0].actions[0];
		assertEquals(Constants.NOTIFICATION_KEY_TEXT_REPLY, reply.getRemoteInputs()[0].getResultKey());
		Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
		assertEquals(Constants.MY_BROADCAST_NOTIFICATION_REPLY_TEXT, replyIntent.getAction());
		assertEquals(peer.id, replyIntent.getStringExtra("deviceId"));
	}
}
