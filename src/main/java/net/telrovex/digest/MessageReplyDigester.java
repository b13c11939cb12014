/*
 * Turns a message-reply request into a MyMessage and passes it to MessageManager.reply. Unlike
 * MessageDigester, it takes the device name from the request itself, URL-decoded, and sets no
 * message type. Errors are logged and swallowed.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Date;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;

public final class MessageReplyDigester implements MessageDigesterInterface{
	
	private final String className=MessageReplyDigester.class.getName();
	private static final MessageReplyDigester instance=new MessageReplyDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();

	private MessageReplyDigester(){}
	
	public static MessageReplyDigester getInstance(){
		return instance;
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</messageReply>")){
                    MyMessage mymessage=new MyMessage();
                    mymessage.setId(TextUtils.getSubstring(request,"<id>","</id>"));
                    // deviceId is stored as sent, and no device lookup is made here.
                    mymessage.setDeviceId(TextUtils.getSubstring(request,"<deviceId>","</deviceId>"));
                    mymessage.setDeviceName(URLDecoder.decode(TextUtils.getSubstring(request,"<deviceName>","</deviceName>"), "UTF-8"));
                    mymessage.setReceivedTime(new Date());
                    String time=TextUtils.getSubstring(request,"<time>","</time>");
                    // Sender time is read in milliseconds. A missing or non-numeric value falls
                    // back to the moment of receipt, the same moment that fills receivedTime.
                    try {
                        long l=Long.parseLong(time);
                        mymessage.setTime(new Date(l));
                    }
                    catch (Throwable tr){
                        mymessage.setTime(new Date());
                    }
                    MessageManager.getInstance().reply(mymessage);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
