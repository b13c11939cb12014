/*
 * Builds a command message with no payload beyond the sender's identity and a timestamp. get()
 * reads the local device, fills the three placeholders, renders the template through Parser and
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
 * Phone Answer HandsFree XML.
 *
 */
public final class PhoneAnswerHandsFreeXML implements XMLInterface {

    /**
     * The fields are the same as in the other phone command templates in this package, so the root
     * element name alone identifies the command.
     */
    private static final String XML = "<phoneAnswerHandsFree>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</phoneAnswerHandsFree>";

    private String receiverDeviceId;
    private Context context;

    public PhoneAnswerHandsFreeXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    /**
     * DEVICE_NAME is URL-encoded in UTF-8, while DEVICE_ID and TIME, the epoch milliseconds taken
     * now, are inserted as they are.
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
