/*
 * Builds the message that sends clipboard text to a receiving device. get URL-encodes the text and
 * the device name as UTF-8, adds the current time and this device's id, fills the template, and
 * wraps the UTF-8 bytes with XmlUtils.container.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class ClipboardXML implements XMLInterface {

	private static final String XML =
	"<clipboard>" +
		"<text><?TEXT?></text>" +
		"<deviceId><?DEVICE_ID?></deviceId>" +
		"<deviceName><?DEVICE_NAME?></deviceName>" +
		"<time><?TIME?></time>" +
	"</clipboard>";

	private String receiverDeviceId;
	private String text;
	private Context context;
	
	public ClipboardXML(String text, String receiverDeviceId, Context context) {
		this.text = text;
		this.receiverDeviceId = receiverDeviceId;
		this.context = context;
	}
	
	public byte[] get() throws Exception {
		MyDevice device = MyDeviceManager.getInstance().get();
		HashMap<String, Object> values = new HashMap<String, Object>();
		// URL-encoding keeps markup characters in the text from breaking the XML; for example,
		// "a<b c" becomes "a%3Cb+c". Null text makes URLEncoder throw NullPointerException.
		values.put("TEXT", URLEncoder.encode(text, "UTF-8"));
		values.put("TIME", (new Date()).getTime());
		values.put("DEVICE_ID", device.getId());
		values.put("DEVICE_NAME", URLEncoder.encode(device.getName(), "UTF-8"));
		Parser ps = new Parser();
		String xml = ps.substitute(XML, values);
		byte[] b = xml.getBytes("UTF-8");
		return XmlUtils.container(device.getId(), receiverDeviceId, b, context);
	}

}
