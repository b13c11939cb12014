package net.telrovex.notification;

import static net.telrovex.notification.NotificationHost.CHAT;
import static net.telrovex.notification.NotificationHost.myId;
import static net.telrovex.notification.NotificationHost.post;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.telrovex.Host;
import net.telrovex.PeerProcess;

/** The peer runs an action of my notification, replies to it, dismisses it, and asks for an app's icon. */
@RunWith(RobolectricTestRunner.class)
public class PeerRequestTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePeersRequestsFireTheAppsOwnIntentsAndGetTheIcon() throws Exception {
		peer = new PeerProcess();
		NotificationHost.start(peer);
		post(CHAT, 7, "Ann", "Lunch at one?");
		String ann = myId(peer.awaitRecv("notification"));
		post(CHAT, 8, "Bob", "Call me");
		String bob = myId(peer.awaitRecv("notification"));

		peer.type("notificationAction " + ann + " Mark read");
		Host.waitFor(() -> sent(CHAT + ".READ") != null);
		peer.type("notificationReply " + ann + " On my way");
		Host.waitFor(() -> sent(CHAT + ".REPLY") != null);
		assertEquals("On my way", RemoteInput.getResultsFromIntent(sent(CHAT + ".REPLY")).getCharSequence("reply").toString());
		assertEquals(ann, myId(peer.awaitRecv("notificationRemoved")));
		peer.type("notificationDismiss " + bob);
		assertEquals(bob, myId(peer.awaitRecv("notificationRemoved")));
		assertEquals(0, NotificationHost.listener().getActiveNotifications().length);

		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, new BitmapDrawable(app.getResources(), icon));
		peer.type("appIconRequest " + CHAT);
		String xml = peer.awaitRecv("appIcon");
		String png = xml.substring(xml.indexOf("<iconDataStart>") + 15, xml.indexOf("</iconDataEnd>"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
		assertEquals(48, image.getWidth());
		assertEquals(0xffff0000, image.getRGB(24, 24));
	}

	/** The last broadcast with that action the phone saw (an app's PendingIntent fired). */
	private Intent sent(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}
}
