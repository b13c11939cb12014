package net.telrovex.status;

import static net.telrovex.Host.answer;
import static net.telrovex.Host.dialogMessage;
import static net.telrovex.Host.id;
import static net.telrovex.Host.startMain;
import static net.telrovex.Host.started;
import static net.telrovex.PeerProcess.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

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
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

/**
 * A device's status sent and received, "grant all", and the remote control, in the Pro edition, with a Windows Pro peer. One run of
 * the app for the class: the peer is trusted once, each test opens its own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class ProDeviceTest {

	private static PeerProcess peer;
	/** The context the app's managers were started with. */
	private static Application app;
	private static Intent pageOnTrust;

	@Before
	public void appWithTrustedPeer() throws Exception {
		if (peer == null) {
			// the status is read and sent every 2 s here instead of every 2 minutes
			StatusManager.getInstance().setRetrieveFrequency(2000);
			peer = new PeerProcess();
			app = RuntimeEnvironment.getApplication();
			// like most phones, no temperature sensor: registering for one fails, the battery tells the temperature
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
			MainActivity main = Host.startMain();
			peer.await("ONLINE");
			peer.trust(main);
			pageOnTrust = started(main, DeviceActivity.class);
		}
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		peer.stop();
	}

	@Test
	public void sendStatusSendsMyStatusAtOnceAndThenPeriodically() throws Exception {
		DeviceManager.getInstance().setSendStatus(peer.id, false);
		DeviceActivity page = peer.page(startMain());
		peer.skip();
		page.findViewById(id("deviceAuthorizedSendStatus")).performClick();
		answer(true);
		assertTrue(DeviceManager.getInstance().getAuthorizedDeviceById(peer.id).isSendStatus());
		String status = peer.awaitRecv("status");
		assertTrue(status, status.contains("<batteryCharging>false</batteryCharging><batteryLevel>80</batteryLevel>"));
		assertTrue(status, status.contains("<temperature>31</temperature>") && status.contains("<disksName>INT"));

		battery(app, 55, BatteryManager.BATTERY_STATUS_CHARGING);
		peer.skip();
		long start = System.currentTimeMillis();
		while (!(status = peer.awaitRecv("status")).contains("<batteryLevel>55</batteryLevel>")) {
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
		assertTrue(status.contains("<batteryCharging>true</batteryCharging>"));

		// the battery warms to 31.5 °C: a later status tells it, and the peer rebuilds 31 + 0.5
		battery(app, 55, BatteryManager.BATTERY_STATUS_CHARGING, 315);
		peer.skip();
		start = System.currentTimeMillis();
		while (!(status = peer.awaitRecv("status")).contains("<temperatureDecimal>5</temperatureDecimal>")) {
			assertTrue("the temperature stays the first one: " + status, System.currentTimeMillis() - start < 10000);
		}
		assertTrue(status, status.contains("<temperature>31</temperature><temperatureDecimal>5</temperatureDecimal>"));
		battery(app, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	@Test
	public void grantAllOnTrustingEnablesAlsoTheProFeatures() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_SMS,
				Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.ANSWER_PHONE_CALLS,
				Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.PROCESS_OUTGOING_CALLS);
		DeviceActivity page = open(pageOnTrust);
		Host.waitFor(() -> dialogMessage().startsWith("Enable all the features for this device?"));
		peer.skip();
		answer(true);
		Device device = DeviceManager.getInstance().getAuthorizedDeviceById(peer.id);
		assertTrue(device.isReceiveNotifications() && device.isAutoFileIn() && device.isReceivePhoneAndSMS());
		assertTrue(device.isSendPhoneAndSMS() && device.isSendStatus() && device.isRemoteControl());
		peer.awaitRecv("remoteControlEnabled");
		peer.awaitRecv("status");
		Host.idle(3000);
		assertTrue(device.isSendPhoneAndSMS());
		assertEquals(View.VISIBLE, page.findViewById(id("deviceAuthorizedSendPhoneAndSMSContainer")).getVisibility());
	}

	@Test
	public void aStatusRequestIsAnsweredWithMyStatusAndWhatIAllowIt() throws Exception {
		DeviceManager.getInstance().setSendPhoneAndSMS(peer.id, false);
		DeviceManager.getInstance().setRemoteControl(peer.id, true);
		DeviceManager.getInstance().setSendStatus(peer.id, true);
		Host.idle(1000);
		peer.skip();
		peer.type("statusRequest");
		Host.waitFor(() -> peer.has("RECV <phoneDisabled>") && peer.has("RECV <remoteControlEnabled>") && peer.has("RECV <status>"));
	}

	@Test
	public void aDeviceStatusIsShownOnItsCardAndPage() throws Exception {
		MainActivity main = startMain();
		peer.type("status batteryCharging=false batteryLevel=57 batteryLevelDecimal=5 temperature=41 disksName=C,D disksFill=60,30 disksFreeSize=4000000,9000000 disksTotalSize=10000000,12000000");
		View card = peer.card(main, "devicesAuthorizedRecycler");
		Host.waitFor(() -> texts(card).contains("58%"));
		assertTrue(texts(card), texts(card).contains("41°C"));

		DeviceActivity page = peer.page(main);
		TabLayout tabs = page.findViewById(id("tabs"));
		assertEquals(3, tabs.getTabCount());
		assertEquals("58%|", texts(page.findViewById(id("batteryLevel"))));
		assertEquals("C|", texts(page.findViewById(id("disk1Name"))));
		assertEquals("40%|", texts(page.findViewById(id("disk1FreeSpaceLevel"))));
		assertEquals("70%|", texts(page.findViewById(id("disk2FreeSpaceLevel"))));
		assertEquals("41°C|", texts(page.findViewById(id("temperature"))));
	}

	@Test
	public void theBatteryAlertNotifiesOncePerCrossingOfItsThreshold() throws Exception {
		DeviceManager.getInstance().setBatteryLevelAlert(peer.id, true);
		DeviceManager.getInstance().setBatteryLevelAlertLess(peer.id, 20);
		DeviceManager.getInstance().setBatteryLevelAlertMore(peer.id, 90);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String level : new String[] {"25", "18", "17", "30", "15", "50"}) battery(level, false);
		for (String level : new String[] {"85", "92", "95"}) battery(level, true);

		List<String> alerts = shadowOf(notifications).getAllNotifications().stream()
				.map(n -> n.extras.getString(Notification.EXTRA_TEXT)).filter(t -> t != null && t.startsWith("Battery level")).collect(Collectors.toList());
		assertEquals(List.of("Battery level: 18%", "Battery level: 15%", "Battery level: 92%"), alerts);
	}

	@Test
	public void remoteInputSendsTouchpadTextKeysAndTheKeypad() throws Exception {
		MainActivity main = startMain();
		peer.card(main, "devicesAuthorizedRecycler").findViewById(id("deviceAuthorizedRC")).performClick();
		RemoteControlActivity remote = Host.start(RemoteControlActivity.class, started(main, RemoteControlActivity.class));
		peer.await("INPUT OPEN");
		remote.findViewById(id("touchPad")).performClick();
		((EditText) remote.findViewById(id("rcInputText"))).setText("hello");
		remote.findViewById(id("textSend")).performClick();
		assertEquals("INPUT s=0 c=0 x=0 y=0 t=hello", peer.await("INPUT s="));

		View pad = remote.findViewById(id("mousePad"));
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20, 30, 0));
		Thread.sleep(60);
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_MOVE, 30, 40, 0));
		assertEquals("INPUT s=1 c=0 x=13 y=13 t=-1", peer.await("INPUT s="));

		remote.findViewById(id("remoteControls")).performClick();
		remote.findViewById(id("volumeUp")).performClick();
		assertEquals("INPUT s=1 c=0 x=0 y=0 t=-25", peer.await("INPUT s="));
	}

	/** This phone's battery changes: the system's sticky broadcast. */
	private static void battery(Context context, int level, int state) {
		battery(context, level, state, 310);
	}

	/** The same, the battery at tenths of a degree. */
	private static void battery(Context context, int level, int state, int temperature) {
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_STATUS, state));
	}

	/** The peer's battery, as its status tells. */
	private static void battery(String level, boolean charging) throws Exception {
		peer.type("status batteryCharging=" + charging + " batteryLevel=" + level);
		peer.await("SENT <status>");
		Host.waitFor(() -> Math.round(DeviceManager.getInstance().getAuthorizedDeviceById(peer.id).getBatteryLevel()) == Integer.parseInt(level));
	}

	private static DeviceActivity open(Intent intent) {
		DeviceActivity page = Host.start(DeviceActivity.class, intent);
		Host.waitFor(() -> page.findViewById(id("deviceAuthorizedSendStatus")) != null);
		Host.idle(200);
		return page;
	}
}
