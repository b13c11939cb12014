package net.telrovex.device;

import static net.telrovex.Host.answer;
import static net.telrovex.Host.id;
import static net.telrovex.Host.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.utils.AdminReceiver;

/**
 * Remote control both ways in the Pro edition, with a Windows peer without remote input. One run
 * of the app for the class: the peer is trusted once, each test opens its own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class RemoteControlTest {

	private static PeerProcess peer;
	/** The context the app's managers were started with: the phone's services. */
	private static Application app;

	@Before
	public void appWithTrustedPeer() throws Exception {
		if (peer == null) {
			peer = new PeerProcess("--type", "5");
			app = RuntimeEnvironment.getApplication();
			MainActivity main = Host.startMain();
			peer.await("ONLINE");
			peer.trust(main);
		}
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void acceptRemoteControlIsStoredAndToldToThePeer() throws Exception {
		DeviceManager.getInstance().setRemoteControl(peer.id, false);
		DeviceActivity page = peer.page(startMain());
		peer.skip();
		page.findViewById(id("deviceAuthorizedRemoteControl")).performClick();
		answer(true);
		assertTrue(stored().isRemoteControl());
		peer.awaitRecv("remoteControlEnabled");

		page.findViewById(id("deviceAuthorizedRemoteControl")).performClick();
		answer(true);
		assertFalse(stored().isRemoteControl());
		peer.awaitRecv("remoteControlDisabled");
	}

	@Test
	public void thePeerControlsThisPhonesVolumeMediaAndLock() throws Exception {
		DeviceManager.getInstance().setRemoteControl(peer.id, true);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		control(5);
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
		control(6);
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
		control(7);
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
		control(7);
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);

		// the user made the app a device administrator
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		control(11);
		Host.waitFor(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))::isKeyguardLocked);

		for (int type = 8; type <= 10; type++) {
			control(type);
			int keys = type - 7;
			Host.waitFor(() -> mediaKeys().size() == keys);
		}
		assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys());
	}

	@Test
	public void withoutAcceptRemoteControlItsRequestsDoNothing() throws Exception {
		DeviceManager.getInstance().setRemoteControl(peer.id, false);
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		for (int type : new int[] {5, 7, 8, 11}) control(type);
		Host.idle(1000);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertTrue(mediaKeys().isEmpty());
	}

	@Test
	public void theInfoTabControlsThePeer() throws Exception {
		peer.type("remoteControlEnabled");
		Host.waitFor(() -> stored().isEnabledToReceiveRemoteControl());
		DeviceActivity page = peer.page(startMain());
		TabLayout tabs = page.findViewById(id("tabs"));
		assertEquals(3, tabs.getTabCount());
		for (String action : new String[] {"actionVolumeUp", "actionPlay", "actionSkipNext", "actionShutdown", "actionSleep", "actionHibernate", "actionRestart", "actionLock"}) {
			assertEquals(action, View.VISIBLE, page.findViewById(id(action)).getVisibility());
		}
		peer.skip();
		page.findViewById(id("actionVolumeUp")).performClick();
		assertTrue(peer.awaitRecv("remoteControl").contains("<remoteControlType>5</remoteControlType>"));
		page.findViewById(id("actionShutdown")).performClick();
		page.findViewById(id("actionShutdown")).performLongClick();
		assertTrue(peer.awaitRecv("remoteControl").contains("<remoteControlType>1</remoteControlType>"));
	}

	/** The peer sends a remote-control request of that type. */
	private static void control(int type) throws Exception {
		peer.type("remoteControl " + type);
		peer.await("SENT <remoteControl>");
	}

	/** The media keys the app broadcast to the phone's media players (read again when the app's thread adds one meanwhile). */
	private static List<Integer> mediaKeys() {
		while (true) {
			try {
				return shadowOf(app).getBroadcastIntents().stream().filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()))
						.map(i -> ((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode()).collect(Collectors.toList());
			} catch (ConcurrentModificationException e) {
				Host.idle(20);
			}
		}
	}

	private static Device stored() {
		return DeviceManager.getInstance().getAuthorizedDeviceById(peer.id);
	}
}
