/*
 * Builds a message listing each supplied contact, with its address fields and phone numbers, for a
 * receiving device. get turns each contact into a map of placeholder values and each phone number
 * into a nested map, then stores these lists under the names used by the template's repeat blocks.
 * It adds this device's id, name and the time, substitutes, encodes the text as UTF-8 and wraps it
 * with XmlUtils.container.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.fenletix.utils.Parser;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.MyContact;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class ContactAllXML implements XMLInterface {

	/**
	 * Parser.substitute receives a list of maps under CONTACTS for the outer repeat block and,
	 * inside each contact map, a list under PHONE_NUMBERS for the inner block.
	 */
	private static final String XML =
	"<contactAll>" +
		"<?repeat CONTACTS?>" +
		"<contact>" +
			"<id><?ID?></id>" +
			"<displayName><?DISPLAY_NAME?></displayName>" +
			"<hasIcon><?HAS_ICON?></hasIcon>" +
			"<street><?STREET?></street>" +
			"<city><?CITY?></city>" +
			"<country><?COUNTRY?></country>" +
			"<?repeat PHONE_NUMBERS?>" +
			"<phoneNumberItem>" +
				"<id><?ID?></id>" + 
				"<phoneNumber><?PHONE_NUMBER?></phoneNumber>" +
				"<phoneType><?PHONE_TYPE?></phoneType>" +
			"</phoneNumberItem>" +
			"</repeat>" +
	    "</contact>" +
		"</repeat>" +
		"<deviceId><?DEVICE_ID?></deviceId>" +
		"<deviceName><?DEVICE_NAME?></deviceName>" +
		"<time><?TIME?></time>" +
	"</contactAll>";

	private String receiverDeviceId;
	private List<MyContact> contacts;
	private Context context;
	
	public ContactAllXML(List<MyContact> contacts, String receiverDeviceId, Context context) {
		this.contacts = contacts;
		this.receiverDeviceId = receiverDeviceId;
		this.context = context;
	}
	
	public byte[] get() throws Exception {
		MyDevice device = MyDeviceManager.getInstance().get();
		HashMap<String, Object> values = new HashMap<String, Object>();
		
        /* CONTACTS */
		List<HashMap<String, Object>> xmlContacts = new ArrayList<HashMap<String, Object>>();
		// The list is stored before it is filled; the map holds the same reference, so contacts
		// added later still reach the template.
		values.put("CONTACTS", xmlContacts);
		int i = 0;
		// An empty contacts list leaves CONTACTS empty; a null list, or a contact whose
		// getPhoneNumbers returns null, throws NullPointerException.
		for (i = 0; i < contacts.size(); i++) {
			MyContact contact = contacts.get(i);
			HashMap<String, Object> hm = new HashMap<String, Object>();
			xmlContacts.add(hm);

			// Unlike the device name, contact fields are not URL-encoded, so they go into the XML
			// as given.
			hm.put("ID", contact.getId());
			hm.put("DISPLAY_NAME", contact.getDisplayName());
			// The image flag is sent as the text 1 or 0 rather than as a boolean.
			hm.put("HAS_ICON", (contact.isHasImage()?"1":"0"));
			hm.put("STREET", contact.getStreet());
			hm.put("CITY", contact.getCity());
			hm.put("COUNTRY", contact.getCountry());
			
			List<ContactPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
			List<HashMap<String, Object>> xmlPhoneNumbers  = new ArrayList<HashMap<String, Object>>();
			hm.put("PHONE_NUMBERS", xmlPhoneNumbers);
			int j = 0;
			for (j = 0; j < phoneNumbers.size(); j++) {
				HashMap<String, Object> hm2 = new HashMap<String, Object>();
				xmlPhoneNumbers.add(hm2);
				// Each phone item's ID is filled from the number's getContactId.
				hm2.put("ID", phoneNumbers.get(j).getContactId());
				hm2.put("PHONE_NUMBER", phoneNumbers.get(j).getNumber());
				hm2.put("PHONE_TYPE", phoneNumbers.get(j).getType());
			}
		}
		
		values.put("TIME", (new Date()).getTime());
		values.put("DEVICE_ID", device.getId());
		values.put("DEVICE_NAME", URLEncoder.encode(device.getName(), "UTF-8"));
		Parser ps = new Parser();
		String xml = ps.substitute(XML, values);
		byte[] b = xml.getBytes("UTF-8");
		return XmlUtils.container(device.getId(), receiverDeviceId, b, context);
	}

}
