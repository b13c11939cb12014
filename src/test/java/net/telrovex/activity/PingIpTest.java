package net.telrovex.activity;

import static net.telrovex.Host.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.autostart.Startup;

/** The user pings a typed address, then a whole x.y.z.* network. */
@RunWith(RobolectricTestRunner.class)
public class PingIpTest {

	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void aTypedAddressAndATypedNetworkArePinged() throws Exception {
		MainActivity activity = Host.startMain();
		Host.idle(3000);
		// the peer comes after the app's first discovery round; the next is 30 s later
		peer = new PeerProcess();

		EditText ip = pingDialog(activity);
		ip.setText(PeerProcess.IP);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(2000);
		assertTrue(peer.has("RECV <ping>"));
		peer.await("ONLINE");
		peer.card(activity, "devicesUnauthorizedRecycler");

		peer.skip();
		ip = pingDialog(activity);
		assertEquals(PeerProcess.IP, ip.getText().toString());
		ip.setText("192.168.77.*");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(2000);
		assertTrue(peer.has("RECV <ping>"));
		assertEquals("192.168.77.*", Startup.getInstance().getPingIp());
	}

	/** The address field of the dialog that the menu's "ping IP" opens. */
	private static EditText pingDialog(MainActivity activity) {
		activity.findViewById(id("actionContextualMenu")).performClick();
		PeerProcess.choose("menuActionPingIP");
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(id("editText"));
	}
}
