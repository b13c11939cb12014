/*
 * Builds the message that carries one app's icon to a receiving device. get fills the template
 * with the URL-encoded package name, the icon bytes converted by Utils.byte2String, the current
 * time in milliseconds, and this device's id and URL-encoded name. It then encodes the text as
 * UTF-8 and passes it to XmlUtils.container with the sender and receiver ids.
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

public final class AppIconXML implements XMLInterface {

	/**
	 * Parser.substitute replaces each <?NAME?> marker with the value stored under NAME in the map.
	 */
	private static final String XML =
	"<appIcon>" +
		"<packageName><?APP_PACKAGE?></packageName>" +
		"<iconDataStart><?ICON_DATA?></iconDataEnd>" +
		"<deviceId><?DEVICE_ID?></deviceId>" +
		"<deviceName><?DEVICE_NAME?></deviceName>" +
		"<time><?TIME?></time>" +
	"</appIcon>";

	private String receiverDeviceId;
	private String packageName;
	private byte[] iconData;
	private Context context;
	
	/**
	 * The receiver id comes first here, as in ContactIconXML, whereas ClipboardXML takes it after
	 * the text.
	 */
	public AppIconXML(String receiverDeviceId, String packageName, byte[] iconData, Context context) {
		this.packageName = packageName;
		this.iconData = iconData;
		this.receiverDeviceId = receiverDeviceId;
		this.context = context;
	}
	
	public byte[] get() throws Exception {
		// Requires MyDeviceManager to hold this device's record; a null record would throw at
		// device.getId().
		MyDevice device = MyDeviceManager.getInstance().get();
		HashMap<String, Object> values = new HashMap<String, Object>();
		// The one-argument URLEncoder.encode uses the platform default charset, while the device
		// name below is encoded explicitly as UTF-8.
		values.put ("APP_PACKAGE", URLEncoder.encode(packageName));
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
