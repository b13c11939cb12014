/*
 * Handles discovery pings from other devices on the network. For a ping from another device, it
 * first decides whether to answer with a pingReply. That choice depends on this device's
 * visibility settings, on whether the sender is authorized and on whether a key pair with the
 * sender exists. Next, if keys exist, it decrypts the encrypted copy of the sender id and records
 * the sender as online when that id matches or is empty. If no keys exist, the sender's id,
 * address and app version go to HandshakeManager instead.
 */
package net.telrovex.digest;

import android.content.Context;
import android.util.Base64;

import java.net.InetAddress;
import java.net.URLDecoder;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.HandshakeManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.PingReplyXML;
import net.telrovex.xml.XmlUtils;

public final class PingDigester implements MessageDigesterInterface {

	private static final PingDigester instance = new PingDigester();

	private final String className = PingDigester.class.getName();
	protected final StringBuilder toSynchronize = new StringBuilder();
	protected Context context;

	private PingDigester() {}

	public static PingDigester getInstance() {
		return instance;
	}

	/**
	 * Stores the first non-null context, which the reply builder and the decryption both receive.
	 */
	public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
	}

	@Override
	public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Pings are processed one at a time per instance.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</ping>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    String senderDeviceAppVersionNumber = TextUtils.getSubstring(xml, "<appVersion>", "</appVersion>");
                    //we don't handle pings to / from ourselves
                    if (senderDeviceId.equals(MyDeviceManager.getInstance().get().getId())) return;
                    // Visibility is chosen separately for authorized and unauthorized senders; the
                    // sender's authorization state decides which flag applies.
                    boolean visibleFromAuthorized = SettingManager.getInstance().get().isVisibleFromAuthorized();
                    boolean visibleFromUnauthorized = SettingManager.getInstance().get().isVisibleFromUnauthorized();
                    boolean authorizedSender = DeviceManager.getInstance().isAuthorized(senderDeviceId);
                    //a pingReply is only sent when keys with the sender already exist
                    Keys keys = MyDeviceManager.getInstance().get().getKeys().get(senderDeviceId);
                    // Example: visible to authorized devices only, with an unauthorized sender,
                    // gives false || false, so no reply is sent even when keys exist.
                    if (((visibleFromAuthorized && authorizedSender) || (visibleFromUnauthorized && !authorizedSender)) &&
                            keys != null && keys.getMyKey() != null && keys.getReceiverKey() != null) {
                        /*
                         * if we have chosen to be visible by him and authorized or
                         * we have chosen to be visible by him and unauthorized device
                         * then send a pingReply
                         */
                        Utils.sendMessage(new PingReplyXML(senderDeviceId,context).get(),senderInetAddress.getHostAddress());
                    }
                    // The same key check decides between recording the sender and a handshake,
                    // whatever the visibility settings are. A device hidden from the sender still
                    // marks it online.
                    if (keys != null && keys.getMyKey() != null && keys.getReceiverKey() != null) {
                        //keys exist: the ping carries the device id encrypted as well
                        byte[] senderDeviceIdEncBytesReceived = Base64.decode(TextUtils.getSubstring(xml, "<deviceIdEnc>", "</deviceIdEnc>"), Base64.NO_WRAP);
                        // Decrypts the received bytes with what XmlUtils holds for senderDeviceId;
                        // the result is compared with the plain id below.
                        String decryptedDeviceId = XmlUtils.decrypt(senderDeviceId,senderDeviceIdEncBytesReceived,context);
                        // The sender is recorded when the decrypted id is empty or equals the
                        // plain id. Any other value leaves the device out of the online map, and
                        // no handshake is started.
                        if (Miscellaneous.isEmpty(decryptedDeviceId) || senderDeviceId.equals(decryptedDeviceId)) {
                            //empty decrypted id or matching device id
                            Device senderDevice = new Device();
                            senderDevice.setId(senderDeviceId);
                            // The name arrives URL-encoded and is decoded as UTF-8; a malformed
                            // encoding throws and ends the digest in the catch block.
                            senderDevice.setName(URLDecoder.decode(TextUtils.getSubstring(xml, "<deviceName>", "</deviceName>"), "UTF-8"));
                            senderDevice.setDeviceType(TextUtils.getSubstring(xml, "<deviceType>", "</deviceType>"));
                            senderDevice.setAppVersionNumber(senderDeviceAppVersionNumber);
                            // The stored address is the one the packet came from, not one carried
                            // in the message.
                            senderDevice.setIp(senderInetAddress.getHostAddress());
                            senderDevice.setOnline(true);
                            //add the device to online device map
                            DeviceManager.getInstance().addOnline(senderDevice);
                        }
                    } else {
                        //associate
                        String ip = senderInetAddress.getHostAddress();
                        // With no complete key pair, the sender goes to HandshakeManager with the
                        // address the ping came from.
                        HandshakeManager.getInstance().add(senderDeviceId, ip, senderDeviceAppVersionNumber);
                    }
                }
            } catch (Throwable t) {
                MyLog.e(className,"digest",t);
            }
        }
    }

}
