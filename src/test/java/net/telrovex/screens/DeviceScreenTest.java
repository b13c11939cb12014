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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.activity.ContactSelectActivity;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.ContactViewerManager;
import net.telrovex.contact.MyContact;
import net.telrovex.device.DeviceManager;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SMSViewerManager;
import net.telrovex.status.Status;
import net.telrovex.utils.Constants;

/** A trusted device's page and its four tabs; the contact picker of its SMS tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

	@Test
	public void trustedDevicePageOpensItsTabsAndTheContactPicker() throws Exception {
		MainActivity main = Host.startMain();
		Screens.trustPeer();
		// the device shares its phone and SMS and has sent its status
		DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(Screens.PEER, true);
		DeviceManager.getInstance().setReceivePhoneAndSMS(Screens.PEER, true);
		Status status = new Status();
		status.setBatteryLevel(55);
		DeviceManager.getInstance().setStatus(Screens.PEER, status);
		// its SMS, as its answer to the SMS request brings them
		SMSViewerManager.getInstance().setAll(Screens.PEER, new ArrayList<>(Arrays.asList(sms("1", Constants.SMSTypes.Other.get(), "Dinner?"),
				sms("2", Constants.SMSTypes.My.get(), "Yes, at eight"))));
		Host.idle(300);

		((TabLayout) main.findViewById(id("tabs"))).getTabAt(1).select();
		Host.idle(200);
		Screens.list(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedName")).performClick();
		DeviceActivity device = Screens.next(DeviceActivity.class, main);
		Host.idle(300);
		assertEquals("Tablet", ((TextView) device.findViewById(id("titleText"))).getText().toString());
		TabLayout tabs = device.findViewById(id("tabs"));
		String[] titles = {"device_activity_tab_messages", "device_activity_tab_sms", "device_activity_tab_info", "device_activity_tab_settings"};
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			tabs.getTabAt(i).select();
			Host.idle(200);
			assertEquals(string(titles[i]), tabs.getTabAt(i).getText().toString());
		}
		assertEquals("55%", ((TextView) device.findViewById(id("batteryLevel"))).getText().toString());
		assertEquals("Tablet", ((EditText) device.findViewById(id("deviceNameText"))).getText().toString());

		tabs.getTabAt(1).select();
		Host.idle(200);
		RecyclerView sms = Screens.list(device, "smsRecycler");
		assertEquals(2, sms.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertTrue(((TextView) sms.getChildAt(i).findViewById(id("smsText"))).getText().length() > 0);
		}
		Spinner filter = device.findViewById(id("smsFilterSpinner"));
		for (int i = 0; i < filter.getAdapter().getCount(); i++) {
			assertTrue(filter.getAdapter().getDropDownView(i, null, filter) != null);
		}
		device.findViewById(id("searchContact")).performClick();
		// the device's contacts, as its answer to the contact request brings them
		MyContact mary = new MyContact();
		mary.setId("1");
		mary.setDisplayName("Mary");
		ContactPhoneNumber number = new ContactPhoneNumber();
		number.setNumber("+39 333 1234567");
		mary.setPhoneNumbers(new ArrayList<>(Arrays.asList(number)));
		ContactViewerManager.getInstance().setAll(Screens.PEER, new ArrayList<>(Arrays.asList(mary)));
		ContactSelectActivity contacts = Screens.next(ContactSelectActivity.class, device);
		View row = Screens.list(contacts, "contactsRecycler").getChildAt(0);
		assertEquals("Mary", ((TextView) row.findViewById(id("displayName"))).getText().toString());

		Screens.assertNoAppErrors();
	}

	private static MySMS sms(String id, int type, String body) {
		MySMS sms = new MySMS();
		sms.setId(id);
		sms.setType(type);
		sms.setAddress("+39 333 1234567");
		sms.setContactName("Mary");
		sms.setBody(body);
		sms.setDate(new Date());
		return sms;
	}
}
