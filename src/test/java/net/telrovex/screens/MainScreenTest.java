package net.telrovex.screens;

import static net.telrovex.Host.id;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.net.InetAddress;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

/**
 * The main screen's three tabs with their lists (the drawer: DrawerTest; the "Ping IP" dialog,
 * dialog_edit: PingIpTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void tabsShowTheirLists() throws Exception {
		MainActivity activity = Host.startMain();
		// with no device known yet, the other devices' tab opens once its list is there
		Host.waitFor(() -> ((RecyclerView) activity.findViewById(id("devicesUnauthorizedRecycler"))).getAdapter() != null);
		Host.idle(200);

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

		Screens.assertNoAppErrors();
	}
}
