package net.telrovex.maintenance;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.telrovex.Host;
import net.telrovex.activity.SettingActivity;
import net.telrovex.autostart.Startup;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

/** All the app's data backed up to a file and restored onto a fresh app. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void backupRestoredOntoAFreshAppBringsBackDevicesMessagesAndSettings() throws Exception {
		Host.startMain();
		Device laptop = new Device();
		laptop.setId("0123456789abcdef0123456789abcdef");
		laptop.setName("Laptop");
		Keys keys = new Keys();
		keys.setMyKey(Utils.getEncryptionKey());
		MyDeviceManager.getInstance().get().getKeys().put(laptop.getId(), keys);
		MyDeviceManager.getInstance().save();
		DeviceManager.getInstance().addAuthorized(laptop);
		MyMessage message = new MyMessage();
		message.setId("message-1");
		message.setDeviceId(laptop.getId());
		message.setText("see you at eight");
		message.setReceivedTime(new Date());
		message.setType(Constants.MessageTypes.Other.get());
		MessageManager.getInstance().add(message, InetAddress.getByName("192.168.77.2"));
		String myId = MyDeviceManager.getInstance().get().getId();
		SettingActivity settings = openSettings();
		settings.findViewById(id("temperatureFahrenheit")).performClick();

		settings.findViewById(id("backup")).performClick();
		String folder = MaintenanceManager.getInstance().getBackupPath(app);
		assertEquals("Backup saved in " + folder, ShadowToast.getTextOfLatestToast());
		File[] backups = new File(folder).listFiles();
		assertEquals(1, backups.length);

		freshApp();
		assertEquals(0, DeviceManager.getInstance().getAuthorized().size());
		assertEquals(0, MessageManager.getInstance().get().size());
		assertEquals(0, SettingManager.getInstance().get().getTemperatureUnit());
		assertNotEquals(myId, MyDeviceManager.getInstance().get().getId());

		settings = openSettings();
		settings.findViewById(id("restore")).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		pick(backups[0].getName() + " (");
		Intent again = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), again.getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertEquals("Settings restored from " + backups[0].getName(), ShadowToast.getTextOfLatestToast());

		reload();
		assertEquals("Laptop", DeviceManager.getInstance().getAuthorizedDeviceById(laptop.getId()).getName());
		assertEquals("see you at eight", MessageManager.getInstance().get("message-1").getText());
		assertEquals(1, SettingManager.getInstance().get().getTemperatureUnit());
		assertEquals(myId, MyDeviceManager.getInstance().get().getId());
		assertEquals(keys.getMyKey(), MyDeviceManager.getInstance().get().getKeys().get(laptop.getId()).getMyKey());
	}

	private SettingActivity openSettings() {
		return Host.start(SettingActivity.class, new Intent(app, SettingActivity.class));
	}

	/** Clicks the row of the file dialog that starts with text. */
	private static void pick(String text) {
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView rows = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i).toString().startsWith(text)) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				Host.idle(500);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The app's data wiped (as after a new install), then a new run of the app. */
	private void freshApp() throws Exception {
		for (File file : app.getFilesDir().listFiles()) {
			assertTrue(file.delete());
		}
		MessageManager.getInstance().get().clear();
		reload();
	}

	/** A new run of the app: the managers load this app's stored files again. */
	private void reload() throws Exception {
		Object[] managers = {SettingManager.getInstance(), PreferenceManager.getInstance(), MyDeviceManager.getInstance(), DeviceManager.getInstance(), MessageManager.getInstance()};
		for (Object manager : managers) {
			Field isInit = manager.getClass().getDeclaredField("isInit");
			isInit.setAccessible(true);
			isInit.setBoolean(manager, false);
		}
		MessageManager.getInstance().get().clear();
		Startup.getInstance().settings(app);
		MyDeviceManager.getInstance().setContext(app);
		DeviceManager.getInstance().setContext(app);
		MessageManager.getInstance().setContext(app);
	}
}
