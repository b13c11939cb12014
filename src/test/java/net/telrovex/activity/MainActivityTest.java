package net.telrovex.activity;

import static net.telrovex.Host.id;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void mainScreenShowsItsTabsDrawerAndMenu() throws Exception {
		MainActivity activity = Host.startMain();

		TabLayout tabs = activity.findViewById(id("tabs"));
		assertEquals(3, tabs.getTabCount());
		assertEquals(string("message_title"), tabs.getTabAt(0).getText().toString());
		assertEquals(string("device_authorized_devices_title"), tabs.getTabAt(1).getText().toString());
		assertEquals(string("device_other_devices_title"), tabs.getTabAt(2).getText().toString());

		activity.findViewById(id("action_main_drawer")).performClick();
		DrawerLayout drawerLayout = activity.findViewById(id("drawer_layout"));
		View drawer = activity.findViewById(id("main_drawer"));
		Host.slide(drawerLayout);
		assertTrue(drawerLayout.isDrawerOpen(drawer));

		activity.findViewById(id("actionContextualMenu")).performClick();
		Host.idle(100);
		assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());
	}
}
