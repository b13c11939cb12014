/*
 * Builds the message that replies to a notification with text. get() fills the template's
 * placeholders from the constructor's fields and from the local device. It renders the result
 * through Parser and passes the UTF-8 bytes to XmlUtils.container together with the sender and
 * receiver device ids. The constructor only stores its arguments, so the device lookup and the
 * timestamp happen when get() is called.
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
 * Send a reply for a notification.
 *
 */
public final class NotificationReplyXML implements XMLInterface {

    /**
     * Each <?NAME?> placeholder must match a key that get() puts into the map.
     */
    private static final String XML = "<notificationReply>" +
            "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
            "<text><?TEXT?></text>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</notificationReply>";

    private String text;
    private String notificationMyId;
    private String receiverDeviceId;
    private Context context;

    public NotificationReplyXML(String text, String receiverDeviceId, String notificationMyId, Context context) {
        this.text = text;
        this.notificationMyId=notificationMyId;
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    public byte[] get() throws Exception {
        MyDevice myDevice= MyDeviceManager.getInstance().get();
        Map<String, Object> root = new HashMap<String, Object>();
        // The notification id and the reply text are URL-encoded before substitution, so
        // characters such as < or & reach the template as percent escapes, not as markup. A null
        // in either field makes encode throw before anything is built.
        root.put("NOTIFICATION_MY_ID", URLEncoder.encode(this.notificationMyId));
        root.put("TEXT",URLEncoder.encode(this.text));
        // TIME is the current epoch milliseconds, so payloads built by separate calls can differ.
        root.put("TIME", new Date().getTime());
        root.put("DEVICE_ID",myDevice.getId());
        root.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(), "UTF-8"));
        Parser parser=new Parser();
        byte[] data=parser.substitute(XML, root).getBytes("UTF-8");
        return XmlUtils.container(myDevice.getId(),this.receiverDeviceId,data,this.context);
    }
}
