package net.telrovex.notification;

import static net.telrovex.Host.id;
import static net.telrovex.notification.NotificationHost.CHAT;
import static net.telrovex.notification.NotificationHost.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenletix.file.Serialize;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.NotificationActivity;

/** The notification settings' "sent" tab: an app unticked there is not mirrored; "enable all" ticks it again. */
@RunWith(RobolectricTestRunner.class)
public class SentTabTest {

	private static final String NEWS = "com.example.news";
	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void anAppUntickedOnTheSentTabIsNotSent() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		NotificationHost.install(NEWS, "News");
		NotificationActivity screen = Host.start(NotificationActivity.class, new Intent(app, NotificationActivity.class));
		((TabLayout) screen.findViewById(id("notificationTabs"))).getTabAt(1).select();
		RecyclerView apps = screen.findViewById(id("notificationOutRecycler"));
		Host.waitFor(() -> apps.getChildCount() > 1);
		((EditText) screen.findViewById(id("notificationOutFilterText"))).setText("cha");
		screen.findViewById(id("notificationOutFilterSearch")).performClick();
		Host.waitFor(() -> apps.getChildCount() == 1 && PeerProcess.texts(apps.getChildAt(0)).startsWith("Chat|"));
		SwitchCompat chat = apps.getChildAt(0).findViewById(id("notificationStatus"));
		assertTrue(chat.isChecked());
		apps.getChildAt(0).findViewById(id("name")).performClick();
		assertFalse(chat.isChecked());
		assertFalse(((HashMap<String, Boolean>) Serialize.read(NotificationManager.settingsFilename, null, app)).get(CHAT));

		post(CHAT, 7, "Ann", "Lunch at one?");
		Host.idle(500);
		post(NEWS, 8, "Rain", "Rain tomorrow");
		assertTrue(peer.awaitRecv("notification").contains("<packageName>com.example.news</packageName>"));

		screen.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("notificationsEnableAll");
		assertTrue(chat.isChecked());
		post(CHAT, 9, "Ann", "Lunch at two?");
		assertTrue(peer.awaitRecv("notification").contains("<packageName>com.example.chat</packageName>"));
	}
}
