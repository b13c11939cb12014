/*
 * Produces the message asking receiverDeviceId to dismiss the notification named by
 * notificationMyId. get() takes the local device from the MyDeviceManager singleton and fills the
 * id, the current time and the local id and name into the template. It converts the text to UTF-8
 * and wraps it through XmlUtils.container.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class NotificationDismissXML implements XMLInterface {

    private String notificationMyId = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<notificationDismiss>" +
            "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</notificationDismiss>";

    /**
     * The receiver id comes first and the notification id second, so swapping the two String
     * arguments still compiles but addresses the wrong device.
     */
    public NotificationDismissXML(String receiverDeviceId, String notificationMyId, Context context) {
        this.notificationMyId = notificationMyId;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("NOTIFICATION_MY_ID", URLEncoder.encode(notificationMyId));
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
