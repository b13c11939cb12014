/*
 * Produces the command message whose root element is phoneMicOff. get() fills the template with
 * this device's id, its URL-encoded name and the current time through Parser. It then wraps the
 * UTF-8 bytes with XmlUtils.container, using this device as sender and receiverDeviceId as target.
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
 * Phone Turn Mic Off XML.
 *
 */
public final class PhoneMicOffXML implements XMLInterface {

    private static final String XML = "<phoneMicOff>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneMicOff>";

    private String receiverDeviceId;
    private Context context;

    public PhoneMicOffXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * The same device id is used both inside the XML and as the sender argument of container. Both
     * values come from the single lookup at the start of get().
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
