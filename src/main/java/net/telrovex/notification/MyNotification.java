package net.telrovex.notification;

import android.service.notification.StatusBarNotification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A phone notification: captured on this phone and sent to paired devices (NotificationXML), or
 * received from a device (NotificationDigester), shown and possibly kept in the message list.
 * Serializable because NotificationContainer and MyMessage are saved with Serialize; the
 * StatusBarNotification is only Parcelable, so it is transient and lost on saving.
 */
public final class MyNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * StatusBarNotification.getId().
     */
    private int id;
    /**
     * Package name, tag, group key and id together: the key both sides use for this notification.
     */
    private String myId;
    private String packageName;
    private String appName;
    private String title;
    private String tickerText;
    private String extraText;
    private String extraTitle;
    /**
     * The sending device, for received notifications.
     */
    private String deviceId;
    private String deviceName;
    private boolean dialer;
    private String dialerStatus;
    private boolean sms;
    private boolean haveReply;
    /**
     * True for a group summary notification.
     */
    private boolean summary;
    private String groupKey;
    private String tag;
    /**
     * Always an ArrayList, so it can be put in an Intent as a Serializable extra.
     */
    private ArrayList<NotificationAction> actions;
    private Date time;
    private Date myTime;
    private String callerName;
    private String callerNumber;
    private transient StatusBarNotification statusBarNotification;

    public MyNotification() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public String getExtraTitle() {
        return extraTitle;
    }

    public void setExtraTitle(String extraTitle) {
        this.extraTitle = extraTitle;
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

    public boolean isDialer() {
        return dialer;
    }

    public void setDialer(boolean dialer) {
        this.dialer = dialer;
    }

    public String getDialerStatus() {
        return dialerStatus;
    }

    public void setDialerStatus(String dialerStatus) {
        this.dialerStatus = dialerStatus;
    }

    public boolean isSMS() {
        return sms;
    }

    public void setSMS(boolean sms) {
        this.sms = sms;
    }

    public boolean isHaveReply() {
        return haveReply;
    }

    public void setHaveReply(boolean haveReply) {
        this.haveReply = haveReply;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<NotificationAction> getActions() {
        return actions;
    }

    /**
     * An ArrayList is kept as the same object, because NotificationDigester fills the list after
     * setting it. Any other list is copied into an ArrayList.
     */
    public void setActions(List<NotificationAction> actions) {
        if (actions == null || actions instanceof ArrayList) {
            this.actions = (ArrayList<NotificationAction>) actions;
        } else {
            this.actions = new ArrayList<NotificationAction>(actions);
        }
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setMyTime(Date myTime) {
        this.myTime = myTime;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public StatusBarNotification getStatusBarNotification() {
        return statusBarNotification;
    }

    public void setStatusBarNotification(StatusBarNotification statusBarNotification) {
        this.statusBarNotification = statusBarNotification;
    }
}
