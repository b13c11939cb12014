package net.telrovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.various.MyResources;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.autostart.Startup;

/**
 * Does the host's part for the start and the tests: the phone is on Wi-Fi with the address of this
 * network namespace, activities are started the way the system starts them, the main looper runs.
 */
public final class Host {

	private Host() {}

	/**
	 * The phone's state: its battery (the sticky broadcast every phone has) and Wi-Fi connected, with
	 * the first non-loopback IPv4 address of this machine (127.0.0.1 if none).
	 */
	public static void phone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(connectivity).setActiveNetworkInfo(info);
		byte[] address = InetAddress.getLoopbackAddress().getAddress();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress inet : Collections.list(nif.getInetAddresses())) {
				if (inet instanceof Inet4Address && !inet.isLoopbackAddress()) {
					address = inet.getAddress();
				}
			}
		}
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = (address[0] & 0xff) | (address[1] & 0xff) << 8 | (address[2] & 0xff) << 16 | (address[3] & 0xff) << 24;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** Wi-Fi goes off (or on again): the phone's connectivity changes and the system broadcasts it. */
	public static void wifi(boolean connected) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? info : null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the main looper (and real time) until condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
	}

	/** Runs the main looper for about millis of real time, its clock going along. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Draws the frames of a sliding view (a drawer opening or closing): Robolectric draws none. */
	public static void slide(View view) {
		for (int i = 0; i < 100; i++) {
			view.computeScroll();
			idle(10);
		}
	}

	/** Draws the frames of a view for about millis, its animations (a pull-to-refresh spinner) going along: Robolectric draws none. */
	public static void draw(View view, long millis) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
		long end = System.currentTimeMillis() + millis;
		do {
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			view.draw(canvas);
			idle(16);
		} while (System.currentTimeMillis() < end);
	}

	/** Starts an activity with the intent the program builds, and runs its start-up. */
	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle(300);
		return activity;
	}

	/** The launcher's start: Wi-Fi on, MainActivity created, the app core started. */
	public static MainActivity startMain() throws Exception {
		phone();
		MainActivity activity = start(MainActivity.class, null);
		waitFor(() -> Startup.getInstance().isInit() && ActivityBroker.getInstance().getActivityModel() != null);
		idle(300);
		return activity;
	}

	/** The screen the activity started last of that class (the main screen also asks for permissions). */
	public static Intent started(Activity activity, Class<?> screen) {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) return intent;
		}
		throw new AssertionError("no " + screen.getSimpleName() + " started");
	}

	/** The drawer's settings row opens the Settings screen. */
	public static SettingActivity settings(Activity main) {
		waitFor(() -> main.findViewById(id("settingsContainer")).hasOnClickListeners());
		main.findViewById(id("action_main_drawer")).performClick();
		main.findViewById(id("settingsContainer")).performClick();
		return start(SettingActivity.class, started(main, SettingActivity.class));
	}

	/** The text of the last alert dialog, "" if none. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	/** Taps yes or no in the last alert dialog. */
	public static void answer(boolean yes) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
	}

	public static int id(String name) {
		return MyResources.getId(name, RuntimeEnvironment.getApplication());
	}

	public static String string(String name) {
		return MyResources.getString(name, RuntimeEnvironment.getApplication());
	}
}
