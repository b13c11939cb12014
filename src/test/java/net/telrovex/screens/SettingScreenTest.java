package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;

/** The settings screen opens with every setting row. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {

	private static final String[] SWITCHES = {"visibleFromAuthorized", "visibleFromUnauthorized", "soundNotifications",
			"soundPokes", "soundMessages", "pokesAuthorized", "pokesUnauthorized", "messagesToAllSwitch", "messagesFromAllSwitch",
			"messagesAutoDeleteMissingFiles", "filesFromAllSwitch", "saveFilesByType", "notifications",
			"notificationsFormNoneSwitch", "notificationsToAllSwitch", "notificationsShowInMessages",
			"notificationsMyShowInMessages", "clipboardPromptSendAuthorized", "clipboardPromptSendUnauthorized",
			"clipboardAlwaysRejectUnauthorized", "clipboardEnableInternal", "clipboardUseOnlyInternal", "startOnBoot",
			"keepAliveNotification", "keepAliveForeground", "followDeviceDarkTheme", "hideTabTitle", "hideFileBrowserIcon",
			"wifiHotspotSwitch"};
	private static final String[] BUTTONS = {"action_settings_back", "action_notifications", "notifications_more_settings",
			"download_windows", "backup", "restore", "defaultFolder", "defaultFolderPhoto", "defaultFolderVideo",
			"defaultFolderAudio", "defaultFolderDocument"};

	@Test
	public void settingsOpenWithEveryRow() throws Exception {
		MainActivity main = Host.startMain();
		main.findViewById(id("settingsContainer")).performClick();
		SettingActivity settings = Screens.next(SettingActivity.class, main);

		assertEquals(MyDeviceManager.getInstance().get().getName(), ((EditText) settings.findViewById(id("deviceNameText"))).getText().toString());
		for (String name : SWITCHES) {
			assertTrue(name, settings.findViewById(id(name)) instanceof SwitchCompat);
		}
		for (String name : BUTTONS) {
			assertTrue(name, settings.findViewById(id(name)).hasOnClickListeners());
		}
		assertTrue(((TextView) settings.findViewById(id("defaultFolderPath"))).getText().length() > 0);
		assertTrue(((TextView) settings.findViewById(id("appVersion"))).getText().length() > 0);
		assertTrue(settings.findViewById(id("copyright")).hasOnClickListeners());
		RadioGroup unit = settings.findViewById(id("temperatureUnit"));
		assertEquals(id("temperatureCelsius"), unit.getCheckedRadioButtonId());

		assertEquals(3, rows(settings.findViewById(id("receivedNotificationsType"))));
		assertEquals(MyLanguage.name.length, rows(settings.findViewById(id("language"))));
		Spinner themes = settings.findViewById(id("themeSpinner"));
		assertEquals(ThemeUtils.id.length, rows(themes));
		View row = themes.getAdapter().getDropDownView(ThemeUtils.id.length - 1, null, themes);
		assertEquals("All Black", ((TextView) row.findViewById(id("colorName"))).getText().toString());

		Screens.assertNoAppErrors();
	}

	/** Opens every row of a spinner's list, as its drop-down does, and counts them. */
	private static int rows(Spinner spinner) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			assertTrue(spinner.getAdapter().getDropDownView(i, null, spinner) != null);
		}
		return spinner.getAdapter().getCount();
	}
}
