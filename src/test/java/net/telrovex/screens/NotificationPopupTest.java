package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import net.fenletix.various.MyResources;
import net.telrovex.Host;
import net.telrovex.activity.NotificationActionsActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.setting.SettingManager;

/**
 * J57: a notification received from a trusted device shown as popup and as toast; J58: the
 * popup's actions and reply screens.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPopupTest {

	@Test
	public void receivedNotificationShowsPopupActionsReplyAndToast() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Host.startMain();
		Screens.trustPeer();
		DeviceManager.getInstance().setReceiveNotifications(Screens.PEER, true);
		Context app = RuntimeEnvironment.getApplication();

		SettingManager.getInstance().get().setReceivedNotificationsType(2);
		MyNotification mail = notification(1);
		ArrayList<NotificationAction> actions = new ArrayList<>();
		for (String text : new String[] {"Archive", "Reply all"}) {
			NotificationAction action = new NotificationAction();
			action.setText(text);
			actions.add(action);
		}
		mail.setActions(actions);
		NotificationReceiverManager.getInstance().add(mail);
		Host.idle(200);
		View popup = Screens.windows().get(Screens.windows().size() - 1);
		assertEquals("Tablet", text(popup, "notificationPopupDevice"));
		assertEquals("Mail", text(popup, "notificationPopupAppName"));
		assertEquals("Bob 1", text(popup, "notificationPopupTitle"));
		popup.findViewById(id("notificationPopupActions")).performClick();
		assertFalse(Screens.windows().contains(popup));
		NotificationActionsActivity actionsScreen = Host.start(NotificationActionsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Archive", ((TextView) actionsScreen.findViewById(id("action1"))).getText().toString());
		assertEquals("Reply all", ((TextView) actionsScreen.findViewById(id("action2"))).getText().toString());
		assertEquals(View.GONE, actionsScreen.findViewById(id("action3")).getVisibility());
		actionsScreen.findViewById(id("close")).performClick();

		MyNotification chat = notification(2);
		chat.setHaveReply(true);
		NotificationReceiverManager.getInstance().add(chat);
		Host.idle(200);
		popup = Screens.windows().get(Screens.windows().size() - 1);
		popup.findViewById(id("notificationPopupReply")).performClick();
		NotificationReplyActivity reply = Host.start(NotificationReplyActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("Tablet", ((TextView) reply.findViewById(id("deviceName"))).getText().toString());
		assertTrue(reply.findViewById(id("replyText")).isEnabled());
		reply.findViewById(id("close")).performClick();

		SettingManager.getInstance().get().setReceivedNotificationsType(0);
		NotificationReceiverManager.getInstance().add(notification(3));
		Host.idle(200);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob 3"));

		// the popup for Android before 5 carries the views of the newer one
		Set<String> older = ids(inflate(app, "notification_popup_old"), new HashSet<>());
		assertTrue(older.containsAll(ids(inflate(app, "notification_popup"), new HashSet<>())));

		Screens.assertNoAppErrors();
	}

	private static MyNotification notification(int n) {
		MyNotification notification = new MyNotification();
		notification.setId(n);
		notification.setMyId("mail-" + n);
		notification.setDeviceId(Screens.PEER);
		notification.setDeviceName("Tablet");
		notification.setPackageName("com.example.mail");
		notification.setAppName("Mail");
		notification.setTitle("Bob " + n);
		notification.setTickerText("Lunch at noon?");
		notification.setTime(new Date());
		return notification;
	}

	private static String text(View view, String name) {
		return ((TextView) view.findViewById(id(name))).getText().toString();
	}

	private static View inflate(Context context, String layout) {
		return LayoutInflater.from(context).inflate(MyResources.getLayout(layout, context), new LinearLayout(context), true);
	}

	private static Set<String> ids(View view, Set<String> names) {
		if (view.getId() > 0) {
			names.add(view.getResources().getResourceEntryName(view.getId()));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ids(((ViewGroup) view).getChildAt(i), names);
		}
		return names;
	}
}
