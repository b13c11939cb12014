package net.telrovex.activity;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.autostart.Startup;
import net.telrovex.utils.Utils;

/** The main drawer and the developer test tab. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshApp() throws Exception {
		restart();
	}

	@Test
	public void drawerOpensClosesAndKeepsItsBrowseFilesSectionFolded() throws Exception {
		MainActivity main = startMain();
		DrawerLayout drawerLayout = main.findViewById(id("drawer_layout"));
		View drawer = main.findViewById(id("main_drawer"));
		main.findViewById(id("action_main_drawer")).performClick();
		Host.slide(drawerLayout);
		assertTrue(drawerLayout.isDrawerOpen(drawer));

		assertEquals(View.VISIBLE, main.findViewById(id("browseFilesContainer")).getVisibility());
		main.findViewById(id("browseFilesArrow")).performClick();
		assertEquals(View.GONE, main.findViewById(id("browseFilesContainer")).getVisibility());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.slide(drawerLayout);
		assertFalse(drawerLayout.isDrawerVisible(drawer));

		restart();
		main = startMain();
		assertEquals(View.GONE, main.findViewById(id("browseFilesContainer")).getVisibility());
		main.findViewById(id("browseFilesArrow")).performClick();
		assertEquals(View.VISIBLE, main.findViewById(id("browseFilesContainer")).getVisibility());
	}

	@Test
	public void drawerShowsThisPhonesAddress() throws Exception {
		MainActivity main = startMain();
		TextView myIp = main.findViewById(id("myIp"));
		assertEquals(View.VISIBLE, myIp.getVisibility());
		assertEquals("192.168.77.1", myIp.getText().toString());
	}

	@Test
	public void drawerLinksOpenTheirPages() throws Exception {
		MainActivity main = startMain();
		assertEquals("v.Essential 2.5", ((TextView) main.findViewById(id("version"))).getText().toString());
		assertEquals("http://app-vendor.example/android_cl.html", open(main, "version"));
		assertEquals("http://app-vendor.example/faq.html", open(main, "copyright"));
		assertEquals("http://app-vendor.example/privacy.html", open(main, "privacy"));
		assertEquals("https://app-vendor.example/faq.html?50", open(main, "supportApp"));
	}

	@Test
	public void testTabIncomingMessageButtonStoresAMessage() throws Exception {
		Utils.isTest = true;
		try {
			MainActivity main = startMain();
			TabLayout tabs = main.findViewById(id("tabs"));
			assertEquals("Test", tabs.getTabAt(3).getText().toString());
			tabs.getTabAt(3).select();
			Host.waitFor(() -> main.findViewById(id("incomingMsgTest")).hasOnClickListeners());

			main.findViewById(id("incomingMsgTest")).performClick();
			MyMessage last = MessageManager.getInstance().get().get(MessageManager.getInstance().get().size() - 1);
			assertEquals("Send me an SMS when you are ready", last.getText());
		} finally {
			Utils.isTest = false;
		}
	}

	private static MainActivity startMain() throws Exception {
		MainActivity main = Host.startMain();
		Host.waitFor(() -> main.findViewById(id("settingsContainer")).hasOnClickListeners());
		return main;
	}

	/** Clicks the drawer row; returns the address of the page it opens. */
	private static String open(MainActivity main, String row) {
		main.findViewById(id("action_main_drawer")).performClick();
		main.findViewById(id(row)).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** A new run of the app: the managers load this app's stored files again. */
	private void restart() throws Exception {
		for (Object manager : new Object[] {SettingManager.getInstance(), PreferenceManager.getInstance(), MyDeviceManager.getInstance()}) {
			Field isInit = manager.getClass().getDeclaredField("isInit");
			isInit.setAccessible(true);
			isInit.setBoolean(manager, false);
		}
		Startup.getInstance().settings(app);
		MyDeviceManager.getInstance().setContext(app);
	}
}
