/*
 * Clears, in DeviceManager, the receive-phone-and-SMS flag of the device that sent a
 * phone-disabled message. digest matches the closing tag, checks that the sender is an authorized
 * device and then updates that device's flag. No context is needed, so this class has no
 * setContext.
 */
package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

public final class PhoneSMSDisabledDigester implements MessageDigesterInterface {

    private static final PhoneSMSDisabledDigester instance = new PhoneSMSDisabledDigester();

    private final String className = PhoneSMSDisabledDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private PhoneSMSDisabledDigester() {}

    public static PhoneSMSDisabledDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Per-instance lock around the whole digest.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</phoneDisabled>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    Device senderDevice = DeviceManager.getInstance().getAuthorizedDeviceById(senderDeviceId);
                    // Unlike the phone directives, the sender's send flag is not checked; being
                    // authorized is enough.
                    if (senderDevice == null) return;
                    // The id comes from the message itself, so a message can only change the flag
                    // of the device named in its deviceId tag.
                    DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(senderDeviceId,false);
                }
            } catch (Throwable t) {
                // Failures are logged and otherwise ignored.
                MyLog.e(className,"digest",t);
            }
        }
    }

}
