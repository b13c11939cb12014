/*
 * Builds a MyMessage from a text-message request and adds it to MessageManager together with the
 * sender's address. The text is URL-decoded, and the display name comes from DeviceManager rather
 * than from the request. The sender time falls back to the local clock. All errors are logged and
 * swallowed, so callers never see a failure.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Date;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.utils.Constants;

public final class MessageDigester implements MessageDigesterInterface{
	
	private final String className=MessageDigester.class.getName();
	private static final MessageDigester instance=new MessageDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();

	private MessageDigester(){}
	
	public static MessageDigester getInstance(){
		return instance;
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</message>")){
                    String deviceId=TextUtils.getSubstring(request,"<deviceId>","</deviceId>");
                    MyMessage mymessage=new MyMessage();
                    // Text arrives URL-encoded as UTF-8, so "a%20b" or "a+b" becomes "a b".
                    mymessage.setText(URLDecoder.decode(TextUtils.getSubstring(request,"<text>","</text>"), "UTF-8"));
                    mymessage.setId(TextUtils.getSubstring(request,"<id>","</id>"));
                    mymessage.setDeviceId(deviceId);
                    mymessage.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                    mymessage.setReceivedTime(new Date());
					mymessage.setType(Constants.MessageTypes.Other.get());
                    String time=TextUtils.getSubstring(request,"<time>","</time>");
                    // A valid time is read as milliseconds since the epoch. A missing or
                    // non-numeric time, e.g. "abc", makes parseLong throw, and the current time is
                    // used instead.
                    try {
                        long l=Long.parseLong(time);
                        mymessage.setTime(new Date(l));
                    }
                    catch (Throwable tr){
                        mymessage.setTime(new Date());
                    }
                    MessageManager.getInstance().add(mymessage,ip);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
