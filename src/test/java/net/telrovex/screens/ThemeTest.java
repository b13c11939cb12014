package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenletix.various.MyResources;
import net.telrovex.Host;
import net.telrovex.activity.ContactSelectActivity;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.HotspotWarnActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.NotificationActivity;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.activity.ShareListenerActivity;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.ContactViewerManager;
import net.telrovex.contact.MyContact;
import net.telrovex.theme.ThemeUtils;

/** Every colour theme of the settings' list applies, and the screens open under it. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	@Test
	public void everyThemeAppliesAndTheScreensOpenUnderIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the thank-you add-on is installed: the black themes are open
		PackageInfo addOn = new PackageInfo();
		addOn.packageName = "net.telrovex.ty";
		addOn.applicationInfo = new ApplicationInfo();
		addOn.applicationInfo.packageName = addOn.packageName;
		addOn.applicationInfo.sourceDir = app.getApplicationInfo().sourceDir;
		shadowOf(app.getPackageManager()).installPackage(addOn);
		MainActivity main = Host.startMain();
		Screens.trustPeer();
		main.findViewById(id("settingsContainer")).performClick();
		SettingActivity settings = Screens.next(SettingActivity.class, main);
		// the theme chosen, not the one of the system's dark mode
		settings.findViewById(id("followDeviceDarkTheme")).performClick();
		Host.idle(200);

		settings = Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
		for (int i = 0; i < ThemeUtils.id.length; i++) {
			// the user picks the theme from the list; the screens opened next have it
			Spinner themes = settings.findViewById(id("themeSpinner"));
			long now = SystemClock.uptimeMillis();
			themes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			themes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 10, 0));
			themes.setSelection(i);
			Host.idle(200);
			int colour = Color.parseColor(ThemeUtils.color[i]);
			settings = Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
			assertEquals(ThemeUtils.id[i], colour, primary(settings));
			assertEquals(ThemeUtils.id[i], colour, primary(Host.start(MainActivity.class, null)));
		}

		// the other screens, under the last (black) theme
		MyContact mary = new MyContact();
		mary.setId("1");
		mary.setDisplayName("Mary");
		ContactPhoneNumber number = new ContactPhoneNumber();
		number.setNumber("+39 333 1234567");
		mary.setPhoneNumbers(new ArrayList<>(Arrays.asList(number)));
		ContactViewerManager.getInstance().setAll(Screens.PEER, new ArrayList<>(Arrays.asList(mary)));
		Intent[] screens = {new Intent(app, DeviceActivity.class).putExtra("deviceId", Screens.PEER),
				new Intent(app, FileBrowserActivity.class), new Intent(app, FilesActivity.class).putExtra("type", "photo"),
				new Intent(app, NotificationActivity.class), new Intent(app, ContactSelectActivity.class).putExtra("deviceId", Screens.PEER),
				new Intent(app, RemoteControlActivity.class), new Intent(app, HotspotWarnActivity.class),
				new Intent(app, ShareListenerActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hi")};
		int black = Color.parseColor(ThemeUtils.color[ThemeUtils.id.length - 1]);
		for (Intent intent : screens) {
			Activity screen = Host.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			assertFalse(screen.isFinishing());
			// the warning is a dialog of its own theme
			if (!(screen instanceof HotspotWarnActivity)) {
				assertEquals(screen.getClass().getSimpleName(), black, primary(screen));
			}
			screen.finish();
		}
		assertEquals(1, Screens.list(Host.start(ContactSelectActivity.class, screens[4]), "contactsRecycler").getChildCount());

		Screens.assertNoAppErrors();
	}

	private static int primary(Activity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(MyResources.getAttr("colorPrimary", activity), value, true);
		return value.data;
	}
}
