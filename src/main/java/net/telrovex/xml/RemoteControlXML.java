package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * Remote control command of the given type, wrapped for receiverDeviceId by XmlUtils.container.
 */
final public class RemoteControlXML implements XMLInterface {

    private final static String XML = "<remoteControl>"
            + "<remoteControlType><?TYPE?></remoteControlType>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<time><?TIME?></time>"
            + "</remoteControl>";

    private int type;
    private Context context;
    private String receiverDeviceId;

    public RemoteControlXML(int type, String receiverDeviceId, Context context) {
        this.type = type;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        // The int is written as decimal text, so type 3 becomes "3".
        m.put("TYPE", ""+type);
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        // URL-encoded so markup characters in the name cannot break the message.
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));

        byte[] xml = new Parser().substitute(XML,m).getBytes("UTF-8");

        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml, context);
    }


}
