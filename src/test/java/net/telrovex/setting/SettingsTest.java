package net.telrovex.setting;

import static net.telrovex.Host.id;
import static net.telrovex.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import net.fenletix.various.MyResources;
import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.autostart.Startup;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.digest.PokeDigester;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

/** The Settings screen, what it stores and what the app does with it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before
	public void freshApp() throws Exception {
		restart();
	}

	@Test
	public void deviceNameGoesIntoTheDrawerAndTheNextPing() throws Exception {
		SettingActivity settings = openSettings();
		((EditText) settings.findViewById(id("deviceNameText"))).setText("Kitchen tablet");
		restart();

		assertEquals("Kitchen tablet", MyDeviceManager.getInstance().get().getName());
		assertEquals("Kitchen tablet", ((TextView) main.findViewById(id("myDeviceName"))).getText().toString());
		assertTrue(ping().contains("<deviceName>Kitchen+tablet</deviceName>"));
	}

	@Test
	public void visibilityChoosesTheFullOrTheStealthPing() throws Exception {
		SettingActivity settings = openSettings();
		assertTrue(ping().startsWith("<ping>"));
		settings.findViewById(id("visibleFromUnauthorized")).performClick();
		restart();
		assertFalse(setting().isVisibleFromUnauthorized());
		assertTrue(ping().startsWith("<pingStealth>"));

		settings.findViewById(id("visibleFromUnauthorized")).performClick();
		assertTrue(ping().startsWith("<ping>"));
		settings.findViewById(id("visibleFromAuthorized")).performClick();
		assertTrue(ping().startsWith("<pingStealth>"));
	}

	@Test
	public void refreshSoundFollowsItsSwitch() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(id("soundNotifications")).performClick();
		settings.findViewById(id("soundPokes")).performClick();
		settings.findViewById(id("soundMessages")).performClick();
		restart();
		assertFalse(setting().isSoundNotifications() || setting().isSoundPokes() || setting().isSoundMessages());

		refreshFromMenu();
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		settings.findViewById(id("soundNotifications")).performClick();
		refreshFromMenu();
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void pokesAndMessagesFromOtherDevicesFollowTheirSwitches() throws Exception {
		SettingActivity settings = openSettings();
		poke("poke-1");
		assertNull(MessageManager.getInstance().get("poke-1"));
		settings.findViewById(id("pokesUnauthorized")).performClick();
		settings.findViewById(id("messagesFromAllSwitch")).performClick();
		restart();
		assertTrue(setting().isPokesUnauthorized());
		assertFalse(setting().isMessagesFromAll());

		poke("poke-2");
		assertEquals(Constants.MessageTypes.Poke.get(), MessageManager.getInstance().get("poke-2").getType());
		MyMessage text = new MyMessage();
		text.setId("text-1");
		text.setDeviceId("stranger-device");
		text.setText("hello");
		text.setType(Constants.MessageTypes.Other.get());
		MessageManager.getInstance().add(text, InetAddress.getByName("192.168.77.2"));
		assertNull(MessageManager.getInstance().get("text-1"));
	}

	@Test
	public void receivedPhotosGoToTheChosenFolder() throws Exception {
		File holiday = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TelroVex/Holiday");
		assertTrue(holiday.mkdirs());
		SettingActivity settings = openSettings();
		View byType = settings.findViewById(id("saveFilesByTypeContainer"));
		assertEquals(View.GONE, byType.getVisibility());
		settings.findViewById(id("saveFilesByType")).performClick();
		assertEquals(View.VISIBLE, byType.getVisibility());

		settings.findViewById(id("defaultFolderPhoto")).performClick();
		pick("[f] Holiday");
		pickFolder();
		Host.waitFor(() -> holiday.getAbsolutePath().equals(((TextView) settings.findViewById(id("defaultFolderPhotoPath"))).getText().toString()));
		settings.findViewById(id("filesFromAllSwitch")).performClick();
		restart();

		assertFalse(setting().isFilesFromAll());
		assertEquals(holiday.getAbsolutePath(), Utils.getBasePathByType("beach.jpg", false, app));
		assertEquals(setting().getDefaultFolderPath(), Utils.getBasePathByType("notes.zip", false, app));
	}

	@Test
	public void internalClipboardEntriesAreEnabledByTheirSwitch() throws Exception {
		SettingActivity settings = openSettings();
		PackageManager pm = app.getPackageManager();
		ComponentName copy = new ComponentName(app, "net.telrovex.activity.MyClipboardCopyActivity");
		ComponentName paste = new ComponentName(app, "net.telrovex.activity.MyClipboardPasteActivity");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(copy));

		settings.findViewById(id("clipboardEnableInternal")).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(copy));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(paste));
		assertEquals(View.VISIBLE, settings.findViewById(id("clipboardUseOnlyInternalContainer")).getVisibility());
		settings.findViewById(id("clipboardUseOnlyInternal")).performClick();
		settings.findViewById(id("clipboardAlwaysRejectUnauthorized")).performClick();
		settings.findViewById(id("clipboardPromptSendAuthorized")).performClick();
		restart();
		assertTrue(setting().isClipboardEnableInternal() && setting().isClipboardUseOnlyInternal());
		assertTrue(setting().isClipboardAlwaysRejectUnauthorized() && setting().isClipboardWithoutPromptAuthorized());

		settings.findViewById(id("clipboardEnableInternal")).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(paste));
		assertEquals(View.GONE, settings.findViewById(id("clipboardUseOnlyInternalContainer")).getVisibility());
	}

	@Test
	public void themeLanguageAndTabTitlesChangeTheScreens() throws Exception {
		SettingActivity settings = openSettings();
		choose(settings.findViewById(id("themeSpinner")), 6);
		restart();
		assertEquals("Teal", setting().getTheme());
		main = Host.startMain();
		assertEquals(0xFF009688, color(main, "colorPrimary"));

		settings = openSettings();
		choose(settings.findViewById(id("language")), 3);
		restart();
		assertEquals("de", setting().getLanguage());
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());

		settings = openSettings();
		settings.findViewById(id("hideTabTitle")).performClick();
		assertTrue(main.isFinishing());
		restart();
		main = Host.startMain();
		TabLayout tabs = main.findViewById(id("tabs"));
		assertEquals("", tabs.getTabAt(0).getText().toString());
	}

	@Test
	public void blackThemesAndTheDarkModeAreForSaleInTheEssentialEdition() throws Exception {
		SettingActivity settings = openSettings();
		choose(settings.findViewById(id("themeSpinner")), 19);
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("settings_buy_black_theme_title"), shadowOf(buy).getTitle().toString());
		assertEquals("Indigo", setting().getTheme());
		buy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle(100);
		assertEquals("http://product.example/themes.html#bt", shadowOf(settings).getNextStartedActivity().getDataString());

		SwitchCompat dark = settings.findViewById(id("followDeviceDarkTheme"));
		dark.performClick();
		assertFalse(setting().isFollowDeviceDarkTheme());
		dark = settings.findViewById(id("followDeviceDarkTheme"));
		dark.performClick();
		assertFalse(dark.isChecked());
		assertFalse(setting().isFollowDeviceDarkTheme());
		assertEquals(string("device_settings_buy_text"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the add-on that unlocks the black themes
		PackageInfo addOn = new PackageInfo();
		addOn.packageName = "net.telrovex.ty";
		shadowOf(app.getPackageManager()).installPackage(addOn);
		settings = openSettings();
		choose(settings.findViewById(id("themeSpinner")), 19);
		restart();
		assertEquals("Black_Purple", setting().getTheme());
	}

	@Test
	public void temperatureUnitIsKeptAndShownAgain() throws Exception {
		SettingActivity settings = openSettings();
		settings.findViewById(id("temperatureFahrenheit")).performClick();
		restart();
		assertEquals(1, setting().getTemperatureUnit());
		settings = openSettings();
		assertEquals(id("temperatureFahrenheit"), ((android.widget.RadioGroup) settings.findViewById(id("temperatureUnit"))).getCheckedRadioButtonId());
	}

	@Test
	public void fileBrowserIconIsHiddenAndShownAgain() throws Exception {
		SettingActivity settings = openSettings();
		ComponentName alias = new ComponentName(app, "net.telrovex.activity.FileBrowserActivityAlias");
		settings.findViewById(id("hideFileBrowserIcon")).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(alias));
		restart();
		assertTrue(setting().isHideFileBrowserIcon());
		settings.findViewById(id("hideFileBrowserIcon")).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(alias));
	}

	@Test
	public void linksAndVersion() throws Exception {
		SettingActivity settings = openSettings();
		assertEquals("Essential 2.5", ((TextView) settings.findViewById(id("appVersion"))).getText().toString());
		settings.findViewById(id("download_windows")).performClick();
		Intent download = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://product.example/#download", download.getDataString());
		settings.findViewById(id("copyright")).performClick();
		assertEquals("http://product.example", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(id("action_settings_back")).performClick();
		assertTrue(settings.isFinishing());
	}

	/** The drawer's settings row opens the Settings screen. */
	private SettingActivity openSettings() throws Exception {
		main = Host.startMain();
		return Host.settings(main);
	}

	/** The user touches the spinner and picks the item at position. */
	private static void choose(Spinner spinner, int position) {
		long now = SystemClock.uptimeMillis();
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		spinner.setSelection(position);
		Host.idle(300);
	}

	/** Clicks the row with that text in the file dialog showing. */
	private static void pick(String text) {
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView rows = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (text.equals(rows.getAdapter().getItem(i))) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The file dialog's "select current directory". */
	private static void pickFolder() {
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(300);
	}

	private void refreshFromMenu() throws Exception {
		main.findViewById(id("actionContextualMenu")).performClick();
		Host.idle(100);
		View content = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView items = content instanceof ListView ? (ListView) content : null;
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			android.view.MenuItem item = (android.view.MenuItem) items.getAdapter().getItem(i);
			if (item.getItemId() == id("menuActionRefreshDevices")) {
				items.performItemClick(null, i, i);
				Host.idle(100);
				return;
			}
		}
		throw new AssertionError("no refresh in the menu");
	}

	private void poke(String pokeId) throws Exception {
		String xml = "<poke><deviceId>stranger-device</deviceId><id>" + pokeId + "</id></poke>";
		PokeDigester.getInstance().digest(xml, xml.getBytes("UTF-8"), InetAddress.getByName("192.168.77.2"));
	}

	private static int color(android.app.Activity activity, String attr) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(MyResources.getAttr(attr, activity), value, true);
		return value.data;
	}

	private static String ping() throws Exception {
		return new String(ScanNetworkManager.getInstance().getMessage(), "UTF-8");
	}

	private static Setting setting() {
		return SettingManager.getInstance().get();
	}

	/** A new run of the app: the managers load this app's stored files again. */
	private void restart() throws Exception {
		for (Object manager : new Object[] {SettingManager.getInstance(), PreferenceManager.getInstance(), MyDeviceManager.getInstance()}) {
			Field isInit = manager.getClass().getDeclaredField("isInit");
			isInit.setAccessible(true);
			isInit.setBoolean(manager, false);
		}
		Startup.getInstance().settings(app);
		MyDeviceManager.getInstance().setContext(app);
	}
}
