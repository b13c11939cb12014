/*
 * Reports that a notification was removed on another device by building a MyNotification from the
 * request and passing it to NotificationReceiverManager.removed. It reads the same text fields, id
 * and time as NotificationDigester, but not the dialer, SMS, reply or action fields. It uses
 * deviceId and deviceName exactly as sent, with no DeviceManager lookup. Errors are logged and
 * swallowed.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Date;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationReceiverManager;

public final class NotificationRemovedDigester implements MessageDigesterInterface{
	
	private final String className=NotificationRemovedDigester.class.getName();
	private static final NotificationRemovedDigester instance=new NotificationRemovedDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();

	private NotificationRemovedDigester(){}
	
	public static NotificationRemovedDigester getInstance(){
		return instance;
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</notificationRemoved>")){
                    MyNotification mynotification=new MyNotification();
                    mynotification.setDeviceId(TextUtils.getSubstring(request,"<deviceId>","</deviceId>"));
                    // The decoded fields are read without null checks. If a missing deviceName,
                    // ticker, title or text tag makes getSubstring yield null, decode throws and
                    // the whole removal is only logged.
                    mynotification.setDeviceName(URLDecoder.decode(TextUtils.getSubstring(request,"<deviceName>","</deviceName>"), "UTF-8"));
                    mynotification.setPackageName(TextUtils.getSubstring(request,"<packageName>","</packageName>"));
                    mynotification.setAppName(TextUtils.getSubstring(request,"<appName>","</appName>"));
                    mynotification.setTickerText(URLDecoder.decode(TextUtils.getSubstring(request,"<ticker>","</ticker>"), "UTF-8"));
                    mynotification.setTitle(URLDecoder.decode(TextUtils.getSubstring(request,"<title>","</title>"), "UTF-8"));
                    mynotification.setExtraText(URLDecoder.decode(TextUtils.getSubstring(request,"<text>","</text>"), "UTF-8"));
                    String myId=TextUtils.getSubstring(request,"<notificationMyId>","</notificationMyId>");
                    // myId is optional, and a null value leaves it unset.
                    if (myId!=null)
                        mynotification.setMyId(URLDecoder.decode(myId,"UTF-8"));
                    String time=TextUtils.getSubstring(request,"<time>","</time>");
                    // Sender time is read in milliseconds, and a non-numeric or missing value
                    // falls back to now.
                    try {
                        long l=Long.parseLong(time);
                        mynotification.setTime(new Date(l));
                    }
                    catch (Throwable tr){
                        mynotification.setTime(new Date());
                    }
                	try {
                		// A missing or non-numeric notificationId becomes -1, and removed is still
                		// called.
                		int id = Integer.parseInt(TextUtils.getSubstring(request,"<notificationId>","</notificationId>"));
                		mynotification.setId(id);
                	}
                	catch (Throwable tr) {
                		mynotification.setId(-1);
                	}
                    NotificationReceiverManager.getInstance().removed(mynotification);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
