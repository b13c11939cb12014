package net.telrovex.screens;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.fenletix.various.MyResources;
import net.telrovex.Host;
import net.telrovex.activity.HotspotWarnActivity;
import net.telrovex.network.HotspotWidget;

/** J91: the hotspot widget on the home screen; J92: the screen it opens when no hotspot can be made. */
@RunWith(RobolectricTestRunner.class)
public class HotspotScreensTest {

	@Test
	public void widgetShowsTheHotspotAndOpensTheWarningScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.startMain();

		// the user puts the widget on the home screen, the system asks it for its view
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int widget = shadowOf(widgets).createWidgets(HotspotWidget.class, MyResources.getLayout("hotspot_widget", app), 1)[0];
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, HotspotWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		Host.idle(200);
		ImageView button = shadowOf(widgets).getViewFor(widget).findViewById(id("onOffButton"));
		assertEquals(MyResources.getDrawable("hotspot_off", app), shadowOf(button.getDrawable()).getCreatedFromResId());

		// the launcher sends the tap through the widget's pending intent; without the location
		// permission no hotspot can be made, and the warning opens
		PendingIntent tap = PendingIntent.getBroadcast(app, 0, new Intent(app, HotspotWidget.class).setAction("onOffHotspotWidget"), PendingIntent.FLAG_NO_CREATE);
		assertNotNull(tap);
		tap.send();
		Intent[] started = new Intent[1];
		Host.waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(HotspotWarnActivity.class.getName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		HotspotWarnActivity warning = Host.start(HotspotWarnActivity.class, started[0]);
		assertTrue(warning.findViewById(id("openAndroidSettingsSwitch")) instanceof SwitchCompat);
		assertTrue(warning.findViewById(id("ok")).hasOnClickListeners());
		assertEquals(View.VISIBLE, warning.findViewById(id("cancel")).getVisibility());
		warning.findViewById(id("close")).performClick();
		assertTrue(warning.isFinishing());

		Screens.assertNoAppErrors();
	}
}
