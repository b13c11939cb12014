/*
 * Serializes a MyNotification for a receiving device. get() copies the notification's ids, app
 * info, text fields, flags and action labels into a map, fills the template through Parser, and
 * wraps the UTF-8 bytes with XmlUtils.container, using the local device id as sender. Free-text
 * fields are URL-encoded before substitution. IS_SMS and HAVE_REPLY are written as "0" or "1",
 * while a dialer notification puts its dialer status into IS_DIALER. get() also writes to the
 * notification itself when its MyId is null.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.notification.MyNotification;

/**
 * Send the notification data.
 *
 */
public final class NotificationXML implements XMLInterface {

    private MyNotification myNotification;
    private String receiverDeviceId;
    private Context context;
    /**
     * The <?repeat ACTIONS?> ... </repeat> span pairs with the ACTIONS list built in get(), and
     * each list entry supplies its own ACTION_TEXT key. The element names here are the wire format
     * the receiver reads.
     */
    private static final String XML = "<notification>" +
            "<notificationId><?NOTIFICATION_ID?></notificationId>" +
            "<notificationMyId><?NOTIFICATION_MY_ID?></notificationMyId>" +
            "<isDialer><?IS_DIALER?></isDialer>" +
            "<callerName><?NOTIFICATION_CALLER_NAME?></callerName>" +
            "<callerNumber><?NOTIFICATION_CALLER_NUMBER?></callerNumber>" +
            "<packageName><?APP_PACKAGE?></packageName>" +
            "<appName><?APP_NAME?></appName>" +
            "<title><?TITLE?></title>" +
            "<ticker><?TICKER?></ticker>" +
            "<text><?TEXT?></text>" +
            "<isSMS><?IS_SMS?></isSMS>" +
            "<notificationHaveReply><?HAVE_REPLY?></notificationHaveReply>" +
            "<notificationActions><?repeat ACTIONS?>" +
                "<notificationAction><actionText><?ACTION_TEXT?></actionText></notificationAction>" +
             "</repeat></notificationActions>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</notification>";

    public NotificationXML(MyNotification myNotification, String receiverDeviceId, Context context) {
        this.myNotification = myNotification;
        this.receiverDeviceId=receiverDeviceId;
        this.context=context;
    }

    public byte[] get() throws Exception {
        MyDevice myDevice=MyDeviceManager.getInstance().get();
        Map<String, Object> root = new HashMap<String, Object>();
        // The numeric id becomes a string through concatenation with an empty string. The package
        // and app names on the next lines go into the map without URL encoding.
        root.put("NOTIFICATION_ID", ""+this.myNotification.getId());
        // A null MyId is replaced by an empty string on the notification object itself, so the
        // change outlives this call. It also means encode on the next line never gets null.
        if (this.myNotification.getMyId()==null)
            this.myNotification.setMyId("");
        root.put("NOTIFICATION_MY_ID",URLEncoder.encode(this.myNotification.getMyId()));
        root.put("APP_PACKAGE",this.myNotification.getPackageName());
        root.put("APP_NAME",this.myNotification.getAppName());
        // Title, ticker, extra text and the caller are added only when non-null, because encoding null would
        // throw. Otherwise their keys are left out of the map.
        if (this.myNotification.getTitle()!=null)
            root.put("TITLE",URLEncoder.encode(this.myNotification.getTitle(), "UTF-8"));
        if (this.myNotification.getTickerText()!=null)
            root.put("TICKER",URLEncoder.encode(this.myNotification.getTickerText(), "UTF-8"));
        if (this.myNotification.getExtraText()!=null)
            root.put("TEXT",URLEncoder.encode(this.myNotification.getExtraText(), "UTF-8"));
        if (this.myNotification.getCallerName()!=null)
            root.put("NOTIFICATION_CALLER_NAME",URLEncoder.encode(this.myNotification.getCallerName(), "UTF-8"));
        if (this.myNotification.getCallerNumber()!=null)
            root.put("NOTIFICATION_CALLER_NUMBER",URLEncoder.encode(this.myNotification.getCallerNumber(), "UTF-8"));
        root.put("TIME", new Date().getTime());
        root.put("DEVICE_ID",myDevice.getId());
        root.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(),"UTF-8"));
        // A dialer notification sends getDialerStatus() as it is, and every other notification
        // sends "0". Unlike IS_SMS and HAVE_REPLY, this field is therefore not limited to "0" or
        // "1".
        if (this.myNotification.isDialer())
            root.put("IS_DIALER",this.myNotification.getDialerStatus());
        else
            root.put("IS_DIALER","0");
        if (this.myNotification.isSMS())
            root.put("IS_SMS","1");
        else
            root.put("IS_SMS","0");
        // The test is negated: HAVE_REPLY is "1" when isHaveReply() is true and "0" otherwise.
        if (!this.myNotification.isHaveReply())
            root.put("HAVE_REPLY","0");
        else
            root.put("HAVE_REPLY","1");
        // ACTIONS is put into the map only when the list is non-null and non-empty. For example,
        // two actions with the texts "Reply" and "Mark read" give a list of two maps, each holding
        // one ACTION_TEXT entry. Action texts are not URL-encoded.
        if (this.myNotification.getActions()!=null && this.myNotification.getActions().size()>0) {
            List<Map<String,String>> actions=new ArrayList<Map<String,String>>();
            root.put("ACTIONS",actions);
            for (int i=0;i<this.myNotification.getActions().size();i++){
                Map<String,String> action=new HashMap<String,String>();
                // The map is added to the list before it is filled. This works because the list
                // holds a reference to the same map object.
                actions.add(action);
                action.put("ACTION_TEXT",this.myNotification.getActions().get(i).getText());
            }
        }
        Parser parser=new Parser();
        byte[] data=parser.substitute(XML, root).getBytes("UTF-8");
        return XmlUtils.container(myDevice.getId(),this.receiverDeviceId,data,this.context);
    }
}
