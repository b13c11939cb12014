/*
 * Turns a call directive from another device into an outgoing call on this phone. The shared
 * instance gets its Android context once through setContext, and then handles each message in
 * digest. digest checks for the closing tag and looks the sender up among authorized devices. It
 * requires that device's phone-and-SMS flag, and only then starts a call activity for the number
 * carried in the message.
 */
package net.telrovex.digest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

public final class PhoneCallDigester implements MessageDigesterInterface {

    private static final PhoneCallDigester instance = new PhoneCallDigester();

    private final String className = PhoneCallDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();
    protected Context context;

    private PhoneCallDigester() {}

    public static PhoneCallDigester getInstance() {
        return instance;
    }

    /**
     * Keeps the first non-null context and ignores later calls. digest uses it to start the call
     * activity, so it must be set before the first call directive arrives.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Calls on this instance are handled one at a time, so two directives never start
        // activities at once.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</phoneCall>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    Device senderDevice = DeviceManager.getInstance().getAuthorizedDeviceById(senderDeviceId);
                    //sender device must be authorized and enabled to send phone directives
                    if (senderDevice == null || !senderDevice.isSendPhoneAndSMS()) return;

                    final String phoneNumber = TextUtils.getSubstring(xml, "<phoneNumber>", "</phoneNumber>");
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // Lets the call activity be started from a context that is not itself an
                    // activity.
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    context.startActivity(callIntent);
                }
            } catch (Throwable t) {
                // Any failure, including a missing tag or context, is logged and also raised as a
                // notification; nothing is rethrown to the caller.
                MyLog.e(className,"digest",t);
                MyLog.notification(className,"digest",context,t);
            }
        }
    }

}
