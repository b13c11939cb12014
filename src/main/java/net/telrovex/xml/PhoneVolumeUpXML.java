/*
 * Produces the command message whose root element is phoneVolumeUp. get() collects the local
 * device's id and URL-encoded name and the current time, renders the template through Parser, and
 * passes the UTF-8 bytes to XmlUtils.container addressed to receiverDeviceId.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * Phone Volume Up XML.
 *
 */
public final class PhoneVolumeUpXML implements XMLInterface {

    private static final String XML = "<phoneVolumeUp>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneVolumeUp>";

    private String receiverDeviceId;
    private Context context;

    public PhoneVolumeUpXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * The substituted string is turned into bytes with UTF-8, the same charset used to encode the
     * device name. The bytes are then wrapped by container, not returned raw.
     */
    public byte[] get() throws Exception {
        MyDevice myDevice= MyDeviceManager.getInstance().get();
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("TIME", new Date().getTime());
        root.put("DEVICE_ID",myDevice.getId());
        root.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(), "UTF-8"));
        Parser parser=new Parser();
        byte[] data=parser.substitute(XML, root).getBytes("UTF-8");
        return XmlUtils.container(myDevice.getId(),this.receiverDeviceId,data,this.context);
    }
}
