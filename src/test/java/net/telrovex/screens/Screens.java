package net.telrovex.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.net.SocketException;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import net.telrovex.Host;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.Utils;

/** What the screen tests share: a trusted device, the next screen a screen starts, the app's errors. */
final class Screens {

	static final String PEER = "peer0123456789";

	private Screens() {}

	/**
	 * The device at 192.168.77.2, found on the network after the key exchange (its keys as the
	 * handshake leaves them), then trusted by the user as DeviceUnauthorizedAdapter does it.
	 */
	static Device trustPeer() throws Exception {
		Keys keys = new Keys();
		keys.setMyKey(Utils.getEncryptionKey());
		keys.setReceiverKey(keys.getMyKey());
		keys.setReceiverSecretKey(keys.getMySecretKey());
		keys.setReceiverSecretKeyIV(keys.getMySecretKeyIV());
		MyDeviceManager.getInstance().get().getKeys().put(PEER, keys);
		Device device = new Device();
		device.setId(PEER);
		device.setName("Tablet");
		device.setIp("192.168.77.2");
		device.setDeviceType("1");
		device.setAppVersionNumber("100");
		device.setOnline(true);
		DeviceManager.getInstance().addOnline(device);
		DeviceManager.getInstance().addAuthorized(DeviceManager.getInstance().getUnauthorizedDeviceById(PEER));
		Host.idle(300);
		return DeviceManager.getInstance().getAuthorizedDeviceById(PEER);
	}

	/** Starts, as the system does, the activity that from asked for last. */
	static <T extends Activity> T next(Class<T> activityClass, Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(activityClass.getSimpleName() + " not started", intent);
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Host.start(activityClass, intent);
	}

	/** Lays a list out at phone size (Robolectric lays out nothing) and returns it. */
	static RecyclerView list(Activity activity, String id) {
		RecyclerView list = activity.findViewById(Host.id(id));
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	/** The views the app added to the window manager (overlays, popups), the newest last. */
	static List<View> windows() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
	}

	/**
	 * Fails on an error the app logged (tag TelroVex), but for the connections to devices, which
	 * find none on this network (the discovery, the messages to the trusted device).
	 */
	static void assertNoAppErrors() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelroVex")) {
			if (item.type >= Log.ERROR && !item.msg.startsWith("net.telrovex.network.Sender.") && !(item.throwable instanceof SocketException)) {
				fail(item.msg + " " + Log.getStackTraceString(item.throwable));
			}
		}
	}
}
