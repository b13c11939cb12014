package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import net.fenletix.activity.ActivityBroker;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.autostart.Startup;

/** With the app in the background, a poke raises a system notification only while "show notifications" is on. */
@RunWith(RobolectricTestRunner.class)
public class PokeNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aPokeInTheBackgroundRaisesANotificationOnlyWhenSwitchedOn() throws Exception {
		peer = new PeerProcess();
		Host.phone();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitFor(() -> Startup.getInstance().isInit() && ActivityBroker.getInstance().getActivityModel() != null);
		peer.trust(main.get());
		SettingActivity settings = Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
		settings.findViewById(id("notifications")).performClick();
		main.pause().stop();

		peer.type("poke");
		peer.await("SENT <poke>");
		Host.idle(1000);
		assertTrue(shown().isEmpty());
		settings.findViewById(id("notifications")).performClick();
		peer.type("poke");
		Host.waitFor(() -> shown().size() == 1);
		assertEquals(peer.name, shown().get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}
