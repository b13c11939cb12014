/*
 * Produces the message reporting that a notification was removed, sent to receiverDeviceId. get()
 * copies the notification's ids, app package and name, title, ticker and text into a map, then
 * adds the current time and the local device from MyDeviceManager. It fills the template and wraps
 * the UTF-8 bytes with XmlUtils.container. Title, ticker and text are only put when present.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.notification.MyNotification;

public final class NotificationRemovedXML implements XMLInterface {

    private MyNotification myNotification = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<notificationRemoved>" +
            "<notificationId><?NOTIFICATION_ID?></notificationId>" +
            "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
            "<packageName><?APP_PACKAGE?></packageName>" +
            "<appName><?APP_NAME?></appName>" +
            "<title><?TITLE?></title>" +
            "<ticker><?TICKER?></ticker>" +
            "<text><?TEXT?></text>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</notificationRemoved>";

    public NotificationRemovedXML(MyNotification myNotification, String receiverDeviceId, Context context) {
        this.myNotification = myNotification;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        // The numeric id becomes a string by concatenation with an empty string.
        hm.put("NOTIFICATION_ID", ""+myNotification.getId());

        // A null local id is replaced by an empty string on the notification object itself, so the
        // encode call below never gets null and the change remains after get() returns.
        if(myNotification.getMyId()==null){
            myNotification.setMyId("");
        }
        hm.put("NOTIFICATION_MY_ID", URLEncoder.encode(myNotification.getMyId()));
        hm.put("APP_PACKAGE", myNotification.getPackageName());
        hm.put("APP_NAME", myNotification.getAppName());
        // The title falls back to the extra title; when both are null, no TITLE entry is put, and
        // TICKER and TEXT below are likewise left out when null.
        if(myNotification.getTitle()!=null) {
            hm.put("TITLE", URLEncoder.encode(myNotification.getTitle(), "UTF-8"));
        }else if(myNotification.getExtraTitle()!=null) {
            hm.put("TITLE", URLEncoder.encode(myNotification.getExtraTitle(), "UTF-8"));
        }
        if(myNotification.getTickerText()!=null)
            hm.put("TICKER", URLEncoder.encode(myNotification.getTickerText(),"UTF-8"));
        if(myNotification.getExtraText()!=null)
            hm.put("TEXT", URLEncoder.encode(myNotification.getExtraText(),"UTF-8"));
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
