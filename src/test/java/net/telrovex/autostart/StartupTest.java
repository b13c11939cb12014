package net.telrovex.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.ServerManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.VersionUtils;

/** The app core start, and what it keeps across a restart. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void startLoadsSettingsAndOwnDeviceAndListens() throws Exception {
		Host.startMain();
		Context context = RuntimeEnvironment.getApplication();

		assertNotNull(SettingManager.getInstance().get());
		assertTrue(new File(context.getFilesDir(), SettingManager.settingFilename).exists());
		MyDevice me = MyDeviceManager.getInstance().get();
		assertTrue(VersionUtils.isAndroid(me.getId()));
		assertNotNull(me.getKeys());
		assertTrue(new File(context.getFilesDir(), MyDeviceManager.deviceFilename).exists());

		assertEquals(51167, ServerManager.getInstance().getPort());
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 51167), 5000);
			assertTrue(socket.isConnected());
		}
	}

	@Test
	public void settingsAndOwnDeviceSurviveARestart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		restart(context);
		Setting setting = SettingManager.getInstance().get();
		setting.setHotspotName("Kitchen");
		SettingManager.getInstance().save();
		MyDevice me = MyDeviceManager.getInstance().get();
		me.setName("Pocket");
		MyDeviceManager.getInstance().save();

		restart(context);

		assertNotSame(setting, SettingManager.getInstance().get());
		assertEquals("Kitchen", SettingManager.getInstance().get().getHotspotName());
		assertEquals(me.getId(), MyDeviceManager.getInstance().get().getId());
		assertEquals("Pocket", MyDeviceManager.getInstance().get().getName());
	}

	/** What a new process does: the managers load their stored containers again. */
	private static void restart(Context context) throws Exception {
		for (Object manager : new Object[] {SettingManager.getInstance(), MyDeviceManager.getInstance()}) {
			Field isInit = manager.getClass().getDeclaredField("isInit");
			isInit.setAccessible(true);
			isInit.setBoolean(manager, false);
		}
		SettingManager.getInstance().setContext(context);
		MyDeviceManager.getInstance().setContext(context);
	}
}
