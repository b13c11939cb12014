/*
 * Produces the reply to a message, identified by messageId, for receiverDeviceId. get() takes the
 * local device from the MyDeviceManager singleton and fills the id, the current time and the local
 * id and name into the template. It encodes the text as UTF-8 and wraps it with
 * XmlUtils.container.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class MessageReplyXML implements XMLInterface {

    /**
     * Both fields start as empty strings, but the constructor always overwrites them, so they hold
     * whatever the caller passed, null included.
     */
    private String messageId = "";
    private String receiverDeviceId = "";
    private Context context;

    private static final String XML = "<messageReply>" +
            "<id><?ID?></id>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</messageReply>";

    public MessageReplyXML(String messageId, String receiverDeviceId, Context context) {
        this.messageId = messageId;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("ID", messageId);
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
