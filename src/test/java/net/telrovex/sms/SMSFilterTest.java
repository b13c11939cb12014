package net.telrovex.sms;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.ContactSelectActivity;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.contact.MyContact;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.PreferenceManager;

/**
 * The other phone's SMS filtered by contact (that contact's messages only), the filter and
 * the editor shown and hidden; a recipient picked from the other phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // a tall screen: the whole SMS list in view
public class SMSFilterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void smsFilteredByContactAndARecipientPickedFromTheOtherPhonesContacts() throws Exception {
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		Device device = peer.trust(main);
		DeviceManager.getInstance().setReceivePhoneAndSMS(peer.id, true);
		peer.type("phoneEnabled");
		Host.waitFor(device::isEnabledToReceivePhoneAndSMS);
		DeviceActivity page = openSMSTab(main);
		RecyclerView list = page.findViewById(id("smsRecycler"));
		peer.awaitRecv("smsRequestAll");
		peer.type("sms \"id=1|address=+15550101|address4Group=+15550101|contactName=Anna|body=Dinner at eight?|date=01/03/2024 10:00:00|type=1\""
				+ " \"id=2|address=+15550102|address4Group=+15550102|contactName=Bruno|body=Call me|date=01/03/2024 10:05:00|type=1\""
				+ " \"id=3|address=+15550101|address4Group=+15550101|contactName=Anna|body=Fine|date=01/03/2024 10:10:00|type=2\"");
		Host.waitFor(() -> texts(list).contains("Dinner at eight?|") && texts(list).contains("Call me|") && texts(list).contains("Fine|"));

		// The filter hidden and shown from the menu; Anna chosen: her messages only, her number the recipient
		View filter = page.findViewById(id("smsFilterContainer"));
		menu(page, "menuActionFilterSMS");
		assertEquals(View.GONE, filter.getVisibility());
		menu(page, "menuActionFilterSMS");
		assertEquals(View.VISIBLE, filter.getVisibility());
		Spinner spinner = page.findViewById(id("smsFilterSpinner"));
		int anna = 0;
		while (!"Anna".equals(((MyContact) spinner.getAdapter().getItem(anna)).getDisplayName())) anna++;
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		spinner.setSelection(anna);
		Host.waitFor(() -> !texts(list).contains("Call me|"));
		assertTrue(texts(list).contains("Dinner at eight?|Anna|") && texts(list).contains("Fine|Anna|"));
		TextView number = page.findViewById(id("smsPhoneNumber"));
		assertEquals("+15550101", number.getText().toString());
		// the editor hidden and shown with its arrows, as the user left it next time
		page.findViewById(id("smsEditorContainerArrowDown")).performClick();
		assertEquals(View.GONE, page.findViewById(id("smsEditorContainer")).getVisibility());
		assertTrue(PreferenceManager.getInstance().get().isHideSMSEditorContainer());
		page.findViewById(id("smsEditorContainerArrowUp")).performClick();
		assertEquals(View.VISIBLE, page.findViewById(id("smsEditorContainer")).getVisibility());

		// The picker asks the other phone for its contacts, finds one by number and sets it as the recipient
		page.findViewById(id("searchContact")).performClick();
		ContactSelectActivity picker = Host.start(ContactSelectActivity.class, shadowOf(app).getNextStartedActivity());
		peer.awaitRecv("contactRequestAll");
		peer.type("contactAll \"id=7|displayName=Anna|phone=+15550101:2\" \"id=8|displayName=Bruno|phone=+15550102:2|phone=+15550112:3\"");
		RecyclerView contacts = picker.findViewById(id("contactsRecycler"));
		Host.waitFor(() -> texts(contacts).contains("Bruno|+15550102|+15550112|"));
		// the filter typed and the keyboard's Done pressed (no key event): Anna's contact only
		TextView filterText = picker.findViewById(id("contactFilterText"));
		filterText.setText("Anna");
		filterText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.waitFor(() -> !texts(contacts).contains("Bruno|"));
		assertTrue(texts(contacts).contains("Anna|+15550101|"));
		((TextView) picker.findViewById(id("contactFilterText"))).setText("0112");
		picker.findViewById(id("contactFilterSearch")).performClick();
		Host.waitFor(() -> !texts(contacts).contains("Anna|"));
		find(contacts, "+15550112").performClick();
		Host.idle(300);
		assertTrue(picker.isFinishing());
		assertEquals("+15550112", number.getText().toString());
	}

	/** The view inside that shows text. */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void menu(DeviceActivity page, String item) {
		page.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose(item);
	}

	/** The user taps the device's name on the trusted devices list, then the SMS tab. */
	private DeviceActivity openSMSTab(MainActivity main) {
		while (shadowOf(app).getNextStartedActivity() != null) ;
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedName")).performClick();
		DeviceActivity page = Host.start(DeviceActivity.class, shadowOf(app).getNextStartedActivity());
		Host.waitFor(() -> page.findViewById(id("smsRecycler")) != null);
		((TabLayout) page.findViewById(id("tabs"))).getTabAt(1).select();
		Host.idle(300);
		return page;
	}
}
