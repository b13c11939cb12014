package net.telrovex.phone;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;
import providers.ContactsProvider;
import providers.TelephonyProvider;

/**
 * Pro edition: a trusted device is refused the phone until the user lets it use it on the
 * device's settings; then it mutes, answers, controls and hangs up the ringing call and dials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class, shadows = PhoneLendTest.Telecom.class)
public class PhoneLendTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	/** The host's telecom service: answering the ringing call puts the phone in the call, ending it ends the call. */
	@Implements(TelecomManager.class)
	public static class Telecom extends ShadowTelecomManager {
		@Implementation
		@Override
		protected void acceptRingingCall() {
			silenceRinger();
			setIsInCall(true);
		}

		@Implementation
		@Override
		public boolean endCall() {
			setIsInCall(false);
			return true;
		}
	}

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void onceLetThePeerControlsMyCallsAndDials() throws Exception {
		TelephonyProvider.register();
		ContactsProvider.register();
		TelecomManager telecom = app.getSystemService(TelecomManager.class);
		AudioManager audio = app.getSystemService(AudioManager.class);
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		ring(telecom);

		// not yet sent phone and SMS: refused
		for (String request : new String[] {"phoneAnswer", "phoneRingMute", "phoneCall +15550100", "smsRequestAll", "contactRequestAll"}) {
			peer.type(request);
			peer.await("SENT <" + request.split(" ")[0] + ">");
		}
		Host.idle(1500);
		assertTrue(telecom.isRinging());
		assertFalse(telecom.isInCall());
		assertFalse(peer.has("RECV <sms>") || peer.has("RECV <contactAll>"));
		assertFalse(calls());

		// The user lets it, on the device's settings
		DeviceActivity page = openDevicePage(main);
		TabLayout tabs = page.findViewById(id("tabs"));
		tabs.getTabAt(tabs.getTabCount() - 1).select();
		Host.idle(300);
		assertEquals(View.VISIBLE, page.findViewById(id("deviceAuthorizedSendPhoneAndSMSContainer")).getVisibility());
		page.findViewById(id("deviceAuthorizedSendPhoneAndSMS")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		peer.awaitRecv("phoneEnabled");
		assertTrue(DeviceManager.getInstance().getAuthorizedDeviceById(peer.id).isSendPhoneAndSMS());

		// The ringing call muted, answered, the microphone and the volume, hung up; another answered hands-free
		peer.type("phoneRingMute");
		Host.waitFor(() -> !telecom.isRinging());
		peer.type("phoneAnswer");
		Host.waitFor(telecom::isInCall);
		peer.type("phoneMicOff");
		Host.waitFor(audio::isMicrophoneMute);
		peer.type("phoneMicOn");
		Host.waitFor(() -> !audio.isMicrophoneMute());
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0); // the in-call volume the phone has
		peer.type("phoneVolumeDown");
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 3);
		peer.type("phoneVolumeUp");
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 4);
		peer.type("phoneHangUp");
		Host.waitFor(() -> !telecom.isInCall());
		ring(telecom);
		peer.type("phoneAnswerHandsFree");
		Host.waitFor(() -> telecom.isInCall() && audio.isSpeakerphoneOn());

		// The peer dials a number
		peer.type("phoneCall +15550100");
		Host.waitFor(this::calls);
	}

	/** Someone calls this phone. */
	private void ring(TelecomManager telecom) {
		telecom.addNewIncomingCall(new PhoneAccountHandle(new ComponentName(app, "sim"), "1"), new Bundle());
		assertTrue(telecom.isRinging());
	}

	/** Whether the phone started calling +15550100 since last asked. */
	private boolean calls() {
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_CALL.equals(started.getAction()) && "tel:+15550100".equals(started.getDataString())) return true;
		}
		return false;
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
