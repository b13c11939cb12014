/*
 * Answers an incoming call when an authorized device with phone and SMS sending enabled asks for
 * it. The Context from setContext is handed to PhoneUtils.answer, so it must be set first. Errors,
 * including those from answering, are logged and swallowed.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.phone.PhoneUtils;

public final class PhoneAnswerDigester implements MessageDigesterInterface{
	
	private final String className=PhoneAnswerDigester.class.getName();
	private static final PhoneAnswerDigester instance=new PhoneAnswerDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();
    protected Context context;

    private PhoneAnswerDigester(){}

    public static PhoneAnswerDigester getInstance(){
        return instance;
    }
	
	/**
	 * Only the first Context is kept, and later calls are ignored.
	 */
	public void setContext(Context context) {
        if (this.context==null) {
            this.context = context;
        }
	}

    public void digest(String request, byte[] requestBytes, InetAddress ip) {
		synchronized (toSynchronize) {
			try{
                if (request.contains("</phoneAnswer>")){
                    String deviceId = TextUtils.getSubstring(request, "<deviceId>", "</deviceId>");
					Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    // Requests from unknown devices, or with the phone flag off, do nothing and
                    // are not logged.
                    if (device!=null && device.isSendPhoneAndSMS())
                        PhoneUtils.answer(context);
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
