/*
 * Answers stealth pings without recording the sender as online. A ping from another device that
 * shares a key pair with this one gets a pingReply only when the encrypted copy of the sender id
 * decrypts to that id or to an empty string. A ping from a device without keys goes to
 * HandshakeManager with its address and app version. Visibility settings are not consulted. The
 * instance's context is used both for decryption and for building the reply.
 */
package net.telrovex.digest;

import android.content.Context;
import android.util.Base64;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.HandshakeManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.PingReplyXML;
import net.telrovex.xml.XmlUtils;

public final class PingStealthDigester implements MessageDigesterInterface {

	private static final PingStealthDigester instance = new PingStealthDigester();

	private final String className = PingStealthDigester.class.getName();
	protected final StringBuilder toSynchronize = new StringBuilder();
	protected Context context;

	private PingStealthDigester() {}

	public static PingStealthDigester getInstance() {
		return instance;
	}

	/**
	 * Keeps the first non-null context for decryption and reply building.
	 */
	public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
	}

	@Override
	public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Stealth pings are handled one at a time per instance.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</pingStealth>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    //we don't handle pings to / from ourselves
                    if (senderDeviceId.equals(MyDeviceManager.getInstance().get().getId())) return;
                    Keys keys = MyDeviceManager.getInstance().get().getKeys().get(senderDeviceId);
                    // All three must be present; a Keys entry with either key missing is treated
                    // like no keys and starts a handshake.
                    if (keys != null && keys.getMyKey() != null && keys.getReceiverKey() != null) {
                        /*
                         * keys exist: the ping carries the device id encrypted as well
                         */
                        byte[] senderDeviceIdEncBytesReceived = Base64.decode(TextUtils.getSubstring(xml, "<deviceIdEnc>", "</deviceIdEnc>"), Base64.NO_WRAP);
                        String decryptedDeviceId = XmlUtils.decrypt(senderDeviceId,senderDeviceIdEncBytesReceived,context);
                        // Example: plain id A with a decrypted id A, or with an empty result,
                        // sends the reply. A decrypted id B sends nothing and does not fall back
                        // to a handshake.
                        if (Miscellaneous.isEmpty(decryptedDeviceId) || senderDeviceId.equals(decryptedDeviceId)) {
                            //empty decrypted id or matching device id, send pingReply
                            Utils.sendMessage(new PingReplyXML(senderDeviceId,context).get(),senderInetAddress.getHostAddress());
                        }
                    } else {
                        //associate
                        String ip = senderInetAddress.getHostAddress();
                        // The app version is read only on this branch, because only the handshake
                        // uses it.
                        String senderDeviceAppVersionNumber = TextUtils.getSubstring(xml, "<appVersion>", "</appVersion>");
                        HandshakeManager.getInstance().add(senderDeviceId, ip, senderDeviceAppVersionNumber);
                    }
                }
            } catch (Throwable t) {
                MyLog.e(className, "digest", t);
            }
        }
    }

}
