/*
 * Holds one device's identity, addresses, sharing and alert switches, and its last reported status
 * such as battery, disks and temperature, as a plain serializable bean. Every field starts at the
 * Java default (null, false or 0) until a setter runs, and no setter checks or converts its value.
 * Getters hand back the stored objects themselves, so a caller that edits a returned list or Date
 * changes this device. toString renders every field on one line for logging.
 */
package net.telrovex.device;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public final class Device implements Serializable {
    /**
     * A fixed UID lets data serialized before a field was added or removed still be read back;
     * fields missing from the stream come back at their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Read by the share adapter, which draws short ids and long ids differently; nothing here
     * checks the id's length or format.
     */
    private String id;
    private String deviceType;
    private String name;
    /**
     * Kept apart from name; DeviceSort hands it, followed by name, to Miscellaneous.getNotEmpty to
     * build its sort key.
     */
    private String editedName;
    /**
     * Both addresses are plain strings with no parsing or validation.
     */
    private String ip;
    private String internalIP;
    private String appVersionNumber;
    private boolean isBanned;
    /**
     * Drives the share adapter's circle colour and DeviceSort's online-first prefix.
     */
    private boolean isOnline;
    private boolean authorized;
    private boolean receiveNotifications;
    private boolean sendNotifications;

    /**
     * hasSMSPermission, the send/receive pair and enabledToReceivePhoneAndSMS are four independent
     * flags; no method here keeps them consistent with one another.
     */
    private boolean hasSMSPermission;
    private boolean sendPhoneAndSMS;
    private boolean receivePhoneAndSMS;
    private boolean enabledToReceivePhoneAndSMS;

    private boolean receiveClipboard;
    private boolean sendClipboard;

    private boolean sendStatus;

    /**
     * autoFileIn and autoOpenLink are plain switches that start false until set.
     */
    private boolean autoFileIn;
    private boolean autoOpenLink;

    private boolean batteryLevelAlert;
    /**
     * Thresholds are raw ints; nothing here checks their range or that Less stays below More, and
     * both start at 0.
     */
    private int batteryLevelAlertLess;
    private int batteryLevelAlertMore;

    private boolean remoteControl;
    /**
     * remoteControl and enabledToReceiveRemoteControl are stored separately; setting one never
     * changes the other.
     */
    private boolean enabledToReceiveRemoteControl;

    private boolean showActions;

    /**
     * Null until set; getLastOnlineTime returns this same Date object, so mutating the result
     * alters this device.
     */
    private Date lastOnlineTime;

    /**
     * Stored as a float with no unit or range imposed here; reads 0 before any level is set.
     */
    private float batteryLevel;
    private boolean batteryCharging;

    /**
     * The four disk lists are set independently, so nothing here guarantees they have the same
     * length or order; each is null until its setter runs.
     */
    private List<String> disksName;
    private List<Integer> disksFill;
    private List<Long> disksFreeSize;
    private List<Long> disksTotalSize;

    /**
     * Float with no unit enforced; 0 is also the value before any reading is set.
     */
    private float temperature;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSendNotifications() {
        return sendNotifications;
    }

    public void setSendNotifications(boolean newSend) {
        this.sendNotifications = newSend;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        this.isOnline = online;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Date getLastOnlineTime() {
        return lastOnlineTime;
    }

    public void setLastOnlineTime(Date lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        // Assigns without this., which works because the parameter name banned differs from the
        // field isBanned.
        isBanned = banned;
    }

    public boolean isReceiveNotifications() {
        return receiveNotifications;
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        this.receiveNotifications = receiveNotifications;
    }

    public boolean isAutoFileIn() {
        return autoFileIn;
    }

    public void setAutoFileIn(boolean newAutoIn) {
        this.autoFileIn = newAutoIn;
    }

    public boolean isShowActions() {
        return showActions;
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    public String getEditedName() {
        return editedName;
    }

    public void setEditedName(String editedName) {
        this.editedName = editedName;
    }

    public boolean isSendPhoneAndSMS() {
        return sendPhoneAndSMS;
    }

    public void setSendPhoneAndSMS(boolean sendPhoneAndSMS) {
        this.sendPhoneAndSMS = sendPhoneAndSMS;
    }

    public boolean isReceivePhoneAndSMS() {
        return receivePhoneAndSMS;
    }

    public void setReceivePhoneAndSMS(boolean receivePhoneAndSMS) {
        this.receivePhoneAndSMS = receivePhoneAndSMS;
    }

    public boolean isEnabledToReceivePhoneAndSMS() {
        return enabledToReceivePhoneAndSMS;
    }

    public void setEnabledToReceivePhoneAndSMS(boolean enabledToReceivePhoneAndSMS) {
        this.enabledToReceivePhoneAndSMS = enabledToReceivePhoneAndSMS;
    }

    public boolean isReceiveClipboard() {
        return receiveClipboard;
    }

    public void setReceiveClipboard(boolean receiveClipboard) {
        this.receiveClipboard = receiveClipboard;
    }

    public boolean isSendClipboard() {
        return sendClipboard;
    }

    public void setSendClipboard(boolean sendClipboard) {
        this.sendClipboard = sendClipboard;
    }

    public boolean isSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(boolean sendStatus) {
        this.sendStatus = sendStatus;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    public void setBatteryCharging(boolean batteryCharging) {
        this.batteryCharging = batteryCharging;
    }

    public List<String> getDisksName() {
        return disksName;
    }

    /**
     * Stores the caller's list as is, so later changes the caller makes to that list show through
     * here.
     */
    public void setDisksName(List<String> disksName) {
        this.disksName = disksName;
    }

    public List<Integer> getDisksFill() {
        return disksFill;
    }

    public void setDisksFill(List<Integer> disksFill) {
        this.disksFill = disksFill;
    }

    public boolean isRemoteControl() {
        return remoteControl;
    }

    public void setRemoteControl(boolean remoteControl) {
        this.remoteControl = remoteControl;
    }

    public List<Long> getDisksFreeSize() {
        return disksFreeSize;
    }

    public void setDisksFreeSize(List<Long> disksFreeSize) {
        this.disksFreeSize = disksFreeSize;
    }

    public boolean isBatteryLevelAlert() {
        return batteryLevelAlert;
    }

    public void setBatteryLevelAlert(boolean batteryLevelAlert) {
        this.batteryLevelAlert = batteryLevelAlert;
    }

    public int getBatteryLevelAlertLess() {
        return batteryLevelAlertLess;
    }

    public void setBatteryLevelAlertLess(int batteryLevelAlertLess) {
        this.batteryLevelAlertLess = batteryLevelAlertLess;
    }

    public int getBatteryLevelAlertMore() {
        return batteryLevelAlertMore;
    }

    public void setBatteryLevelAlertMore(int batteryLevelAlertMore) {
        this.batteryLevelAlertMore = batteryLevelAlertMore;
    }

    public boolean isEnabledToReceiveRemoteControl() {
        return enabledToReceiveRemoteControl;
    }

    public void setEnabledToReceiveRemoteControl(boolean enabledToReceiveRemoteControl) {
        this.enabledToReceiveRemoteControl = enabledToReceiveRemoteControl;
    }

    public boolean isAutoOpenLink() {
        return autoOpenLink;
    }

    public void setAutoOpenLink(boolean autoOpenLink) {
        this.autoOpenLink = autoOpenLink;
    }

    public String getInternalIP() {
        return internalIP;
    }

    public void setInternalIP(String internalIP) {
        this.internalIP = internalIP;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public List<Long> getDisksTotalSize() {
        return disksTotalSize;
    }

    public void setDisksTotalSize(List<Long> disksTotalSize) {
        this.disksTotalSize = disksTotalSize;
    }

    public boolean isHasSMSPermission() {
        return hasSMSPermission;
    }

    public void setHasSMSPermission(boolean hasSMSPermission) {
        this.hasSMSPermission = hasSMSPermission;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAppVersionNumber() {
        return appVersionNumber;
    }

    public void setAppVersionNumber(String appVersionNumber) {
        this.appVersionNumber = appVersionNumber;
    }

    /**
     * Builds the text by repeated concatenation in a fixed field order, e.g. {id: 7 | name: null |
     * ...}; nulls print as null, the Date through its own toString and lists through theirs, so an
     * unset disk list shows as null and an empty one as [].
     */
    @Override
    public String toString() {
        String ret;
        ret = "{";

        ret = ret + "id: " + getId();
        ret = ret + " | name: " + getName();
        ret = ret + " | editedName: " + getEditedName();
        ret = ret + " | authorized: " + isAuthorized();
        ret = ret + " | sendNotifications: " + isSendNotifications();
        ret = ret + " | receiveNotifications: " + isReceiveNotifications();
        ret = ret + " | online: " + isOnline();
        ret = ret + " | ip: " + getIp();
        ret = ret + " | banned: " + isBanned();
        ret = ret + " | autoFileIn: " + isAutoFileIn();
        ret = ret + " | showActions: " + isShowActions();
        ret = ret + " | lastOnlineTime: " + getLastOnlineTime();
        // Labels from here on partly echo getter names (isSendPhoneAndSMS) while earlier ones use
        // field names (online, banned); anything parsing this output must match these exact
        // labels.
        ret = ret + " | isSendPhoneAndSMS: " + isSendPhoneAndSMS();
        ret = ret + " | isReceivePhoneAndSMS: " + isReceivePhoneAndSMS();
        ret = ret + " | isEnabledToReceivePhoneAndSMS: " + isEnabledToReceivePhoneAndSMS();
        ret = ret + " | isReceiveClipboard: " + isReceiveClipboard();
        ret = ret + " | isSendClipboard: " + isSendClipboard();
        ret = ret + " | isSendStatus: " + isSendStatus();
        ret = ret + " | isRemoteControl: " + isRemoteControl();
        // Floats print through string concatenation, so a level of 0.5 shows as 0.5 and an unset
        // one as 0.0.
        ret = ret + " | batteryLevel: " + getBatteryLevel();
        ret = ret + " | batteryCharging: " + isBatteryCharging();
        ret = ret + " | disksName: " + getDisksName();
        ret = ret + " | disksFill: " + getDisksFill();
        ret = ret + " | disksFreeSize: " + getDisksFreeSize();
        ret = ret + " | disksTotalSize: " + getDisksTotalSize();
        ret = ret + " | batteryLevelAlert: " + isBatteryLevelAlert();
        ret = ret + " | batteryLevelAlertLess: " + getBatteryLevelAlertLess();
        ret = ret + " | batteryLevelAlertMore: " + getBatteryLevelAlertMore();
        ret = ret + " | enabledToReceiveRemoteControl: " + isEnabledToReceiveRemoteControl();
        ret = ret + " | autoOpenLink: " + isAutoOpenLink();
        ret = ret + " | internalIP: " + getInternalIP();
        ret = ret+ " | temperature: " + getTemperature();
        ret = ret + " | hasSMSPermission: " + isHasSMSPermission();
        ret = ret + " | deviceType: " + getDeviceType();
        ret = ret + " | appVersionNumber: " + getAppVersionNumber();

        // The closing brace pairs with the opening one so the whole dump reads as one braced
        // record.
        ret = ret + "}";

        return ret;
    }
}
