package net.telrovex.screens;

import static net.telrovex.Host.id;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.net.InetAddress;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

/**
 * The main screen: its drawer (J110, J111), its three tabs with their lists, the toolbar menu and
 * its "Ping IP" dialog (dialog_edit).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void drawerTabsListsMenuAndPingDialogOpen() throws Exception {
		MainActivity activity = Host.startMain();
		// with no device known yet, the other devices' tab opens once its list is there
		Host.waitFor(() -> ((RecyclerView) activity.findViewById(id("devicesUnauthorizedRecycler"))).getAdapter() != null);
		Host.idle(200);

		activity.findViewById(id("action_main_drawer")).performClick();
		Host.slide(activity.findViewById(id("drawer_layout")));
		assertTrue(((DrawerLayout) activity.findViewById(id("drawer_layout"))).isDrawerOpen(activity.findViewById(id("main_drawer"))));
		TextView ip = activity.findViewById(id("myIp"));
		assertEquals(View.VISIBLE, ip.getVisibility());
		assertEquals("192.168.77.1", ip.getText().toString());
		assertEquals(MyDeviceManager.getInstance().get().getName(), ((TextView) activity.findViewById(id("myDeviceName"))).getText().toString());
		View browseFiles = activity.findViewById(id("browseFilesContainer"));
		int folded = browseFiles.getVisibility();
		activity.findViewById(id("browseFilesArrow")).performClick();
		assertEquals(folded == View.VISIBLE ? View.GONE : View.VISIBLE, browseFiles.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.slide(activity.findViewById(id("drawer_layout")));

		Screens.trustPeer();
		Device laptop = new Device();
		laptop.setId("laptop0123456");
		laptop.setName("Laptop");
		laptop.setIp("192.168.77.3");
		laptop.setOnline(true);
		DeviceManager.getInstance().addOnline(laptop);
		Host.idle(300);

		TabLayout tabs = activity.findViewById(id("tabs"));
		tabs.getTabAt(0).select();
		Host.idle(200);
		assertEquals(View.VISIBLE, activity.findViewById(id("messageActionsContainer")).getVisibility());
		EditText text = activity.findViewById(id("messageEditText"));
		assertEquals(string("message_input_hint"), text.getHint().toString());
		Spinner to = activity.findViewById(id("messageDeviceSpinner"));
		for (int i = 0; i < to.getAdapter().getCount(); i++) {
			assertTrue(to.getAdapter().getDropDownView(i, null, to) != null);
			if (Screens.PEER.equals(((Device) to.getAdapter().getItem(i)).getId())) {
				to.setSelection(i);
			}
		}
		text.setText("On my way");
		activity.findViewById(id("messageSend")).performClick();
		MyMessage received = new MyMessage();
		received.setId(Utils.getMessageId());
		received.setDeviceId(Screens.PEER);
		received.setDeviceName("Tablet");
		received.setType(Constants.MessageTypes.Other.get());
		received.setText("See you");
		received.setTime(new Date());
		received.setReceivedTime(new Date());
		MessageManager.getInstance().add(received, InetAddress.getByName("192.168.77.2"));
		Host.idle(300);
		RecyclerView messages = Screens.list(activity, "messagesRecycler");
		assertEquals(2, messages.getChildCount());
		assertEquals("On my way", ((TextView) messages.getChildAt(0).findViewById(id("messageText"))).getText().toString());
		assertEquals("See you", ((TextView) messages.getChildAt(1).findViewById(id("messageText"))).getText().toString());

		tabs.getTabAt(1).select();
		Host.idle(200);
		assertEquals(View.GONE, activity.findViewById(id("messageActionsContainer")).getVisibility());
		View trusted = Screens.list(activity, "devicesAuthorizedRecycler").getChildAt(0);
		assertEquals("Tablet", ((TextView) trusted.findViewById(id("deviceAuthorizedName"))).getText().toString());
		tabs.getTabAt(2).select();
		Host.idle(200);
		View other = Screens.list(activity, "devicesUnauthorizedRecycler").getChildAt(0);
		assertEquals("Laptop", ((TextView) other.findViewById(id("deviceUnauthorizedName"))).getText().toString());

		activity.findViewById(id("actionContextualMenu")).performClick();
		Host.idle(100);
		clickMenuItem("menuActionPingIP");
		Host.idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(id("editText")) instanceof EditText);

		Screens.assertNoAppErrors();
	}

	/** Clicks an item of the popup menu on screen, as the user's tap does. */
	private static void clickMenuItem(String name) {
		ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not in the menu");
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
