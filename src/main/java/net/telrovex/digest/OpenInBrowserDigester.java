/*
 * Handles a link or text sent to be opened here. For an authorized device it URL-decodes the text
 * and opens it at once when the device allows auto-opening. It then records the text as a message
 * with a locally generated id. setContext must run before digest so that the open call has a
 * Context.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Date;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

public final class OpenInBrowserDigester implements MessageDigesterInterface{
	
	private final String className=OpenInBrowserDigester.class.getName();
	private static final OpenInBrowserDigester instance=new OpenInBrowserDigester();
	/**
	 * Guards both digest and the one-time context assignment.
	 */
	protected final StringBuilder toSynchronize=new StringBuilder();
    /**
     * Set once through setContext and kept for later openIntent calls.
     */
    protected Context context;
	
	private OpenInBrowserDigester(){}

    public static OpenInBrowserDigester getInstance(){
        return instance;
    }
	
	/**
	 * Only a call made while context is still null takes effect, and later calls are ignored.
	 */
	public void setContext(Context context) {
        if (this.context==null) {
            synchronized (toSynchronize) {
                this.context = context;
            }
        }
	}
	
	public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</openInBrowser>")){
                    String deviceId=TextUtils.getSubstring(request,"<deviceId>","</deviceId>");
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    // Unlike the notification digesters, no per-device flag gates storage here:
                    // text from any authorized device is recorded.
                    if (device!=null){
                        String text=URLDecoder.decode(TextUtils.getSubstring(request,"<text>","</text>"), "UTF-8");
                        if (device.isAutoOpenLink())
                            Utils.openIntent(text, context);
                        MyMessage mymessage=new MyMessage();
                        mymessage.setText(text);
                        mymessage.setId(Utils.getMessageId());
                        mymessage.setDeviceId(deviceId);
                        mymessage.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                        mymessage.setReceivedTime(new Date());
                        mymessage.setType(Constants.MessageTypes.Other.get());
                        String time=TextUtils.getSubstring(request,"<time>","</time>");
                        try {
                            // A missing or non-numeric time falls back to the current time.
                            long l=Long.parseLong(time);
                            mymessage.setTime(new Date(l));
                        }
                        catch (Throwable tr){
                            mymessage.setTime(new Date());
                        }
                        // The third argument is true only when the link was not opened
                        // automatically.
                        MessageManager.getInstance().add(mymessage,ip,!device.isAutoOpenLink());
                    }
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
