package net.telrovex;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
		MainActivity activity = Host.startMain();
		System.out.println("TelroVex: MainActivity created (" + activity.getTitle() + ")");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", ServerManager.getInstance().getPort()), 5000);
			System.out.println("TelroVex: server listening on port " + ServerManager.getInstance().getPort());
		}
		while (System.currentTimeMillis() < end) {
			Host.idle(100);
		}
	}
}
