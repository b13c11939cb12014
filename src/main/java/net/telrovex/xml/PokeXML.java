package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.Utils;

/**
 * Poke message carrying a message id, wrapped for receiverDeviceId by XmlUtils.container.
 */
final public class PokeXML extends Object implements XMLInterface {

    private final static String XML = "<poke>"
            + "<id><?ID?></id>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<time><?TIME?></time>"
            + "</poke>";

    private Context context;
    private String receiverDeviceId;

    public PokeXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        // Each get() call asks Utils.getMessageId() for its own id.
        m.put("ID", Utils.getMessageId());
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        // URL-encoded so the name cannot break the XML; "My Phone" becomes "My+Phone".
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));

        byte[] xml = new Parser().substitute(XML, m).getBytes("UTF-8");

        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml, context);
    }

}
