package net.telrovex;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import net.telrovex.activity.MainActivity;
import net.telrovex.network.ServerManager;

/**
 * The start of the program: MainActivity under Robolectric, its host, then the main looper kept running
 * until the command is stopped or -Dlauncher.seconds have passed. Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		long end = System.currentTimeMillis() + 1000L * Long.getLong("launcher.seconds", 365L * 24 * 3600);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("TelroVex: MainActivity created (" + activity.getTitle() + ")");
		boolean listening = false;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (!listening && ServerManager.getInstance().getPort() != -1) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress("127.0.0.1", ServerManager.getInstance().getPort()), 1000);
					listening = true;
					System.out.println("TelroVex: server listening on port " + ServerManager.getInstance().getPort());
				} catch (Exception notYet) {
				}
			}
			Thread.sleep(100);
		}
	}
}
