/*
 * Turns a notification posted on another device into a MyNotification and adds it to
 * NotificationReceiverManager. Only authorized devices with receiving notifications enabled are
 * accepted. The method reads URL-encoded text fields, flag fields, an optional list of action
 * labels, the sender's id, time and numeric id, filling in defaults where parsing fails. The lock
 * keeps one notification at a time in flight through this digester.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationReceiverManager;

public final class NotificationDigester implements MessageDigesterInterface{
	
	private final String className=NotificationDigester.class.getName();
	private static final NotificationDigester instance=new NotificationDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();

	private NotificationDigester(){}
	
	public static NotificationDigester getInstance(){
		return instance;
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</notification>")){
                    String deviceId=TextUtils.getSubstring(request,"<deviceId>","</deviceId>");
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    // Requests from unknown devices, or from devices with receiving turned off,
                    // are dropped without logging.
                    if (device==null || !device.isReceiveNotifications())
                        return;
                    MyNotification mynotification=new MyNotification();
                    mynotification.setDeviceId(deviceId);
                    mynotification.setDeviceName(URLDecoder.decode(TextUtils.getSubstring(request,"<deviceName>","</deviceName>"), "UTF-8"));
                    mynotification.setPackageName(TextUtils.getSubstring(request,"<packageName>","</packageName>"));
                    mynotification.setAppName(TextUtils.getSubstring(request,"<appName>","</appName>"));
                    mynotification.setTickerText(URLDecoder.decode(TextUtils.getSubstring(request,"<ticker>","</ticker>"), "UTF-8"));
                    mynotification.setTitle(URLDecoder.decode(TextUtils.getSubstring(request,"<title>","</title>"), "UTF-8"));
                    mynotification.setExtraText(URLDecoder.decode(TextUtils.getSubstring(request,"<text>","</text>"), "UTF-8"));
                    String isDialerStr=TextUtils.getSubstring(request,"<isDialer>","</isDialer>");
                    // Any value other than "0", including an absent tag, marks the notification as
                    // a dialer one. The raw string is kept for the dialer status below, and isSMS
                    // follows the same rule.
                    mynotification.setDialer(!"0".equals(isDialerStr));
                    mynotification.setSMS(!"0".equals(TextUtils.getSubstring(request,"<isSMS>","</isSMS>")));
                    // Reply support works the other way: only an exact "1" enables it, so a
                    // missing tag means no reply.
                    boolean haveReply="1".equals(TextUtils.getSubstring(request,"<notificationHaveReply>","</notificationHaveReply>"));
                    mynotification.setHaveReply(haveReply);
                    String actions=TextUtils.getSubstring(request,"<notificationActions>","</notificationActions>");
                    if (actions!=null){
                        // Splitting on the opening tag leaves a leading piece before the first
                        // action. For example,
                        // "<notificationAction><actionText>Ok</actionText>..." gives "" first,
                        // which has no actionText and is skipped, and each later piece yields one
                        // action.
                        String[] actionsArray=actions.split("<notificationAction>");
                        List<NotificationAction> actionsList=new ArrayList<>();
                        mynotification.setActions(actionsList);
                        for (String action:actionsArray){
                            if (action.indexOf("<actionText>")==-1)
                                continue;
                            String actionText=TextUtils.getSubstring(action,"<actionText>","</actionText>");
                            NotificationAction notificationAction=new NotificationAction();
                            // Action labels are stored as received, not URL-decoded.
                            notificationAction.setText(actionText);
                            actionsList.add(notificationAction);
                        }
                    }
                    String myId=TextUtils.getSubstring(request,"<notificationMyId>","</notificationMyId>");
                    // The id is optional here; without it, myId is left unset.
                    if (myId!=null)
                        mynotification.setMyId(URLDecoder.decode(myId,"UTF-8"));
                    // For dialer notifications, the raw isDialer value, e.g. "2", doubles as the
                    // call status.
                    if (mynotification.isDialer())
                        mynotification.setDialerStatus(isDialerStr);
                    // A missing or non-numeric time falls back to the current time; otherwise it
                    // is read as milliseconds.
                    String time=TextUtils.getSubstring(request,"<time>","</time>");
                    try {
                        long l=Long.parseLong(time);
                        mynotification.setTime(new Date(l));
                    }
                    catch (Throwable tr){
                        mynotification.setTime(new Date());
                    }
                	try {
                		// Any parse failure here, e.g. an empty tag, gives id -1 rather than
                		// dropping the notification.
                		int id = Integer.parseInt(TextUtils.getSubstring(request,"<notificationId>","</notificationId>"));
                		mynotification.setId(id);
                	}
                	catch (Throwable tr) {
                		mynotification.setId(-1);
                	}
                    NotificationReceiverManager.getInstance().add(mynotification);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
