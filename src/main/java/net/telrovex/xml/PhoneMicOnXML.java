/*
 * Produces the command message whose root element is phoneMicOn. get() fills the template with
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
 * Phone Turn Mic On XML.
 *
 */
public final class PhoneMicOnXML implements XMLInterface{

    private static final String XML = "<phoneMicOn>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneMicOn>";

    private String receiverDeviceId;
    private Context context;

    public PhoneMicOnXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * The exceptions from encode, getBytes and container are not caught here, because the method
     * declares throws Exception and leaves them to the caller.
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
