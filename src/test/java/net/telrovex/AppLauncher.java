package net.telrovex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import net.telrovex.activity.MainActivity;
import net.telrovex.network.ServerManager;
import providers.ContactsProvider;
import providers.TelephonyProvider;

/**
 * The start of the program: MainActivity under Robolectric, its host, then the main looper kept running
 * until the command is stopped or -Dlauncher.seconds have passed. The phone's SMS and contacts are served by the
 * stand-ins of the host's providers (README "Stand-ins"). Run by start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		long end = System.currentTimeMillis() + 1000L * Long.getLong("launcher.seconds", 365L * 24 * 3600);
		phoneContent();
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

	/** The host's SMS and contacts providers, with a few messages and contacts of this phone. */
	private static void phoneContent() {
		TelephonyProvider.register();
		ContactsProvider.register();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String[][] sms = {{"+15550101", "See you at eight", "1"}, {"+15550101", "Fine, at eight", "2"}, {"+15550102", "Call me back", "1"}};
		for (int i = 0; i < sms.length; i++) {
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.ADDRESS, sms[i][0]);
			values.put(Telephony.Sms.BODY, sms[i][1]);
			values.put(Telephony.Sms.TYPE, Integer.parseInt(sms[i][2]));
			values.put(Telephony.Sms.DATE, System.currentTimeMillis() - (3 - i) * 600000L);
			resolver.insert(Telephony.Sms.CONTENT_URI, values);
		}
		String[][] contacts = {{"1", "Anna", "+15550101"}, {"2", "Bruno", "+15550102"}};
		for (String[] contact : contacts) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.CONTACT_ID, contact[0]);
			values.put(ContactsContract.Data.DISPLAY_NAME, contact[1]);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact[2]);
			values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
}
