package net.telrovex.message;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.activity.MyActivity;
import net.fenletix.file.FileUtils;
import net.fenletix.file.Serialize;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.file.MyFile;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.notification.MyNotification;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Constants.Devices4Msg;
import net.telrovex.utils.Utils;
import net.telrovex.xml.MessageReplyXML;
import net.telrovex.xml.MessageXML;

/**
 * Singleton that holds the message list (texts, pokes, links, sent and received files,
 * notifications shown as messages) and the messages still waiting for a receiver's reply. Both are
 * saved with Serialize. Every list change is made while holding Synchronize.sync2(), the lock
 * MessageModel also takes. No DeviceManager call is made while holding sync2, because
 * DeviceManager calls sendWait while holding sync1.
 * Observers get null for a full refresh, or a map with one key as read by MessageModel.update.
 */
public final class MessageManager extends Observable {

    public static final String messagesFilename = "messages_container";
    public static final String messagesWaitFilename = "messages_wait_container";
    /**
     * Keys of a waiting entry: the copy of the message sent on the wire, and the ids of the
     * receivers that have not replied yet.
     */
    private static final String WAIT_MESSAGE = "message";
    private static final String WAIT_DEVICE_IDS = "deviceIds";

    private static final MessageManager instance = new MessageManager();

    private final String className = MessageManager.class.getName();

    private Context context;
    private boolean isInit = false;
    /**
     * The live list handed out by get(). It is filled and emptied in place and never replaced,
     * because MessageModel keeps a reference to it.
     */
    private final ArrayList<MyMessage> messageList = new ArrayList<MyMessage>();
    /**
     * Messages not yet acknowledged by every receiver, keyed by message id, in sending order.
     */
    private final LinkedHashMap<String, HashMap<String, Object>> messageWaitList = new LinkedHashMap<String, HashMap<String, Object>>();
    private final MessageContainer messageContainer = new MessageContainer();
    private final MessageWaitContainer messageWaitContainer = new MessageWaitContainer();

    private MessageManager() {
        messageContainer.setMessageList(messageList);
        messageWaitContainer.setMessageList(messageWaitList);
    }  // end constructor

    public static MessageManager getInstance() {
        return instance;
    }  // end getInstance

    /**
     * Loads the saved lists on the first call and ignores later calls. With the "auto delete
     * missing files" setting on, file messages whose file is gone are dropped.
     */
    public void setContext(Context context) {

        if (!isInit) synchronized (Synchronize.getInstance().sync2()) {

            if (!isInit) {

                this.context = context;

                try {
                    MessageContainer saved = (MessageContainer) Serialize.read(messagesFilename, null, context);
                    if (saved != null && saved.getMessageList() != null) messageList.addAll(saved.getMessageList());
                } catch (Throwable e) {
                    MyLog.e(className, "setContext", e);
                }  // end try

                try {
                    MessageWaitContainer savedWait = (MessageWaitContainer) Serialize.read(messagesWaitFilename, null, context);
                    if (savedWait != null && savedWait.getMessageList() != null) messageWaitList.putAll(savedWait.getMessageList());
                } catch (Throwable e) {
                    MyLog.e(className, "setContext", e);
                }  // end try

                try {
                    if (SettingManager.getInstance().get().isAutoDeleteMissingFiles()) {
                        for (int i = 0; i < messageList.size(); i++) {
                            MyMessage message = messageList.get(i);
                            if ((message.isFile() || message.isDirectory()) && !new File(message.getText()).exists()) {
                                messageList.remove(i);
                                i--;
                            }  // end if
                        }  // end for
                    }  // end if
                } catch (Throwable e) {
                    MyLog.e(className, "setContext", e);
                }  // end try

                save();
                saveWait();

                isInit = true;
            }  // end if

        }  // end if and sync

        // A list shown before loading finished is refreshed.
        updateInView(null);

    }  // end setContext

    private void save() {
        Serialize.save(messageContainer, messagesFilename, null, context);
    }  // end save

    private void saveWait() {
        Serialize.save(messageWaitContainer, messagesWaitFilename, null, context);
    }  // end saveWait

