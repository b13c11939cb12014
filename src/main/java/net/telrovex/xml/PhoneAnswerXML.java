/*
 * Produces the command message whose root element is phoneAnswer. get() collects the local
 * device's id and URL-encoded name and the current time, substitutes them into the template
 * through Parser, and wraps the UTF-8 bytes with XmlUtils.container, addressed from this device to
 * receiverDeviceId.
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
 * Phone Answer XML.
 *
 */
public final class PhoneAnswerXML implements XMLInterface {

    private static final String XML = "<phoneAnswer>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneAnswer>";

    private String receiverDeviceId;
    private Context context;

    public PhoneAnswerXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * The device comes from MyDeviceManager at call time. If get() returns null, getId() throws
     * here, before any XML is produced.
     */
    public byte[] get() throws Exception {
        MyDevice myDevice= MyDeviceManager.getInstance().get();
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("TIME", new Date().getTime());
        root.put("DEVICE_ID",myDevice.getId());
        root.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(),  "UTF-8"));
        Parser parser=new Parser();
        byte[] data=parser.substitute(XML, root).getBytes("UTF-8");
        return XmlUtils.container(myDevice.getId(),this.receiverDeviceId,data,this.context);
    }
}
