/*
 * Produces the command message whose root element is phoneHangUp. It carries only the sender's
 * device id, its URL-encoded name and the current time. get() fills the template through Parser
 * and hands the UTF-8 bytes to XmlUtils.container, addressed to receiverDeviceId.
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
 * Phone Hang Up XML.
 *
 */
public final class PhoneHangUpXML implements  XMLInterface {

    private static final String XML = "<phoneHangUp>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneHangUp>";

    private String receiverDeviceId;
    private Context context;

    public PhoneHangUpXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * Each call builds a new map and Parser, so an instance can be reused, and every message gets
     * a new timestamp.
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
