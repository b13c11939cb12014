package net.telrovex.sms;

import static net.telrovex.Host.id;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

/**
 * The other phone's SMS on its device page, refreshed, with an MMS picture shown; an
 * SMS sent through it; SMS deleted on it (the selected ones and only those, then all) and copied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp") // a tall screen: the whole SMS list in view
public class SMSViewTest {

	/** The other phone's answer to smsRequestAll: two SMS with Anna and an MMS. */
	private static final String LIST = "sms \"id=1|address=+15550101|address4Group=+15550101|contactName=Anna|body=Dinner at eight?|date=01/03/2024 10:00:00|type=1\""
			+ " \"id=2|address=+15550101|address4Group=+15550101|contactName=Anna|body=Fine|date=01/03/2024 10:05:00|type=2\""
			+ " \"id=mms3|address=+15550103|address4Group=+15550103|body=Look|date=01/03/2024 10:10:00|type=1|isMMS=1|attachmentPartId=5|attachmentType=image/png\"";

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void theOtherPhonesSMSAreShownSentThroughItDeletedAndCopied() throws Exception {
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		Device device = peer.trust(main);
		DeviceManager.getInstance().setReceivePhoneAndSMS(peer.id, true);
		peer.type("phoneEnabled");
		Host.waitFor(device::isEnabledToReceivePhoneAndSMS);

		// The SMS tab asks for the list and shows the answer; the menu asks again; an MMS picture is shown
		DeviceActivity page = openSMSTab(main);
		RecyclerView list = page.findViewById(id("smsRecycler"));
		peer.awaitRecv("smsRequestAll");
		peer.type(LIST);
		Host.waitFor(() -> texts(list).contains("Dinner at eight?|Anna|") && texts(list).contains("Look|+15550103|"));
		page.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionRefreshSMS");
		peer.awaitRecv("smsRequestAll");
		peer.type(LIST + " \"id=4|address=+15550102|address4Group=+15550102|body=Hi there|date=01/03/2024 10:20:00|type=1\"");
		Host.waitFor(() -> texts(list).contains("Hi there|+15550102|"));
		while (shadowOf(app).getNextStartedActivity() != null) ;
		peer.type("smsAttachment mms3 5 picture bytes");
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent shown = shadowOf(app).getNextStartedActivity();
		if (Intent.ACTION_CHOOSER.equals(shown.getAction())) shown = shown.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		try (InputStream in = app.getContentResolver().openInputStream(shown.getData())) {
			assertEquals("picture bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// An SMS sent through the other phone: listed at once, without an id until the other phone lists it
		((TextView) page.findViewById(id("smsPhoneNumber"))).setText("+15550104");
		((TextView) page.findViewById(id("smsText"))).setText("Running late");
		page.findViewById(id("smsSend")).performClick();
		assertTrue(peer.awaitRecv("smsSend").contains("<address>+15550104</address><body>Running late</body>"));
		Host.waitFor(() -> texts(list).contains("Running late|+15550104|"));

		// Meanwhile the selected SMS deleted there and here, and only those; one copied
		row(list, "Dinner at eight?").performLongClick();
		row(list, "Look").performLongClick();
		page.findViewById(id("deleteSMSButton")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(peer.awaitRecv("smsDelete").contains("<idList>1,mms3</idList>"));
		Host.waitFor(() -> !texts(list).contains("Dinner at eight?") && !texts(list).contains("Look|"));
		assertTrue(texts(list).contains("Fine|") && texts(list).contains("Hi there|") && texts(list).contains("Running late|"));
		row(list, "Fine").performLongClick();
		page.findViewById(id("copySMSButton")).performClick();
		assertEquals("Fine", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

		// The other phone answers with its list; then all deleted
		peer.type("sms \"id=2|address=+15550101|address4Group=+15550101|contactName=Anna|body=Fine|date=01/03/2024 10:05:00|type=2\""
				+ " \"id=4|address=+15550102|address4Group=+15550102|body=Hi there|date=01/03/2024 10:20:00|type=1\""
				+ " \"id=5|address=+15550104|address4Group=+15550104|body=Running late|date=01/03/2024 10:30:00|type=2\"");
		Host.idle(1000);
		page.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionDeleteAllSMS");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(peer.awaitRecv("smsDelete").contains("<idList>2,4,5</idList>"));
		Host.waitFor(() -> list.getAdapter().getItemCount() == 0);
	}

	/** The row of the SMS list that shows text. */
	private static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		}
		throw new AssertionError("no SMS " + text + " in " + texts(list));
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
