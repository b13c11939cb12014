package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.CHAT;
import static net.telrovex.notification.NotificationHost.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.utils.Constants;

/** In the Pro edition, notifications shown in the messages list, as the global switches and the per-app choice say. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class ProMessagesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void notificationsGoIntoTheMessagesAsTheSwitchesAndThePerAppChoiceSay() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		receive("m1", "Lunch?");
		assertEquals(Constants.MessageTypes.Other.get(), message("Carol\nLunch?").getType());

		NotificationActivity screen = Host.start(NotificationActivity.class, new Intent(app, NotificationActivity.class));
		ViewGroup cards = screen.findViewById(id("notificationsSettingsContainer"));
		Host.waitFor(() -> cards.getChildCount() == 1);
		choose(cards.findViewById(id("notificationSettingViewInMessagesType")), 2);
		receive("m2", "Dinner?");
		assertEquals(null, message("Carol\nDinner?"));

		SettingActivity settings = Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
		settings.findViewById(id("notificationsShowInMessages")).performClick();
		choose(cards.findViewById(id("notificationSettingViewInMessagesType")), 1);
		receive("m3", "Tea?");
		assertEquals(peer.id, message("Carol\nTea?").getDeviceId());

		settings.findViewById(id("notificationsMyShowInMessages")).performClick();
		NotificationHost.post(CHAT, 7, "Ann", "Lunch at one?");
		peer.awaitRecv("notification");
		Host.waitFor(() -> message("Ann\nLunch at one?") != null);
		assertEquals(Constants.MessageTypes.My.get(), message("Ann\nLunch at one?").getType());
	}

	/** The peer sends a notification of its Mail app; the app has had time to handle it. */
	private void receive(String myId, String text) throws Exception {
		peer.type("notification notificationMyId=" + myId + " packageName=com.peer.mail appName=Mail title=Carol text=" + text);
		peer.await("SENT <notification>");
		Host.idle(1000);
	}

	/** The message with that text in the messages list, or null. */
	private static MyMessage message(String text) {
		for (MyMessage message : MessageManager.getInstance().get()) {
			if (text.equals(message.getText())) return message;
		}
		return null;
	}
}
