package net.telrovex.message;

import static net.telrovex.Host.id;
import static net.telrovex.message.MessageSendTest.element;
import static net.telrovex.message.MessageSendTest.row;
import static net.telrovex.message.MessageSendTest.select;
import static net.telrovex.message.MessageSendTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;

/** A text to a device that is away waits for it, goes when it is back and is resent until acknowledged; kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

	private static PeerProcess peer;
	private MainActivity activity;

	@Before
	public void trustedPeer() throws Exception {
		if (peer == null) peer = new PeerProcess();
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
	public void aTextToAnOfflineDeviceGoesOnceWhenItIsBackAndAgainOnRequestUntilAcknowledged() throws Exception {
		String id = sendWhileAway("Call me when you land");
		peer.type("ping");
		assertEquals(id, element(peer.awaitRecv("message"), "id"));
		Host.idle(1500);
		assertFalse(peer.has("RECV <message>"));
		// it stays online and pings and answers again: the message does not go a second time
		peer.type("ping");
		peer.type("pingReply");
		Host.idle(1500);
		assertFalse(peer.has("RECV <message>"));

		peer.type("sendMeMessages");
		assertEquals(id, element(peer.awaitRecv("message"), "id"));
		peer.type("authorized");
		assertEquals(id, element(peer.awaitRecv("message"), "id"));
		peer.type("messageReply " + id);
		Host.waitFor(() -> "done_gray".equals(status(row(activity, "Call me when you land"))));
		peer.type("sendMeMessages");
		Host.idle(1500);
		assertFalse(peer.has("RECV <message>"));
	}

	@Test
	public void theMessagesAndTheWaitingOnesSurviveARestart() throws Exception {
		peer.type("message Good morning");
		String received = element(peer.await("SENT <message>"), "id");
		row(activity, "Good morning");
		String waiting = sendWhileAway("Pick up bread");

		// what a new process does: the message store loads its stored containers again
		MessageManager messages = MessageManager.getInstance();
		Field isInit = MessageManager.class.getDeclaredField("isInit");
		isInit.setAccessible(true);
		isInit.setBoolean(messages, false);
		Field waitList = MessageManager.class.getDeclaredField("messageWaitList");
		waitList.setAccessible(true);
		((Map<?, ?>) waitList.get(messages)).clear();
		messages.get().clear();
		messages.setContext(RuntimeEnvironment.getApplication());

		assertEquals("Good morning", messages.get(received).getText());
		assertEquals("Pick up bread", messages.get(waiting).getText());
		assertFalse(messages.get(waiting).isSend());
		MainActivity again = Host.startMain();
		row(again, "Pick up bread");
		peer.type("ping");
		assertEquals(waiting, element(peer.awaitRecv("message"), "id"));
		peer.type("messageReply " + waiting);
		Host.waitFor(() -> messages.get(waiting).isSend());
	}

	/** Wi-Fi goes off (the peer is away), the user sends text to it; returns its id once it waits unsent. */
	private String sendWhileAway(String text) {
		Host.wifi(false);
		Host.waitFor(() -> !DeviceManager.getInstance().getAuthorizedDeviceById(peer.id).isOnline());
		// then the app puts the recipient list back to its prompt
		Host.idle(500);
		select(activity, peer.id);
		((EditText) activity.findViewById(id("messageEditText"))).setText(text);
		activity.findViewById(id("messageSend")).performClick();
		assertEquals("hourglass_empty_gray", status(row(activity, text)));
		Host.wifi(true);
		Host.idle(1000);
		assertFalse(peer.has("RECV <message>"));
		MyMessage sent = MessageManager.getInstance().get().get(MessageManager.getInstance().get().size() - 1);
		assertEquals(text, sent.getText());
		assertTrue(sent.getReceiverDeviceIdList().contains(peer.id));
		return sent.getId();
	}
}
