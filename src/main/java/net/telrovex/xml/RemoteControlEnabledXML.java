package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * Tells receiverDeviceId that remote control is on; the XML is wrapped by XmlUtils.container.
 */
final public class RemoteControlEnabledXML implements XMLInterface {

    private final static String XML = "<remoteControlEnabled>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<time><?TIME?></time>"
            + "</remoteControlEnabled>";

    private Context context;
    private String receiverDeviceId;

    public RemoteControlEnabledXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        // URL-encoded so markup characters in the name cannot break the message.
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));

        byte[] xml = new Parser().substitute(XML,m).getBytes("UTF-8");

        // The container is addressed from this device's id to the receiver.
        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml, context);
    }

}
