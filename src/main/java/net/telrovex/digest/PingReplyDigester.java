/*
 * Records devices that answered this device's ping. digest reads the replying device's id and acts
 * only if a full key pair with that device exists. It then builds a Device from the reply's name,
 * type and app version and from the packet's source address. It sets the device's SMS-permission
 * flag and adds it to DeviceManager's online map. Replies from devices without keys are ignored,
 * and failures are logged.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.net.URLDecoder;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;

public final class PingReplyDigester implements MessageDigesterInterface {

    private static final PingReplyDigester instance = new PingReplyDigester();

    private final String className = PingReplyDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private PingReplyDigester() {}

    public static PingReplyDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Replies are digested one at a time per instance.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</pingReply>")) {
                    // Here the deviceId tag holds the id of the device that sent the reply.
                    String receiverDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    Keys keys = MyDeviceManager.getInstance().get().getKeys().get(receiverDeviceId);
                    // Both halves of the key pair must be present; otherwise the reply is dropped,
                    // with no handshake as there is for an unmatched ping.
                    if (keys != null && keys.getMyKey() != null && keys.getReceiverKey() != null) {
                        String deviceHasSmsPerm = TextUtils.getSubstring(xml, "<deviceHasSmsPerm>", "</deviceHasSmsPerm>");
                        Device receiverDevice = new Device();
                        receiverDevice.setId(receiverDeviceId);
                        // URL-decoded as UTF-8; a malformed name throws, and the device is not
                        // added.
                        receiverDevice.setName(URLDecoder.decode(TextUtils.getSubstring(xml, "<deviceName>", "</deviceName>"), "UTF-8"));
                        receiverDevice.setDeviceType(TextUtils.getSubstring(xml, "<deviceType>", "</deviceType>"));
                        receiverDevice.setAppVersionNumber(TextUtils.getSubstring(xml, "<appVersion>", "</appVersion>"));
                        // The address is taken from the packet, not from the XML.
                        receiverDevice.setIp(senderInetAddress.getHostAddress());
                        // A missing or empty flag counts as permission, as does "1"; any other
                        // value, such as "0", clears it.
                        if (Miscellaneous.isEmpty(deviceHasSmsPerm) || "1".equals(deviceHasSmsPerm)) {
                            receiverDevice.setHasSMSPermission(true);
                        } else {
                            receiverDevice.setHasSMSPermission(false);
                        }
                        //add to online device map
                        DeviceManager.getInstance().addOnline(receiverDevice);
                    }
                }
            } catch (Throwable t) {
                MyLog.e(className,"digest",t);
            }
        }
    }

}
