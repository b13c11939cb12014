/*
 * Runs a notification action chosen on another device. The sender must be an authorized device
 * with sending notifications enabled. The request names the notification by its URL-encoded
 * notificationMyId and the action by its URL-encoded text, and NotificationManager.action receives
 * both decoded. Errors are logged and swallowed.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.NotificationManager;

public final class NotificationActionDigester implements MessageDigesterInterface{
	
	private final String className=NotificationActionDigester.class.getName();
	private static final NotificationActionDigester instance=new NotificationActionDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();

	private NotificationActionDigester(){}
	
	public static NotificationActionDigester getInstance(){
		return instance;
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</notificationAction>")){
                	String deviceId=TextUtils.getSubstring(request,"<deviceId>","</deviceId>");
					Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
					// Unknown, unauthorized or non-sending devices are dropped silently, before
					// any other field is read.
					if (device==null || !device.isSendNotifications())
						return;
                	String myId=TextUtils.getSubstring(request,"<notificationMyId>","</notificationMyId>");
                	// A null id ends processing without calling NotificationManager.
                	if (myId!=null)
                		myId=URLDecoder.decode(myId,"UTF-8");
					else
                		return;
                	String actionText=TextUtils.getSubstring(request,"<text>","</text>");
                	// The action text is decoded without a null check. If getSubstring yields null
                	// here, decode throws and the action is only logged.
                	actionText=URLDecoder.decode(actionText,"UTF-8");
					NotificationManager.getInstance().action(myId,actionText);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
