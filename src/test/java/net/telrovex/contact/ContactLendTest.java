package net.telrovex.contact;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.telrovex.Edition;
import net.telrovex.Host;
import net.telrovex.PeerProcess;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;
import providers.ContactsProvider;
import providers.TelephonyProvider;

/** Pro edition: a trusted device that is sent phone and SMS gets this phone's contacts and a contact's photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Edition.Pro.class)
public class ContactLendTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PeerProcess peer;

	@After
	public void stopPeer() throws Exception {
		if (peer != null) peer.stop();
	}

	@Test
	public void thePeerGetsMyContactsAndAPhoto() throws Exception {
		TelephonyProvider.register();
		ContactsProvider.register();
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		contact(8, "bruno", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.Data.DATA1, "+15550102", "1");
		contact(7, "Anna", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.Data.DATA1, "+15550101", "2");
		contact(7, "Anna", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.Data.DATA1, "+1 555-0111", "3");
		contact(7, "Anna", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.STREET, "1 Main St", null);
		contact(7, "Anna", CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.PHOTO, photo.toByteArray(), null);
		peer = new PeerProcess();
		MainActivity main = Host.startMain();
		peer.await("ONLINE");
		peer.trust(main);
		DeviceManager.getInstance().setSendPhoneAndSMS(peer.id, true);
		peer.awaitRecv("phoneEnabled");

		// The contacts by name, each with its numbers (cleaned), address and whether it has a photo; then a photo
		peer.type("contactRequestAll");
		String contacts = peer.awaitRecv("contactAll");
		assertTrue(contacts, contacts.contains("<contactAll><contact><id>7</id><displayName>Anna</displayName><hasIcon>1</hasIcon><street>1 Main St</street>"
				+ "<city></city><country></country><phoneNumberItem><id>7</id><phoneNumber>+15550101</phoneNumber><phoneType>2</phoneType></phoneNumberItem>"
				+ "<phoneNumberItem><id>7</id><phoneNumber>+15550111</phoneNumber><phoneType>3</phoneType></phoneNumberItem></contact>"
				+ "<contact><id>8</id><displayName>bruno</displayName><hasIcon>0</hasIcon>"));
		peer.type("contactIconRequest 7");
		assertTrue(peer.awaitRecv("contactIcon").matches(".*<contactIcon><id>7</id><iconDataStart>.+</iconDataEnd>.*"));
	}

	private void contact(int id, String name, String mimeType, String column, Object value, String type) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.CONTACT_ID, id);
		values.put(ContactsContract.Data.DISPLAY_NAME, name);
		values.put(ContactsContract.Data.MIMETYPE, mimeType);
		if (value instanceof byte[]) values.put(column, (byte[]) value);
		else values.put(column, (String) value);
		values.put(ContactsContract.Data.DATA2, type);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
