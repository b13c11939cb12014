/*
 * Builds a message that carries a piece of text to the receiving device. get() URL-encodes the
 * text and the local device name, adds the device id and the current time, and substitutes them
 * into the template through Parser. It then wraps the UTF-8 bytes with XmlUtils.container,
 * addressed from this device to receiverDeviceId.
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
 * Open URL from Android.
 *
 */
public final class OpenInBrowserXML implements XMLInterface {

    private static final String XML = "<openInBrowser>" +
            "<text><?TEXT?></text>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</openInBrowser>";

    private String text;
    private String receiverDeviceId;
    private Context context;

    public OpenInBrowserXML(String text, String receiverDeviceId, Context context) {
        this.text = text;
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * The device and the timestamp are read when get() is called, not at construction. A null text
     * makes encode throw before any XML is built.
     */
    public byte[] get() throws Exception {
        MyDevice myDevice= MyDeviceManager.getInstance().get();
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("TEXT",URLEncoder.encode(this.text, "UTF-8"));
        root.put("TIME", new Date().getTime());
        root.put("DEVICE_ID",myDevice.getId());
        root.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(), "UTF-8"));
        Parser parser=new Parser();
        byte[] data=parser.substitute(XML, root).getBytes("UTF-8");
        return XmlUtils.container(myDevice.getId(),this.receiverDeviceId,data,this.context);
    }
}
