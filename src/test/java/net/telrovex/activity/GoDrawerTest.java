package net.telrovex.activity;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.VersionUtils;

/** The Go edition's drawer and its black theme switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Go.class)
public class GoDrawerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void blackThemeSwitchComesWithTheAddOn() throws Exception {
		Host.phone();
		FilesActivity home = startHome();
		assertTrue(VersionUtils.isGoVersion(home));
		assertEquals(View.GONE, home.findViewById(id("blackThemeContainer")).getVisibility());

		PackageInfo addOn = new PackageInfo();
		addOn.packageName = "net.telrovex.ty";
		shadowOf(app.getPackageManager()).installPackage(addOn);
		home = startHome();
		assertEquals(View.VISIBLE, home.findViewById(id("blackThemeContainer")).getVisibility());
		SwitchCompat black = home.findViewById(id("blackThemeSwitch"));
		black.performClick();
		restart();
		assertEquals("Black_Purple", SettingManager.getInstance().get().getTheme());
		black.performClick();
		assertEquals("Indigo", SettingManager.getInstance().get().getTheme());
	}

	/** The Go edition's home screen: the file list with its drawer. */
	private FilesActivity startHome() {
		FilesActivity home = Host.start(FilesActivity.class, new Intent(app, FilesActivity.class));
		Host.waitFor(() -> home.findViewById(id("privacy")).hasOnClickListeners());
		home.findViewById(id("action_files_drawer")).performClick();
		return home;
	}

	private void restart() throws Exception {
		Field isInit = SettingManager.class.getDeclaredField("isInit");
		isInit.setAccessible(true);
		isInit.setBoolean(SettingManager.getInstance(), false);
		SettingManager.getInstance().setContext(app);
	}
}
