/*
 * Answers an incoming call and turns on the speaker when an authorized device with phone and SMS
 * sending enabled asks for it. It works like PhoneAnswerDigester but adds the speaker step, using
 * the Context set once through setContext.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.phone.PhoneUtils;

public final class PhoneAnswerHandsFreeDigester implements MessageDigesterInterface{
	
	private final String className=PhoneAnswerHandsFreeDigester.class.getName();
	private static final PhoneAnswerHandsFreeDigester instance=new PhoneAnswerHandsFreeDigester();
	protected final StringBuilder toSynchronize=new StringBuilder();
    protected Context context;

    private PhoneAnswerHandsFreeDigester(){}

    public static PhoneAnswerHandsFreeDigester getInstance(){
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
                if (request.contains("</phoneAnswerHandsFree>")){
                    String deviceId = TextUtils.getSubstring(request, "<deviceId>", "</deviceId>");
					Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    if (device!=null && device.isSendPhoneAndSMS()){
                        PhoneUtils.answer(context);
                        // The speaker is switched on right after answering and again after 500 ms.
                        // The sleep happens while the lock is held, so other requests to this
                        // digester wait at least that long.
                        PhoneUtils.setSpeakerOn(context);
                        // If the sleep is interrupted, the second speaker call is skipped and
                        // nothing is logged.
                        try {
                            Thread.sleep(500);
                            PhoneUtils.setSpeakerOn(context);
                        }
                        catch (Throwable tr){
                            //ignore
                        }
                    }
                }
			}catch (Throwable tr){
				MyLog.e(className,"digest", tr);
			}
		}
	}
	
}