    /**
     * Replaces the contents of both lists in place, so the list already handed out by get() shows
     * the restored messages.
     */
    public void restoreBackup(BackupContainer backupContainer) {

        synchronized (Synchronize.getInstance().sync2()) {

            messageList.clear();
            if (backupContainer.getMessages() != null && backupContainer.getMessages().getMessageList() != null) {
                messageList.addAll(backupContainer.getMessages().getMessageList());
            }  // end if

            messageWaitList.clear();
            if (backupContainer.getMessagesWait() != null && backupContainer.getMessagesWait().getMessageList() != null) {
                messageWaitList.putAll(backupContainer.getMessagesWait().getMessageList());
            }  // end if

            save();
            saveWait();

        }  // end sync

        updateInView(null);

    }  // end restoreBackup

    /**
     * Returns the shared live list itself, not a copy.
     */
    public List<MyMessage> get() {
        return messageList;
    }  // end get

    public MyMessage get(String messageId) {

        synchronized (Synchronize.getInstance().sync2()) {
            int index = indexOf(messageId);
            return index == -1 ? null : messageList.get(index);
        }  // end sync

    }  // end get

    /**
     * Call while holding sync2.
     */
    private int indexOf(String messageId) {

        for (int i = 0; i < messageList.size(); i++) {
            if (messageList.get(i).getId() != null && messageList.get(i).getId().equals(messageId)) return i;
        }  // end for

        return -1;
    }  // end indexOf

    /**
     * Stores a message received from the device it names and alerts the user. A text is
     * acknowledged with MessageReplyXML to the address it came from, even when it is a resend
     * already stored. A dropped text gets no reply, so it stays waiting on the sender, which
     * resends it when asked with sendMeMessages.
     */
    public void add(MyMessage message, InetAddress senderAddress) {

        if (!store(message, true) || message.getType() != Constants.MessageTypes.Other.get()) return;

        try {
            Utils.sendMessage(new MessageReplyXML(message.getId(), message.getDeviceId(), context).get(), senderAddress.getHostAddress());
        } catch (Throwable e) {
            MyLog.e(className, "add", e);
        }  // end try

    }  // end add

    /**
     * A link from a device: its id is made here, so there is nothing to acknowledge. notify false
     * (the link is already open in the browser) skips the system notification and the sound.
     */
    public void add(MyMessage message, InetAddress senderAddress, boolean notify) {
        store(message, notify);
    }  // end add

    /**
     * Messages from banned devices are dropped, and so are texts from untrusted devices while
     * "messages from all" is off: returns false for them. A message already stored (same id from
     * the same device) is not stored again.
     */
    private boolean store(MyMessage message, boolean notify) {

        String deviceId = message.getDeviceId();
        boolean isText = message.getType() == Constants.MessageTypes.Other.get();

        if (message.getType() != Constants.MessageTypes.My.get()) {
            if (DeviceManager.getInstance().isBanned(deviceId)) return false;
            if (isText && !SettingManager.getInstance().get().isMessagesFromAll() && !DeviceManager.getInstance().isAuthorized(deviceId)) return false;
        }  // end if

        boolean isNew = true;

        synchronized (Synchronize.getInstance().sync2()) {

            for (int i = 0; i < messageList.size(); i++) {
                MyMessage stored = messageList.get(i);
                if (stored.getId() != null && stored.getId().equals(message.getId()) && stored.getDeviceId() != null && stored.getDeviceId().equals(deviceId)) {
                    isNew = false;
                    break;
                }  // end if
            }  // end for

            if (isNew) {
                messageList.add(message);
                save();
            }  // end if

        }  // end sync

        if (isNew) {
            updateInView(null);
            if (isText && notify) alert(message);
        }  // end if

        return true;
    }  // end store

    /**
     * Shows the message as a system notification, with a reply typed in it (sent back as a
     * message by MyBroadcastServiceDigester), when no activity is visible and notifications are
     * on, as PokeDigester does for pokes; plays the notification sound when message sounds are on.
     */
    private void alert(MyMessage message) {

        try {

            MyActivity activity = (MyActivity) ActivityBroker.getInstance().getActivity();
            if ((activity == null || !activity.isVisible) && SettingManager.getInstance().get().isNotifications()) {
                Utils.showReceivedNotification(context, message.getDeviceName(), message.getText(), message.getText(), null, message.getDeviceId(), false, true, true, null);
            }  // end if

            if (SettingManager.getInstance().get().isSoundMessages()) Utils.playPokeSound(context);

        } catch (Throwable e) {
            MyLog.e(className, "alert", e);
        }  // end try

    }  // end alert

