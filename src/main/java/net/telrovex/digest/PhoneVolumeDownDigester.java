/*
 * Lowers the speaker volume on this phone when an authorized device that holds the phone-and-SMS
 * flag sends a volume-down directive. The singleton needs its context from setContext first.
 * digest matches the closing tag, checks the sender and then calls PhoneUtils with that context,
 * one step per message.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.phone.PhoneUtils;

public final class PhoneVolumeDownDigester implements MessageDigesterInterface {

    private static final PhoneVolumeDownDigester instance = new PhoneVolumeDownDigester();

    private final String className = PhoneVolumeDownDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();
    protected Context context;

    private PhoneVolumeDownDigester() {}

    public static PhoneVolumeDownDigester getInstance() {
        return instance;
    }

    /**
     * Keeps the first non-null context; a null argument leaves the field unset so a later call can
     * still fill it.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Each message is handled under the instance lock, so repeated presses apply in turn.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</phoneVolumeDown>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    Device senderDevice = DeviceManager.getInstance().getAuthorizedDeviceById(senderDeviceId);
                    // Unauthorized or not permitted senders change nothing.
                    if (senderDevice == null || !senderDevice.isSendPhoneAndSMS()) return;
                    PhoneUtils.setSpeakerVolumeDown(context);
                }
            } catch (Throwable t) {
                // Logged only; no error reaches the sender.
                MyLog.e(className,"digest",t);
            }
        }
    }

}
