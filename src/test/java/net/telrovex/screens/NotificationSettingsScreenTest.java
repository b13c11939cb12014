package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationReceiverManager;

/** The notification settings, received (per source app and device) and sent (per app of mine). */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsScreenTest {

	@Test
	public void receivedAndSentTabsListTheirApps() throws Exception {
		MainActivity main = Host.startMain();
		Screens.trustPeer();
		DeviceManager.getInstance().setReceiveNotifications(Screens.PEER, true);
		MyNotification mail = new MyNotification();
		mail.setDeviceId(Screens.PEER);
		mail.setDeviceName("Tablet");
		mail.setPackageName("com.example.mail");
		mail.setAppName("Mail");
		mail.setTitle("Bob");
		mail.setTime(new Date());
		NotificationReceiverManager.getInstance().add(mail);
		Host.idle(200);

		main.findViewById(id("inNotificationsSettingsContainer")).performClick();
		NotificationActivity activity = Screens.next(NotificationActivity.class, main);
		TabLayout tabs = activity.findViewById(id("notificationTabs"));
		assertEquals(2, tabs.getTabCount());

		ViewGroup received = activity.findViewById(id("notificationsSettingsContainer"));
		assertEquals(View.VISIBLE, received.getVisibility());
		assertEquals("Mail", ((SwitchCompat) received.findViewById(id("notificationSettingAppSwitch"))).getText().toString());
		ViewGroup devices = received.findViewById(id("notificationSettingDevices"));
		assertEquals("Tablet", ((CheckBox) devices.getChildAt(0)).getText().toString());
		assertTrue(((Spinner) received.findViewById(id("notificationSettingType"))).getAdapter().getCount() > 0);

		tabs.getTabAt(1).select();
		RecyclerView sent = activity.findViewById(id("notificationOutRecycler"));
		Host.waitFor(() -> sent.getAdapter().getItemCount() > 0);
		View app = Screens.list(activity, "notificationOutRecycler").getChildAt(0);
		assertTrue(((TextView) app.findViewById(id("name"))).getText().length() > 0);
		assertTrue(app.findViewById(id("notificationStatus")) instanceof SwitchCompat);

		activity.findViewById(id("actionContextualMenu")).performClick();
		Host.idle(100);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		Screens.assertNoAppErrors();
	}
}
