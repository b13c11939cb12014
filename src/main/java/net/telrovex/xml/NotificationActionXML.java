/*
 * Produces the message that sends an action on a notification, with free text, to
 * receiverDeviceId. get() reads the local device from the MyDeviceManager singleton and fills the
 * notification id, the text, the current time and the local id and name into the template. It
 * encodes the result as UTF-8 and wraps it with XmlUtils.container.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class NotificationActionXML implements XMLInterface {

    private String text = null;
    private String notificationMyId = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<notificationAction>" +
            "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
            "<text><?TEXT?></text>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</notificationAction>";

    /**
     * The receiver id is the second argument and the notification id the third, an order that
     * differs from the fields.
     */
    public NotificationActionXML(String text, String receiverDeviceId, String notificationMyId, Context context) {
        this.text = text;
        this.notificationMyId = notificationMyId;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("NOTIFICATION_MY_ID", URLEncoder.encode(notificationMyId));
        // The text is URL-encoded so markup characters in it cannot break the template.
        hm.put("TEXT", URLEncoder.encode(text,"UTF-8"));
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
