package net.telrovex.autostart;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.telrovex.Host;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;

/** Start on boot and the services that keep the app running. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStartTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<KeepAliveService> keepAlive;
	private int startId;

	@Before
	public void newProcess() throws Exception {
		restart();
	}

	@Test
	public void bootAndNetworkChangesStartNothingWhileStartOnBootIsOff() throws Exception {
		Host.phone();
		boot();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(500);
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(Startup.getInstance().isInit());
	}

	@Test
	public void startOnBootStartsTheCoreInTheBackgroundUntilAScreenOpens() throws Exception {
		Host.phone();
		openSettings().findViewById(id("startOnBoot")).performClick();
		restart();
		assertTrue(setting().isStartOnBoot());

		boot();
		Intent show = shadowOf(app).getNextStartedService();
		assertEquals(AutoStartService.class.getName(), show.getComponent().getClassName());
		assertEquals("auto_start_show", show.getAction());
		ServiceController<AutoStartService> service = Robolectric.buildService(AutoStartService.class, show).create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("telrovex_auto_start_2", notification.getChannelId());
		assertFalse(Startup.getInstance().isInit());
		Host.waitFor(Startup.getInstance()::isInit);

		Host.start(MainActivity.class, new Intent(app, MainActivity.class));
		Intent close = nextService(AutoStartService.class);
		assertEquals("auto_start_close", close.getAction());
		service.withIntent(close).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void keepAliveSwitchesShowTheNotificationThenMakeItAForegroundService() throws Exception {
		SettingActivity settings = openSettings();
		View foreground = settings.findViewById(id("keepAliveForeground"));
		assertEquals(View.GONE, foreground.getVisibility());
		settings.findViewById(id("keepAliveNotification")).performClick();
		runKeepAlive();
		assertEquals("telrovex_keep_alive_1", keepAliveNotification().getChannelId());
		assertEquals(View.VISIBLE, foreground.getVisibility());

		foreground.performClick();
		runKeepAlive();
		assertEquals(998789886, shadowOf(keepAlive.get()).getLastForegroundNotificationId());
		restart();
		assertTrue(setting().isKeepAliveNotification() && setting().isKeepAliveForeground());

		settings.findViewById(id("keepAliveNotification")).performClick();
		runKeepAlive();
		assertTrue(shadowOf(keepAlive.get()).isForegroundStopped());
		assertEquals(View.GONE, foreground.getVisibility());
	}

	@Test
	public void keepAliveNotificationShowsOnlyWhileATransferRuns() throws Exception {
		KeepAliveManager.getInstance().add(app);
		runBroadcastJob();
		runKeepAlive();
		assertNotNull(keepAliveNotification());

		KeepAliveManager.getInstance().remove(app);
		runBroadcastJob();
		runKeepAlive();
		assertNull(keepAliveNotification());
	}

	/** The system delivers BOOT_COMPLETED to the receivers of the manifest. */
	private void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle(100);
	}

	/** The system runs the job MyBroadcastReceiver queued with the intent it received. */
	private void runBroadcastJob() {
		Host.idle(100);
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertNotNull(scheduler.getPendingJob(1));
		scheduler.cancel(1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		MyBroadcastServiceDigester digester = Robolectric.buildService(MyBroadcastServiceDigester.class).create().get();
		digester.onHandleWork(sent.get(sent.size() - 1));
	}

	/** The system starts KeepAliveService with each intent the app sent it. */
	private void runKeepAlive() {
		Intent intent;
		while ((intent = nextService(KeepAliveService.class)) != null) {
			if (keepAlive == null) {
				keepAlive = Robolectric.buildService(KeepAliveService.class).create();
			}
			keepAlive.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private Notification keepAliveNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification("net.telrovex.keepAlive", 100);
	}

	private Intent nextService(Class<? extends Service> serviceClass) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private SettingActivity openSettings() {
		return Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
	}

	private static Setting setting() {
		return SettingManager.getInstance().get();
	}

	/** A new process: nothing started yet, the managers load this app's stored files again. */
	private void restart() throws Exception {
		for (Object object : new Object[] {SettingManager.getInstance(), PreferenceManager.getInstance(), MyDeviceManager.getInstance(), Startup.getInstance()}) {
			Field isInit = object.getClass().getDeclaredField("isInit");
			isInit.setAccessible(true);
			isInit.setBoolean(object, false);
		}
		Startup.getInstance().settings(app);
		MyDeviceManager.getInstance().setContext(app);
	}
}
