/*
 * Receives pokes from other devices and turns them into stored messages. digest skips pokes from
 * this device and from banned devices. It accepts a poke only if the settings allow pokes from a
 * sender of that authorization state. An accepted poke shows a notification when notifications are
 * on and no visible activity is in front, and it is saved through MessageManager as a message of
 * the poke type. The poke sound plays whenever sound is enabled, even for a poke the settings
 * discarded.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;
import java.util.Date;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.activity.MyActivity;
import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

public final class PokeDigester implements MessageDigesterInterface {

    private static final PokeDigester instance = new PokeDigester();

    private final String className = PokeDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();
    protected Context context;

    private PokeDigester() {}

    public static PokeDigester getInstance() {
        return instance;
    }

    /**
     * Stores the first non-null context, used for the poke text, the notification and the sound.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void digest(String xml, byte[] bytes, InetAddress senderInetAddress) {
        // Pokes are handled one at a time per instance.
        synchronized (toSynchronize) {
            try {
                if (xml.contains("</poke>")) {
                    String senderDeviceId = TextUtils.getSubstring(xml, "<deviceId>", "</deviceId>");
                    //we don't handle pokes to / from ourselves
                    if (senderDeviceId.equals(MyDeviceManager.getInstance().get().getId())) return;
                    //ignore poke from banned senders
                    if (DeviceManager.getInstance().isBanned(senderDeviceId)) return;
                    // Two settings cover authorized and unauthorized senders; the sender's state
                    // picks which one applies.
                    boolean receiveFromAuthorized = SettingManager.getInstance().get().isPokesAuthorized();
                    boolean receiveFromUnauthorized = SettingManager.getInstance().get().isPokesUnauthorized();
                    boolean senderIsAuthorized = DeviceManager.getInstance().isAuthorized(senderDeviceId);
                    // Example: pokes allowed only from authorized devices, with an unauthorized
                    // sender, gives false, so nothing is notified or stored.
                    if ((receiveFromAuthorized && senderIsAuthorized) || (receiveFromUnauthorized && !senderIsAuthorized)) {
                        /*
                         * if we have chosen to receive from authorized and this device is authorized or
                         * we have chosen to receive from unauthorized and this device is unauthorized device
                         * receive the poke
                         */
                        String deviceName = DeviceManager.getInstance().getDeviceName(senderDeviceId);
                        String pokeText = MyResources.getString("poke_text",context);
                        // The cast assumes the broker's activity is a MyActivity.
                        MyActivity activity = (MyActivity)ActivityBroker.getInstance().getActivity();
                        // A null activity is treated the same as a hidden one, so a notification
                        // appears whenever notifications are on.
                        if ((activity == null || !activity.isVisible) && SettingManager.getInstance().get().isNotifications()) {
                            Utils.showDefaultNotification(context,deviceName,deviceName + " " + pokeText,pokeText,false);
                        }
                        MyMessage message = new MyMessage();
                        // The device name is quoted in the stored text but not in the
                        // notification.
                        message.setText("\"" + deviceName + "\" " + pokeText);
                        // The message id is taken from the poke's id tag, not generated here.
                        message.setId(TextUtils.getSubstring(xml, "<id>", "</id>"));
                        message.setDeviceId(senderDeviceId);
                        message.setDeviceName(deviceName);
                        // The received time is the local clock at digest time.
                        message.setReceivedTime(new Date());
                        message.setType(Constants.MessageTypes.Poke.get());
                        //store the message
                        MessageManager.getInstance().add(message,senderInetAddress);
                    } /* else discard */
                    // Sound does not depend on the acceptance check above, only on the self and
                    // ban checks before it.
                    if (SettingManager.getInstance().get().isSoundPokes()) {
                        Utils.playPokeSound(context);
                    }
                }

            } catch (Throwable t) {
                MyLog.e(className, "digest", t);
            }
        }
    }

}
