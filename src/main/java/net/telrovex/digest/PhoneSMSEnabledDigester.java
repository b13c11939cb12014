/*
 * Sets, in DeviceManager, the receive-phone-and-SMS flag of the device that sent a phone-enabled
 * message. It is the counterpart of the disabled digester: it matches the closing tag, requires an
 * authorized sender and then stores true for that sender's id. It has no context because it
 * touches only stored device state.
 */
package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

public final class PhoneSMSEnabledDigester implements MessageDigesterInterface {

    private static final PhoneSMSEnabledDigester instance = new PhoneSMSEnabledDigester();

    private final String className = PhoneSMSEnabledDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private PhoneSMSEnabledDigester() {}

    public static PhoneSMSEnabledDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Per-instance lock around the whole digest.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</phoneEnabled>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    Device senderDevice = DeviceManager.getInstance().getAuthorizedDeviceById(senderDeviceId);
                    // Any authorized sender may set its own flag; the send flag is not consulted.
                    if (senderDevice == null) return;
                    // true marks the sender as enabled; the disabled digester writes false for the
                    // same id.
                    DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(senderDeviceId,true);
                }
            } catch (Throwable t) {
                // Failures are logged and otherwise ignored.
                MyLog.e(className,"digest",t);
            }
        }
    }

}
