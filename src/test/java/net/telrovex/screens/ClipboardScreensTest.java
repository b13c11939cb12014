package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MyClipboardCopyActivity;
import net.telrovex.activity.MyClipboardPasteActivity;
import net.telrovex.activity.SettingActivity;

/**
 * J66, J67: "Copy" and "Paste" of the private clipboard in the text-selection menu; J68: the
 * clipboard's keep-in-foreground window.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipboardScreensTest {

	@Test
	public void selectionMenuCopiesAndPastesAndTheOverlayWindowShows() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		Context app = RuntimeEnvironment.getApplication();
		MainActivity main = Host.startMain();
		main.findViewById(id("settingsContainer")).performClick();
		SettingActivity settings = Screens.next(SettingActivity.class, main);
		assertFalse(offered(app).contains(MyClipboardCopyActivity.class.getName()));
		settings.findViewById(id("clipboardEnableInternal")).performClick();
		List<String> offered = offered(app);
		assertTrue(offered.contains(MyClipboardCopyActivity.class.getName()));
		assertTrue(offered.contains(MyClipboardPasteActivity.class.getName()));
		Activity copy = Host.start(MyClipboardCopyActivity.class, processText(app, MyClipboardCopyActivity.class).putExtra(Intent.EXTRA_PROCESS_TEXT, "Meet at eight"));
		assertTrue(copy.isFinishing());
		Activity paste = Host.start(MyClipboardPasteActivity.class, processText(app, MyClipboardPasteActivity.class).putExtra(Intent.EXTRA_PROCESS_TEXT, ""));
		assertEquals(Activity.RESULT_OK, shadowOf(paste).getResultCode());
		assertEquals("Meet at eight", shadowOf(paste).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));

		int windows = Screens.windows().size();
		settings.findViewById(id("clipboardSystemAlertWindow")).performClick();
		Host.idle(200);
		assertEquals(windows + 1, Screens.windows().size());
		View window = Screens.windows().get(windows);
		assertEquals(1, ((ViewGroup) window).getChildCount());

		Screens.assertNoAppErrors();
	}

	/** What the text-selection menu of another app offers. */
	private static List<String> offered(Context context) {
		List<String> offered = new ArrayList<>();
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), 0)) {
			offered.add(info.activityInfo.name);
		}
		return offered;
	}

	private static Intent processText(Context context, Class<? extends Activity> activity) {
		return new Intent(Intent.ACTION_PROCESS_TEXT).setClass(context, activity).setType("text/plain");
	}
}