    /**
     * A notification becomes a message: isMine true for a notification of this phone (a note to
     * ME), false for one received from the device it names.
     */
    public void addNotification(MyNotification notification, boolean isMine) {

        MyMessage message = new MyMessage();
        message.setId(Utils.getMessageId());
        message.setText(getNotificationText(notification));
        message.setDeviceId(notification.getDeviceId());
        message.setDeviceName(notification.getDeviceName());
        message.setTime(new Date());
        message.setReceivedTime(message.getTime());
        message.setType(isMine ? Constants.MessageTypes.My.get() : Constants.MessageTypes.Other.get());
        message.setMyNotification(notification);

        addMessage(message);

    }  // end addNotification

    /**
     * Title (or extra title), ticker and text, one per line, leaving out empty parts, repeats and
     * the app name, which the list shows on its own.
     */
    private String getNotificationText(MyNotification notification) {

        String title = Miscellaneous.isEmpty(notification.getTitle()) ? notification.getExtraTitle() : notification.getTitle();
        List<String> parts = new ArrayList<String>();
        for (String part : new String[] {title, notification.getTickerText(), notification.getExtraText()}) {
            if (!Miscellaneous.isEmpty(part) && !part.equals(notification.getAppName()) && !parts.contains(part)) parts.add(part);
        }  // end for

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) text.append("\n");
            text.append(parts.get(i));
        }  // end for

        return text.toString();
    }  // end getNotificationText

    /**
     * A file or directory completely received. Its path is the one FileReceiver saved to: the base
     * folder for its type, then the file name or, for a directory, the last segment of its path.
     */
    public void addReceivedFile(MyFile receivedFile) {

        String fileName = receivedFile.getFileName();
        boolean isDirectory = Miscellaneous.isEmpty(fileName);
        String basePath = Utils.getBasePathByType(fileName, !Miscellaneous.isEmpty(receivedFile.getPhoneNumber()), context);

        File file;
        if (isDirectory) {
            String path = ReplaceText.replace(receivedFile.getPath(), "\\", "/");
            file = new File(basePath + "/" + path.substring(path.lastIndexOf("/") + 1));
        } else {
            file = new File(basePath, fileName);
        }  // end if

        MyMessage message = new MyMessage();
        message.setId(Utils.getMessageId());
        message.setText(file.getAbsolutePath());
        message.setDeviceId(receivedFile.getDeviceId());
        message.setDeviceName(receivedFile.getDeviceName());
        message.setTime(new Date());
        message.setReceivedTime(message.getTime());
        message.setType(Constants.MessageTypes.Other.get());
        message.setDirectory(isDirectory);
        message.setFile(!isDirectory);
        message.setImage(!isDirectory && FileUtils.isImage(fileName));

        addMessage(message);

    }  // end addReceivedFile

    /**
     * A file or directory starts being sent. FileSenderManager gives every receiver of one send
     * the same messageId, so a later receiver is added to the message already stored.
     */
    public void addSendFile(MyFile myFile, File file, String messageId, boolean isMultiSend) {

        int index;

        synchronized (Synchronize.getInstance().sync2()) {

            index = indexOf(messageId);

            if (index != -1) {
                MyMessage message = messageList.get(index);
                if (!message.getReceiverDeviceIdList().contains(myFile.getDeviceId())) message.getReceiverDeviceIdList().add(myFile.getDeviceId());
                message.setReceiverName(null);
            } else {
                MyMessage message = new MyMessage();
                message.setId(messageId);
                message.setText(file != null ? file.getAbsolutePath() : myFile.getFileName());
                message.setDeviceId(myFile.getDeviceId());
                message.setTime(new Date());
                message.setReceivedTime(message.getTime());
                message.setType(Constants.MessageTypes.My.get());
                message.setDirectory(file != null && file.isDirectory());
                message.setFile(!message.isDirectory());
                message.setImage(message.isFile() && FileUtils.isImage(message.getText()));
                ArrayList<String> receivers = new ArrayList<String>();
                receivers.add(myFile.getDeviceId());
                message.setReceiverDeviceIdList(receivers);
                if (!isMultiSend) message.setReceiverName(myFile.getDeviceName());
                messageList.add(message);
            }  // end if

            save();

        }  // end sync

        if (index != -1) sendUpdate("MSG_ADD_INDEX", index);
        else updateInView(null);

    }  // end addSendFile

    /**
     * Marks the file message as delivered once a transfer of it has completed.
     */
    public void fileSend(String messageId) {
        setSend(messageId);
    }  // end fileSend

    /**
     * A receiver acknowledged my message: it no longer waits for that receiver, and the message is
     * shown as delivered.
     */
    public void reply(MyMessage message) {

        synchronized (Synchronize.getInstance().sync2()) {

            HashMap<String, Object> waiting = messageWaitList.get(message.getId());
            if (waiting != null) {
                List<String> deviceIds = (List<String>) waiting.get(WAIT_DEVICE_IDS);
                deviceIds.remove(message.getDeviceId());
                if (deviceIds.isEmpty()) messageWaitList.remove(message.getId());
                saveWait();
            }  // end if

        }  // end sync

        setSend(message.getId());

    }  // end reply

    private void setSend(String messageId) {

        int index;

        synchronized (Synchronize.getInstance().sync2()) {
            index = indexOf(messageId);
            if (index != -1) {
                if (messageList.get(index).getType() == Constants.MessageTypes.My.get() && !messageList.get(index).isSend()) {
                    messageList.get(index).setSend(true);
                    save();
                } else index = -1;
            }  // end if
        }  // end sync

        if (index != -1) sendUpdate("MSG_UPDATE_INDEX", index);

    }  // end setSend

    /**
     * Stores my text and sends it. deviceId is a device or a Devices4Msg group; ME stores a note
     * and sends nothing. Every receiver is kept waiting until it replies: online ones get the
     * message now, the others with sendWait when they come back. Returns false, after a toast,
     * when the group holds no device.
     */
    public boolean send(String text, String deviceId) {

        MyMessage message = new MyMessage();
        message.setId(Utils.getMessageId());
        message.setText(text);
        message.setDeviceId(deviceId);
        message.setTime(new Date());
        message.setReceivedTime(message.getTime());
        message.setType(Constants.MessageTypes.My.get());

        if (String.valueOf(Devices4Msg.ME.get()).equals(deviceId)) {
            addMessage(message);
            return true;
        }  // end if

        List<String> receivers = DeviceManager.getInstance().getSuitableDeviceIds(deviceId);
        for (int i = 0; i < receivers.size(); i++) {
            if (DeviceManager.getInstance().isBanned(receivers.get(i))) {
                receivers.remove(i);
                i--;
            }  // end if
        }  // end for

        if (receivers.isEmpty()) {
            MyInfo.showToast4Looper(MyResources.getString("message_device_no_suitable_device_found", context), context);
            return false;
        }  // end if

        message.setReceiverDeviceIdList(new ArrayList<String>(receivers));
        // A single device shows its name; a group shows the multi-receivers icon.
        if (receivers.size() == 1 && receivers.get(0).equals(deviceId)) {
            message.setReceiverName(DeviceManager.getInstance().getDeviceName(deviceId));
        }  // end if

        // On the wire the sender is this device.
        MyDevice myDevice = MyDeviceManager.getInstance().get();
        MyMessage wireMessage = new MyMessage();
        wireMessage.setId(message.getId());
        wireMessage.setText(text);
        wireMessage.setTime(message.getTime());
        wireMessage.setDeviceId(myDevice.getId());
        wireMessage.setDeviceName(myDevice.getName());

        HashMap<String, Object> waiting = new HashMap<String, Object>();
        waiting.put(WAIT_MESSAGE, wireMessage);
        waiting.put(WAIT_DEVICE_IDS, new ArrayList<String>(receivers));

        synchronized (Synchronize.getInstance().sync2()) {
            messageList.add(message);
            messageWaitList.put(message.getId(), waiting);
            save();
            saveWait();
        }  // end sync

        updateInView(null);

        sendInBackground(Collections.singletonList(wireMessage), receivers);

        return true;
    }  // end send

    /**
     * Sends again every message still waiting for this device's reply. Called when the device
     * comes online, authorizes me or asks for its messages. A null id is ignored.
     */
    public void sendWait(String deviceId) {

        if (deviceId == null) return;

        List<MyMessage> messages = new ArrayList<MyMessage>();

        synchronized (Synchronize.getInstance().sync2()) {
            for (HashMap<String, Object> waiting : messageWaitList.values()) {
                if (((List<String>) waiting.get(WAIT_DEVICE_IDS)).contains(deviceId)) messages.add((MyMessage) waiting.get(WAIT_MESSAGE));
            }  // end for
        }  // end sync

        if (!messages.isEmpty()) sendInBackground(messages, Collections.singletonList(deviceId));

    }  // end sendWait

    /**
     * Sends each message to each device that is online, on a new thread and without holding sync2.
     * A failed send is logged; the message stays waiting.
     */
    private void sendInBackground(final List<MyMessage> messages, final List<String> deviceIds) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                for (String deviceId : deviceIds) {

                    String ip = DeviceManager.getInstance().getIp(deviceId);
                    if (ip == null || !DeviceManager.getInstance().isDeviceOnline(deviceId)) continue;

                    for (MyMessage message : messages) {
                        try {
                            Utils.sendMessage(new MessageXML(message, deviceId, context).get(), ip);
                        } catch (Throwable e) {
                            MyLog.e(className, "sendInBackground", e);
                        }  // end try
                    }  // end for

                }  // end for

            }  // end run

        }).start();

    }  // end sendInBackground

    private void addMessage(MyMessage message) {

        synchronized (Synchronize.getInstance().sync2()) {
            messageList.add(message);
            save();
        }  // end sync

        updateInView(null);

    }  // end addMessage

    public void remove(String messageId) {

        synchronized (Synchronize.getInstance().sync2()) {
            int index = indexOf(messageId);
            if (index != -1) {
                messageList.remove(index);
                save();
            }  // end if
        }  // end sync

    }  // end remove

    /**
     * deviceId null removes every message, otherwise the ones shown for that device.
     */
    public void removeAll(String deviceId) {
        remove(deviceId, false, false);
    }  // end removeAll

    /**
     * Removes the file and directory messages.
     */
    public void removeAllNonText(String deviceId) {
        remove(deviceId, true, false);
    }  // end removeAllNonText

    public void removeAllNotifications(String deviceId) {
        remove(deviceId, false, true);
    }  // end removeAllNotifications

    /**
     * A message belongs to a device as in MessageModel: it came from that device, or it is mine
     * and that device is one of its receivers.
     */
    private void remove(String deviceId, boolean onlyFiles, boolean onlyNotifications) {

        synchronized (Synchronize.getInstance().sync2()) {

            for (int i = 0; i < messageList.size(); i++) {

                MyMessage message = messageList.get(i);

                boolean ofDevice = deviceId == null || deviceId.equals(message.getDeviceId())
                        || (message.getType() == Constants.MessageTypes.My.get() && message.getReceiverDeviceIdList() != null && message.getReceiverDeviceIdList().contains(deviceId));

                if (ofDevice && (!onlyFiles || message.isFile() || message.isDirectory()) && (!onlyNotifications || message.isNotification())) {
                    messageList.remove(i);
                    i--;
                }  // end if

            }  // end for

            save();

        }  // end sync

    }  // end remove

    /**
     * Tells the observers: key is one of the keys MessageModel.update reads (MSG_DELETE, MSG_COPY,
     * MSG_FWD, MSG_SHARE, MSG_SELECT_DEVICE, MSG_ADD_INDEX, MSG_UPDATE_INDEX).
     */
    public void sendUpdate(String key, int value) {

        HashMap<String, Object> update = new HashMap<String, Object>();
        update.put(key, value);
        updateInView(update);

    }  // end sendUpdate

    /**
     * setChanged is required because java.util.Observable ignores notifyObservers otherwise. null
     * asks for a full refresh.
     */
    private void updateInView(Object update) {
        setChanged();
        notifyObservers(update);
    }  // end updateInView

}
