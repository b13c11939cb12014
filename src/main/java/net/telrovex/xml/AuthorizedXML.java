/*
 * Builds the authorized message for a receiving device. It carries no payload beyond this device's
 * id, its UTF-8 URL-encoded name and the current time in milliseconds. Like the other builders
 * here, it is wrapped by XmlUtils.container with the sender and receiver ids.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class AuthorizedXML implements XMLInterface {

	private static final String XML =
	"<authorized>" +
		"<deviceId><?DEVICE_ID?></deviceId>" +
		"<deviceName><?DEVICE_NAME?></deviceName>" +
		"<time><?TIME?></time>" +
	"</authorized>";

	private String receiverDeviceId;
	private Context context;
	
	public AuthorizedXML(String receiverDeviceId, Context context) {
		this.receiverDeviceId = receiverDeviceId;
		this.context = context;
	}
	
	public byte[] get() throws Exception {
		MyDevice device = MyDeviceManager.getInstance().get();
		HashMap<String, Object> values = new HashMap<String, Object>();
		// The time is epoch milliseconds from the device clock at the moment get runs, so each
		// call produces a new timestamp.
		values.put ("TIME", (new Date()).getTime());
		values.put("DEVICE_ID", device.getId());
		values.put("DEVICE_NAME", URLEncoder.encode(device.getName(), "UTF-8"));
		Parser ps = new Parser();
		String xml = ps.substitute(XML, values);
		byte[] b = xml.getBytes("UTF-8");
		return XmlUtils.container(device.getId(), receiverDeviceId, b, context);
	}

}
