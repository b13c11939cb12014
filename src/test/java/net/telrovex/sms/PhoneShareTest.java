package net.telrovex.sms;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

/**
 * Essential edition: a picture the other device sends with a phone number goes on as an
 * MMS; this edition lends no phone (the switch hidden, a stored flag cleared); the user asks to
 * receive the other phone's calls and SMS, which it announces on and off, as it does remote control.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneShareTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePhonesShareTheirPhoneAndSMSAsEachLets() throws Exception {
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		Device device = peer.trust(main);

		// A picture sent with a phone number, accepted by the user, goes on as an MMS to that number
		AlertDialog trusted = ShadowAlertDialog.getLatestAlertDialog();
		File picture = new File("target/mms-picture.png");
		Files.write(picture.toPath(), "a picture for an MMS".getBytes(StandardCharsets.UTF_8));
		peer.type("file " + picture.getAbsolutePath() + " +15550105");
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != trusted);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		Host.waitFor(() -> smsManager.getLastSentMultimediaMessageParams() != null);
		Uri pdu = smsManager.getLastSentMultimediaMessageParams().getContentUri();
		try (InputStream in = app.getContentResolver().openInputStream(pdu)) {
			String mms = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(mms, mms.contains("+15550105/TYPE=PLMN") && mms.endsWith("a picture for an MMS"));
		}

		// in this edition: no switch to lend the phone, and a stored "send phone and SMS" (an earlier
		// Pro installation's) is cleared and told when the device comes online
		DeviceActivity page = openDevicePage(main);
		assertEquals(View.GONE, page.findViewById(id("deviceAuthorizedSendPhoneAndSMSContainer")).getVisibility());
		device.setSendPhoneAndSMS(true);
		peer.type("statusRequest");
		peer.awaitRecv("phoneDisabled");
		assertFalse(device.isSendPhoneAndSMS());

		// The user asks to receive its phone and SMS; no SMS tab while the other phone shares none
		page.findViewById(id("deviceAuthorizedReceivePhoneAndSMS")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(300);
		assertTrue(device.isReceivePhoneAndSMS());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(peer.name));
		assertEquals(List.of(Host.string("device_activity_tab_messages"), Host.string("device_activity_tab_settings")), tabs(openDevicePage(main)));

		// It announces phone and SMS and remote control: then its SMS and contacts are asked for when it
		// comes online, and its page has the SMS and Info tabs; then it announces them off
		peer.type("phoneEnabled");
		peer.type("remoteControlEnabled");
		Host.waitFor(() -> device.isEnabledToReceivePhoneAndSMS() && device.isEnabledToReceiveRemoteControl());
		peer.type("statusRequest");
		Host.waitFor(() -> peer.has("RECV <smsRequestAll>") && peer.has("RECV <contactRequestAll>"));
		assertEquals(List.of(Host.string("device_activity_tab_messages"), Host.string("device_activity_tab_sms"), Host.string("device_activity_tab_info"),
				Host.string("device_activity_tab_settings")), tabs(openDevicePage(main)));
		peer.type("phoneDisabled");
		peer.type("remoteControlDisabled");
		Host.waitFor(() -> !device.isEnabledToReceivePhoneAndSMS() && !device.isEnabledToReceiveRemoteControl());
		assertEquals(2, tabs(openDevicePage(main)).size());
	}

	private static List<String> tabs(DeviceActivity page) {
		TabLayout tabs = page.findViewById(id("tabs"));
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
		return titles;
	}

	/** The user taps the device's name on the trusted devices list. */
	private DeviceActivity openDevicePage(MainActivity main) {
		while (shadowOf(app).getNextStartedActivity() != null) ;
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedName")).performClick();
		DeviceActivity page = Host.start(DeviceActivity.class, shadowOf(app).getNextStartedActivity());
		Host.waitFor(() -> page.findViewById(id("deviceAuthorizedSendPhoneAndSMS")) != null);
		return page;
	}
}
