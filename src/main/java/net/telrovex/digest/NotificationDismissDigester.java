/*
 * Dismisses a notification at the request of another device. Only an authorized device with
 * sending notifications enabled is honored. The notification is named by its URL-encoded
 * notificationMyId, which is decoded before NotificationManager.dismiss gets it. Errors are logged
 * and swallowed.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.NotificationManager;

public final class NotificationDismissDigester implements MessageDigesterInterface{
	
	private final String className=NotificationDismissDigester.class.getName();
	private static final NotificationDismissDigester instance=new NotificationDismissDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();

	private NotificationDismissDigester(){}
	
	public static NotificationDismissDigester getInstance(){
		return instance;
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</notificationDismiss>")){
                	String deviceId=TextUtils.getSubstring(request,"<deviceId>","</deviceId>");
					Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
					// Requests from unknown devices, or from devices with this flag off, return
					// without logging.
					if (device==null || !device.isSendNotifications())
						return;
                	String myId=TextUtils.getSubstring(request,"<notificationMyId>","</notificationMyId>");
                	// A null id is treated as absent, and the method returns before dismissing
                	// anything.
                	if (myId!=null)
                		myId=URLDecoder.decode(myId,"UTF-8");
					else
                		return;;
					NotificationManager.getInstance().dismiss(myId);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
