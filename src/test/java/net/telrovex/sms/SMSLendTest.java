package net.telrovex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;
import providers.ContactsProvider;
import providers.TelephonyProvider;

/**
 * A trusted device that is sent phone and SMS (Pro) reads this phone's SMS and MMS, gets an
 * MMS picture, sends and deletes SMS through it, and gets the SMS that arrive; deletes take the ids
 * given as values, and only those.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class, shadows = SMSLendTest.Sms.class)
public class SMSLendTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	/** The host's SMS service divides a text into parts; Robolectric's has no service to ask. */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			return new ArrayList<>(List.of(text));
		}
	}

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePeerReadsSendsAndDeletesMySMSAndGetsTheNewOnes() throws Exception {
		TelephonyProvider.register();
		ContactsProvider.register();
		long now = System.currentTimeMillis();
		sms("+15550101", "Dinner at eight?", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 300000);
		sms("+15550102", "On my way", Telephony.Sms.MESSAGE_TYPE_SENT, now - 200000);
		sms("+15550101", "Fine", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 100000);
		mms("+15550103", "Look", "PNG picture bytes", now / 1000 - 50);
		ContentValues anna = new ContentValues();
		anna.put(ContactsContract.Data.CONTACT_ID, 7);
		anna.put(ContactsContract.Data.DISPLAY_NAME, "Anna");
		anna.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		anna.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+15550101");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, anna);
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		DeviceManager.getInstance().setSendPhoneAndSMS(peer.id, true);
		peer.awaitRecv("phoneEnabled");

		// the list, oldest first, with the contacts' names and the MMS
		peer.type("smsRequestAll");
		String list = peer.awaitRecv("sms");
		assertTrue(list, list.contains("<item><id>1</id><address>+15550101</address><address4Group>+15550101</address4Group><contactName>Anna</contactName>"
				+ "<subject></subject><body>Dinner at eight?</body>"));
		assertTrue(list, list.indexOf("<id>1</id>") < list.indexOf("<id>2</id>") && list.indexOf("<id>3</id>") < list.indexOf("<id>mms1</id>"));
		assertTrue(list, list.contains("<id>2</id><address>+15550102</address><address4Group>+15550102</address4Group><contactName></contactName>"));
		assertTrue(list, list.contains("<type>" + net.telrovex.utils.Constants.SMSTypes.My.get() + "</type>"));
		assertTrue(list, list.contains("<id>mms1</id><address>+15550103</address><address4Group>+15550103</address4Group><contactName>+15550103</contactName>"
				+ "<subject></subject><body>Look</body>"));
		assertTrue(list, list.contains("<attachmentPartId>2</attachmentPartId><attachmentType>image/png</attachmentType><isMMS>1</isMMS><addressMMS>+15550103</addressMMS>"));

		// the MMS picture: its bytes, encrypted, follow the message
		peer.type("smsAttachmentRequest mms1 2");
		assertTrue(peer.awaitRecv("smsAttachment").contains("<id>mms1</id><attachmentPartId>2</attachmentPartId><dataSize>32</dataSize>"));

		// an SMS sent through this phone: the host's SmsManager sends it, the sent box keeps it, the peer gets the list again
		peer.type("smsSend address=+15550104 \"body=Running late\"");
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		Host.waitFor(() -> smsManager.getLastSentMultipartTextMessageParams() != null);
		assertEquals("+15550104", smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(List.of("Running late"), smsManager.getLastSentMultipartTextMessageParams().getParts());
		assertTrue(peer.awaitRecv("sms").contains("<id>4</id><address>+15550104</address>"));
		assertEquals(List.of("4"), ids(Telephony.Sms.Sent.CONTENT_URI, "address='+15550104'"));

		// deletes: an id is a value, never SQL; then the ids given and those only
		peer.type("smsDelete \"1 OR 1=1\"");
		peer.await("SENT <smsDelete>");
		Host.idle(1000);
		assertEquals(List.of("1", "2", "3", "4"), ids(Telephony.Sms.CONTENT_URI, null));
		peer.type("smsDelete 2,mms1");
		Host.waitFor(() -> ids(Telephony.Mms.CONTENT_URI, null).isEmpty());
		assertEquals(List.of("1", "3", "4"), ids(Telephony.Sms.CONTENT_URI, null));

		// An SMS arrives: the peer gets it as a notification and (a client that takes partial updates) alone as the latest SMS
		sms("+15550101", "Are you there?", Telephony.Sms.MESSAGE_TYPE_INBOX, System.currentTimeMillis());
		shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
		Host.waitFor(() -> peer.has("RECV <notification><notificationId>5</notificationId>") && peer.has("RECV <sms><item><id>5</id><address>+15550101</address>"));
		String notification = peer.awaitRecv("notification");
		assertTrue(notification, notification.contains("phone.sms") && notification.contains(URLEncoder.encode("Are you there?", "UTF-8")));
		assertTrue(notification, notification.contains("<callerName>Anna</callerName><callerNumber>" + URLEncoder.encode("+15550101", "UTF-8") + "</callerNumber>"));

		peer.type("smsDeleteAll");
		Host.waitFor(() -> ids(Telephony.Sms.CONTENT_URI, null).isEmpty());
	}

	private void sms(String address, String body, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.TYPE, type);
		values.put(Telephony.Sms.DATE, date);
		app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	/** A received MMS, alone in its conversation: a text part and a picture part (its file). */
	private void mms(String from, String text, String picture, long seconds) throws Exception {
		ContentValues values = new ContentValues();
		values.put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX);
		values.put(Telephony.Mms.DATE, seconds);
		values.put(Telephony.Mms.THREAD_ID, 1);
		long id = ContentUris.parseId(app.getContentResolver().insert(Telephony.Mms.CONTENT_URI, values));
		Uri parts = Uri.parse("content://mms/part");
		values = new ContentValues();
		values.put(Telephony.Mms.Part.MSG_ID, id);
		values.put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain");
		values.put(Telephony.Mms.Part.TEXT, text);
		app.getContentResolver().insert(parts, values);
		File file = new File(app.getFilesDir(), "part.png");
		Files.write(file.toPath(), picture.getBytes("UTF-8"));
		values = new ContentValues();
		values.put(Telephony.Mms.Part.MSG_ID, id);
		values.put(Telephony.Mms.Part.CONTENT_TYPE, "image/png");
		values.put(Telephony.Mms.Part._DATA, file.getAbsolutePath());
		app.getContentResolver().insert(parts, values);
		values = new ContentValues();
		values.put(Telephony.Mms.Addr.ADDRESS, from);
		values.put(Telephony.Mms.Addr.TYPE, 137);
		app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
		values = new ContentValues();
		values.put(Telephony.CanonicalAddressesColumns.ADDRESS, from);
		app.getContentResolver().insert(Uri.parse("content://mms-sms/canonical-addresses"), values);
		values = new ContentValues();
		values.put(Telephony.Threads.RECIPIENT_IDS, "1");
		app.getContentResolver().insert(Telephony.Threads.CONTENT_URI, values);
	}

	private List<String> ids(Uri uri, String selection) {
		List<String> ids = new ArrayList<>();
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"_id"}, selection, null, "_id")) {
			while (cursor.moveToNext()) ids.add(cursor.getString(0));
		}
		return ids;
	}
}
