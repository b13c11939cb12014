/*
 * Produces the command message whose root element is phoneRingMute. get() reads the local device,
 * puts its id, its URL-encoded name and the current time into the template through Parser, and
 * wraps the UTF-8 bytes with XmlUtils.container for receiverDeviceId.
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
 * Phone Ring Mute XML.
 *
 */
public final class PhoneRingMuteXML implements XMLInterface {

    private static final String XML = "<phoneRingMute>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneRingMute>";

    private String receiverDeviceId;
    private Context context;

    public PhoneRingMuteXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * TIME is a long in epoch milliseconds from Date, and Parser renders it into the time element.
     * The device name is encoded so that its characters cannot break the XML.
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
