package net.telrovex.message;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.telrovex.notification.MyNotification;

/**
 * One entry of the message list: a text, a poke, a link, a sent or received file or directory
 * (the text is then its path), or a notification shown as a message. Kept in MessageContainer,
 * which is saved with Serialize, so every field must be Serializable.
 */
public final class MyMessage implements Serializable {

    /**
     * Changing this value stops previously saved messages from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * The message text, or the path of the file or directory for file messages.
     */
    private String text;
    /**
     * The sender for received messages. For my messages it is the receiver chosen by the user: a
     * device id, a Constants.Devices4Msg group id, or ME for a note to myself.
     */
    private String deviceId;
    private String deviceName;
    /**
     * The sender's time.
     */
    private Date time;
    /**
     * The local time the message was stored.
     */
    private Date receivedTime;
    /**
     * One of Constants.MessageTypes: My, Other or Poke.
     */
    private int type;
    private boolean file;
    private boolean image;
    private boolean directory;
    /**
     * For my messages: true once delivered (text acknowledged, file completely sent).
     */
    private boolean send;
    /**
     * Not null only for a notification shown as a message.
     */
    private MyNotification myNotification;
    /**
     * For my messages: the devices the message went to.
     */
    private List<String> receiverDeviceIdList;
    /**
     * For my messages to a single device: its name. Null for a group.
     */
    private String receiverName;

    public MyMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public boolean isNotification() {
        return myNotification != null;
    }

    public MyNotification getMyNotification() {
        return myNotification;
    }

    public void setMyNotification(MyNotification myNotification) {
        this.myNotification = myNotification;
    }

    public List<String> getReceiverDeviceIdList() {
        return receiverDeviceIdList;
    }

    public void setReceiverDeviceIdList(List<String> receiverDeviceIdList) {
        this.receiverDeviceIdList = receiverDeviceIdList;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
}
