/*
 * A serializable bundle of the app's stored state: device lists, its own device, messages, waiting
 * messages, notification settings, settings and preferences. MaintenanceManager.backup fills it
 * from separately stored objects and saves it as one file. restore reads it back and hands it to
 * each manager, which takes its own part. The accessors only store and return references, with no
 * checks, so any field may hold whatever was read for it, including null.
 */
package net.telrovex.maintenance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.telrovex.device.DeviceContainer;
import net.telrovex.device.MyDevice;
import net.telrovex.message.MessageContainer;
import net.telrovex.message.MessageWaitContainer;
import net.telrovex.setting.Preference;
import net.telrovex.setting.Setting;

public final class BackupContainer implements Serializable {
	/**
	 * A fixed serialVersionUID lets files written earlier still deserialize after compatible class
	 * changes. Changing this value, or a field's type, makes older backup files fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID=1L;
	/**
	 * The authorized and banned lists share the DeviceContainer type, so the compiler cannot catch
	 * a swap between them. backup fills them from the authorized_device_container and
	 * banned_device_container stores respectively.
	 */
	private net.telrovex.device.DeviceContainer authorizedDevicesContainer;
	private net.telrovex.device.DeviceContainer bannedDevicesContainer;
	private net.telrovex.device.MyDevice myDevice;
	private net.telrovex.message.MessageContainer messages;
	private net.telrovex.message.MessageWaitContainer messagesWait;
	/**
	 * Every value in these maps must itself be Serializable, or saving the whole container fails.
	 */
	private ArrayList<HashMap<String, Object>> notificationSettings;
	private Setting settings;
	private String versionName;
	private Preference preferences;
	private HashMap<String, Boolean> notificationSettingsOut;

	public net.telrovex.device.DeviceContainer getAuthorizedDevicesContainer() {
		return authorizedDevicesContainer;
	}

	public void setAuthorizedDevicesContainer(net.telrovex.device.DeviceContainer authorizedDevicesContainer) {
		this.authorizedDevicesContainer=authorizedDevicesContainer;
	}

	public net.telrovex.device.DeviceContainer getBannedDevicesContainer() {
		return bannedDevicesContainer;
	}

	public void setBannedDevicesContainer(net.telrovex.device.DeviceContainer bannedDevicesContainer) {
		this.bannedDevicesContainer=bannedDevicesContainer;
	}

	public net.telrovex.device.MyDevice getMyDevice() {
		return myDevice;
	}

	public void setMyDevice(net.telrovex.device.MyDevice myDevice) {
		this.myDevice=myDevice;
	}

	public net.telrovex.message.MessageContainer getMessages() {
		return messages;
	}

	public void setMessages(net.telrovex.message.MessageContainer messages) {
		this.messages=messages;
	}

	public net.telrovex.message.MessageWaitContainer getMessagesWait() {
		return messagesWait;
	}

	public void setMessagesWait(net.telrovex.message.MessageWaitContainer messagesWait) {
		this.messagesWait=messagesWait;
	}

	public ArrayList<HashMap<String, Object>> getNotificationSettings() {
		return notificationSettings;
	}

	public void setNotificationSettings(ArrayList<HashMap<String, Object>> notificationSettings) {
		this.notificationSettings=notificationSettings;
	}

	public Setting getSettings() {
		return settings;
	}

	public void setSettings(Setting settings) {
		this.settings=settings;
	}

	public Preference getPreferences() {
		return preferences;
	}

	public void setPreferences(Preference preferences) {
		this.preferences=preferences;
	}

	public String getVersionName() {
		return(versionName);
	}

	public void setVersionName(String versionName) {
		this.versionName=versionName;
	}

	public HashMap<String, Boolean> getNotificationSettingsOut() {
		return notificationSettingsOut;
	}

	public void setNotificationSettingsOut(HashMap<String, Boolean> notificationsSettingsOut) {
		this.notificationSettingsOut=notificationsSettingsOut;
	}
}
