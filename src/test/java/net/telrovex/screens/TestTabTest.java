package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import net.telrovex.Host;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;

/** The test tab (Utils.isTest), layout test_components, and what its buttons show. */
@RunWith(RobolectricTestRunner.class)
public class TestTabTest {

	private static final String[] BUTTONS = {"showNotificationPopup4Test", "fileBrowserTest", "fileIncTest", "fileOutTest",
			"fileIncPopupTest", "incomingMsgTest", "smsListTest", "contactsListTest", "fileNotificationTest",
			"showConnectionsTest", "notificationReplyTest"};

	@Test
	public void testTabShowsThisDeviceAndItsButtonsOpenTheirViews() throws Exception {
		Utils.isTest = true;
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = Host.startMain();
		SettingManager.getInstance().get().setReceivedNotificationsType(2);

		TabLayout tabs = activity.findViewById(id("tabs"));
		assertEquals(4, tabs.getTabCount());
		assertEquals("Test", tabs.getTabAt(3).getText().toString());
		tabs.getTabAt(3).select();
		Host.waitFor(() -> activity.findViewById(id("notificationReplyTest")).hasOnClickListeners());
		assertEquals(MyDeviceManager.getInstance().get().getId(), ((TextView) activity.findViewById(id("deviceId4Test"))).getText().toString());
		for (String button : BUTTONS) {
			assertTrue(button, activity.findViewById(id(button)).hasOnClickListeners());
		}

		activity.findViewById(id("showNotificationPopup4Test")).performClick();
		Host.idle(200);
		View popup = Screens.windows().get(Screens.windows().size() - 1);
		assertEquals("Phone call", ((TextView) popup.findViewById(id("notificationPopupAppName"))).getText().toString());

		activity.findViewById(id("notificationReplyTest")).performClick();
		NotificationReplyActivity reply = Screens.next(NotificationReplyActivity.class, activity);
		assertNotNull(reply.findViewById(id("replyText")));
		reply.finish();
		activity.findViewById(id("fileBrowserTest")).performClick();
		assertEquals(FileBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		TableLayout log = activity.findViewById(id("serverLog"));
		activity.findViewById(id("showConnectionsTest")).performClick();
		activity.findViewById(id("smsListTest")).performClick();
		Host.idle(200);
		assertTrue(log.getChildCount() >= 5);
		activity.findViewById(id("fileNotificationTest")).performClick();
		Host.idle(200);
		assertTrue(shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
		activity.findViewById(id("fileIncPopupTest")).performClick();
		Host.idle(200);
		assertEquals("Incoming file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(3, tabs.getTabCount());

		Screens.assertNoAppErrors();
	}
}
