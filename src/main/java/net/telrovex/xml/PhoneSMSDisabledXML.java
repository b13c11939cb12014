/*
 * Produces the message whose root element is phoneDisabled. get() puts this device's id, its
 * URL-encoded name and the current time into the template through Parser, and wraps the UTF-8
 * bytes with XmlUtils.container addressed to receiverDeviceId.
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
 * Phone disables his receiving SMS functionalities.
 *
 */
public final class PhoneSMSDisabledXML implements XMLInterface {

    /**
     * The root element is phoneDisabled, not a name containing SMS. The receiving side must match
     * this exact tag, which differs from phoneEnabled only in its prefix word.
     */
    private static final String XML = "<phoneDisabled>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneDisabled>";

    private String receiverDeviceId;
    private Context context;

    public PhoneSMSDisabledXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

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
