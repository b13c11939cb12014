/*
 * Serialises a chat message for receiverDeviceId. Unlike the other builders, get() takes the
 * sender id, sender name and time from the MyMessage itself rather than from the local device. The
 * container is therefore addressed from the message's own device id.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.message.MyMessage;

public final class MessageXML implements XMLInterface {

    private MyMessage myMessage = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<message>" +
            "<text><?TEXT?></text>" +
            "<id><?ID?></id>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</message>";

    public MessageXML(MyMessage myMessage, String receiverDeviceId, Context context) {
        this.myMessage = myMessage;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        HashMap hm = new HashMap<>();
        // Text and sender name are URL-encoded as UTF-8 so markup characters in them cannot break
        // the template; TIME is the message's own timestamp in milliseconds.
        hm.put("TEXT", URLEncoder.encode(myMessage.getText(),"UTF-8"));
        hm.put("ID", myMessage.getId());
        hm.put("TIME", myMessage.getTime().getTime());
        hm.put("DEVICE_ID", myMessage.getDeviceId());
        hm.put("DEVICE_NAME", URLEncoder.encode(myMessage.getDeviceName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(myMessage.getDeviceId(),receiverDeviceId, xmlData, context);
    }

}
