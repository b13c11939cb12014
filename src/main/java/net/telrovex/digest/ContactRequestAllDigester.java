package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.contact.ContactManager;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

public final class ContactRequestAllDigester implements MessageDigesterInterface {

    private static final ContactRequestAllDigester instance = new ContactRequestAllDigester();
    private final String className = ContactRequestAllDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private ContactRequestAllDigester(){}
    public static ContactRequestAllDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</contactRequestAll>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    if(device!=null && device.isSendPhoneAndSMS())
                        ContactManager.getInstance().sendAll(deviceId);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }
}
