package net.telrovex.network;

import static net.telrovex.Host.id;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import net.telrovex.Host;
import net.telrovex.activity.HotspotWarnActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.setting.SettingManager;

/**
 * The Wi-Fi hotspot from Settings and from its widget, its helper screen and its parameters. This host
 * starts no real hotspot: it reports each local-only hotspot the app asks for as started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HotspotTest.Launcher.class, HotspotTest.Wifi.class})
public class HotspotTest {

	/** The home screen applies a provider's update to each of its widgets (Robolectric's manager drops it). */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** The host's Wi-Fi service starts the local-only hotspot asked for, with a name and passphrase of its own. */
	@Implements(WifiManager.class)
	public static class Wifi extends ShadowWifiManager {
		@Implementation
		protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
			WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
			SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("HostHotspot")
					.setPassphrase("host passphrase", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
			handler.post(() -> callback.onStarted(wifi.new LocalOnlyHotspotReservation(config)));
		}
	}

	private static boolean started;

	@Before
	public void app() throws Exception {
		if (!started) {
			Host.startMain();
			started = true;
		}
	}

	@Test
	public void theSwitchAsksForALocalHotspotOnceLocationIsAllowed() throws Exception {
		SettingActivity settings = Host.settings(Host.startMain());
		SwitchCompat hotspot = settings.findViewById(id("wifiHotspotSwitch"));
		hotspot.performClick();
		assertFalse(hotspot.isChecked());
		assertEquals(HotspotWarnActivity.class.getName(), nextScreen().getComponent().getClassName());

		allowLocation();
		for (int time = 0; time < 2; time++) {  // once stopped, the switch starts it again
			hotspot.performClick();
			Host.idle(500);
			assertTrue(hotspot.isChecked() && WifiHotspot.isEnabled(settings));
			assertTrue(shadowOf(settings.getSystemService(NotificationManager.class)).getAllNotifications().stream()
					.anyMatch(shown -> shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("HostHotspot")));
			assertEquals(null, nextScreen());  // no helper screen this time
			hotspot.performClick();
			Host.idle(500);
			assertFalse(hotspot.isChecked() || WifiHotspot.isEnabled(settings));
		}
	}

	@Test
	public void theWidgetShowsTheHotspotStateAndTogglesIt() throws Exception {
		SettingActivity settings = Host.settings(Host.startMain());
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widget = shadowOf(widgets).createWidget(HotspotWidget.class, layout("hotspot_widget"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setClass(RuntimeEnvironment.getApplication(), HotspotWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		Host.idle(300);
		ImageView button = shadowOf(widgets).getViewFor(widget).findViewById(id("onOffButton"));
		assertEquals(drawable("hotspot_off"), shadowOf(button.getDrawable()).getCreatedFromResId());

		assertTrue(button.performClick());
		Host.idle(500);
		assertEquals(HotspotWarnActivity.class.getName(), nextScreen().getComponent().getClassName());

		allowLocation();
		button.performClick();
		Host.idle(500);
		SwitchCompat hotspot = settings.findViewById(id("wifiHotspotSwitch"));
		assertTrue(hotspot.isChecked());
		button = shadowOf(widgets).getViewFor(widget).findViewById(id("onOffButton"));
		assertEquals(drawable("hotspot_on"), shadowOf(button.getDrawable()).getCreatedFromResId());

		hotspot.performClick();  // the switch still stops it
		Host.idle(500);
		assertFalse(WifiHotspot.isEnabled(settings));
		button = shadowOf(widgets).getViewFor(widget).findViewById(id("onOffButton"));
		assertEquals(drawable("hotspot_off"), shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theHelperScreenOpensTheAndroidSettingsOrStartsTheHotspotWhenLocationIsAllowed() throws Exception {
		Intent helper = new Intent(RuntimeEnvironment.getApplication(), HotspotWarnActivity.class);
		HotspotWarnActivity warn = Host.start(HotspotWarnActivity.class, helper);
		warn.findViewById(id("ok")).performClick();
		assertTrue(warn.isFinishing());
		assertEquals("com.android.settings.TetherSettings", nextScreen().getComponent().getClassName());

		warn = Host.start(HotspotWarnActivity.class, helper);
		warn.findViewById(id("cancel")).performClick();
		assertTrue(warn.isFinishing());

		warn = Host.start(HotspotWarnActivity.class, helper);
		Host.idle(2500);
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(warn).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(warn.isFinishing());
		allowLocation();
		warn.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(warn.isFinishing());
	}

	@Test
	public void theParametersAreKeptAndTheAndroidSettingsChoiceIsFollowed() throws Exception {
		SettingActivity settings = Host.settings(Host.startMain());
		assertEquals(View.GONE, settings.findViewById(id("wifiHotspotDataContainer")).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(id("wifiHotspotOpenAndroidSettingsContainer")).getVisibility());
		EditText name = settings.findViewById(id("wifiHotspotName"));
		name.setText(" ");
		assertEquals(string("settings_hotspot_name_invalid"), ShadowToast.getTextOfLatestToast());
		name.setText("Cabin hotspot");
		EditText passphrase = settings.findViewById(id("wifiHotspotPassphrase"));
		passphrase.setText("short");
		assertEquals(string("settings_hotspot_passphrase_invalid"), ShadowToast.getTextOfLatestToast());
		passphrase.setText("long enough secret");
		settings.findViewById(id("wifiHotspotOpenSwitch")).performClick();
		settings.findViewById(id("wifiHotspotHiddenSwitch")).performClick();
		assertEquals("Cabin hotspot", SettingManager.getInstance().get().getHotspotName());
		assertEquals("long enough secret", SettingManager.getInstance().get().getHotspotPassphrase());
		assertEquals(SettingManager.getInstance().get().isOpen() ? View.GONE : View.VISIBLE, settings.findViewById(id("wifiHotspotPassphraseRow")).getVisibility());
		assertTrue(SettingManager.getInstance().get().isHiddenHotspot());

		SwitchCompat androidSettings = settings.findViewById(id("wifiHotspotOpenAndroidSettings"));
		androidSettings.performClick();
		assertTrue(SettingManager.getInstance().get().isOpenAndroidHotspotSettings());
		settings.findViewById(id("wifiHotspotSwitch")).performClick();
		Host.idle(500);
		assertEquals("com.android.settings.TetherSettings", nextScreen().getComponent().getClassName());
		assertEquals(string("hotspot_use_android_settings"), ShadowToast.getTextOfLatestToast());
		androidSettings.performClick();
	}

	/** The user allows the app the location. */
	private static void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** The next screen the app started from a context of its own, null if none (the system's permission requests left out). */
	private static Intent nextScreen() {
		Host.idle(300);
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}

	private static int layout(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "layout", "net.telrovex");
	}

	private static int drawable(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "net.telrovex");
	}
}
