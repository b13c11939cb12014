/*
 * Builds the message carrying one contact's icon to a receiving device. get puts into the template
 * the URL-encoded contact id, the icon bytes converted by Utils.byte2String, the current time, and
 * this device's id and UTF-8 URL-encoded name. It then wraps the UTF-8 bytes with
 * XmlUtils.container, with this device as the sender.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.Utils;

public final class ContactIconXML implements XMLInterface {

	private static final String XML =
	"<contactIcon>" +
		"<id><?CONTACT_ID?></id>" +
		"<iconDataStart><?ICON_DATA?></iconDataEnd>" +
		"<deviceId><?DEVICE_ID?></deviceId>" +
		"<deviceName><?DEVICE_NAME?></deviceName>" +
		"<time><?TIME?></time>" +
	"</contactIcon>";

	private String receiverDeviceId;
	private String contactId;
	private byte[] iconData;
	private Context context;
	
	/**
	 * The argument order differs from ClipboardXML and ContactAllXML: the receiver id comes first,
	 * before the contact id.
	 */
	public ContactIconXML(String receiverDeviceId, String contactId, byte[] iconData, Context context) {
		this.contactId = contactId;
		this.iconData = iconData;
		this.receiverDeviceId = receiverDeviceId;
		this.context = context;
	}
	
	public byte[] get() throws Exception {
		MyDevice device = MyDeviceManager.getInstance().get();
		HashMap<String, Object> values = new HashMap<String, Object>();
		// Uses the default-charset form of URLEncoder.encode, while the device name is encoded
		// explicitly as UTF-8.
		values.put ("CONTACT_ID", URLEncoder.encode(contactId));
		values.put ("ICON_DATA", Utils.byte2String(iconData));
		values.put ("TIME", (new Date()).getTime());
		values.put("DEVICE_ID", device.getId());
		values.put("DEVICE_NAME", URLEncoder.encode(device.getName(), "UTF-8"));
		Parser ps = new Parser();
		String xml = ps.substitute(XML, values);
		byte[] b = xml.getBytes("UTF-8");
		return XmlUtils.container(device.getId(), receiverDeviceId, b, context);
	}

}
