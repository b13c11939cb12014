/*
 * Writes and restores whole-app backups. backup reads each stored object by name, packs them into
 * a BackupContainer and saves it as a single file in the backup directory. restore reads such a
 * file and passes the container to each manager in turn, then resets the device connection and
 * restarts network scanning. Both methods log failures instead of throwing and report them by
 * returning false.
 */
package net.telrovex.maintenance;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.fenletix.file.Serialize;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.DateUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceContainer;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.message.MessageContainer;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MessageWaitContainer;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.notification.NotificationManager;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.setting.Preference;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

public final class MaintenanceManager {
	private static final MaintenanceManager instance=new MaintenanceManager();
	private final String className=MaintenanceManager.class.getName();
	private final static StringBuilder forSynchronize=new StringBuilder(0);
	private final String backupPrefixName="backup_telrovex";

	private MaintenanceManager() {}

	public static MaintenanceManager getInstance() {
		return(instance);
	}

	public boolean backup(Context context)
	{
		boolean ok=false;

		try {
			BackupContainer backupContainer=new BackupContainer();
			backupContainer.setAuthorizedDevicesContainer((DeviceContainer)Serialize.read("authorized_device_container", null, context));
			backupContainer.setBannedDevicesContainer((DeviceContainer)Serialize.read("banned_device_container", null, context));
			backupContainer.setMyDevice((MyDevice)Serialize.read("device_container", null, context));
			backupContainer.setMessages((MessageContainer)Serialize.read("messages_container", null, context));
			backupContainer.setMessagesWait((MessageWaitContainer)Serialize.read("messages_wait_container", null, context));
			// This cast is unchecked because of generic erasure: a stored object with different
			// element types passes here and fails only when its contents are used later.
			backupContainer.setNotificationSettings((ArrayList<HashMap<String, Object>>)Serialize.read("notifications_settings", null, context));
			backupContainer.setSettings((Setting)Serialize.read("setting_container", null, context));
			backupContainer.setPreferences((Preference)Serialize.read("preference_container", null, context));
			backupContainer.setNotificationSettingsOut((HashMap<String, Boolean>)Serialize.read("notifications_settings_out", null, context));
			// Dots in the time stamp become underscores, so the file name reads as
			// backup_telrovex_<app version>_<stamp> with no extra dots.
			String date=ReplaceText.replace(DateUtils.getTimeExtension(), ".", "_");
			ok=Serialize.save(backupContainer, backupPrefixName+"_"+ VersionUtils.getAppVersion(context)+"_"+date, getBackupPath(context), false, context);
		} catch(Throwable ignored) {MyLog.e(className, "backup", ignored);}

		return(ok);
	}

	public boolean restore(String fileName, Context context)
	{
		boolean ok=false;

		try {
			File f=new File(fileName);
			// A missing or unreadable file returns false and leaves all state unchanged.
			if (f.exists()&&f.canRead())
			{
				Object obj=Serialize.read(f.getName(), f.getParent(), context);
				// Any other object type, including null, fails instanceof and is ignored without
				// touching state.
				if (obj instanceof BackupContainer) {
					BackupContainer backupContainer=(BackupContainer)obj;
					// Managers are restored in this fixed order. If one throws, the earlier ones
					// have already applied their part, the later ones are skipped, and the method
					// returns false.
					DeviceManager.getInstance().restoreBackup(backupContainer);
					MyDeviceManager.getInstance().restoreBackup(backupContainer);
					MessageManager.getInstance().restoreBackup(backupContainer);
					NotificationReceiverManager.getInstance().restoreBackup(backupContainer);
					SettingManager.getInstance().restoreBackup(backupContainer);
					PreferenceManager.getInstance().restoreBackup(backupContainer);
					NotificationManager.getInstance().restoreBackup(backupContainer);
					ok=true;
				}
			}
		} catch(Throwable ignored) {MyLog.e(className, "restore", ignored);}

		// Reconnection and rescanning run only after a complete restore. Any errors there are
		// swallowed and do not change the returned result.
		if (ok)
		{
			try {
				DeviceManager.getInstance().onLooseConnection();
				ScanNetworkManager.getInstance().start();
			} catch(Throwable ignored) {}
		}

		return(ok);
	}


	public String getBackupPath(Context context) {
		// The directory is created if needed and its absolute path is returned either way; the
		// result of mkdirs is not checked.
		String path=Utils.getBasePathByType(null, false, context)+"/backup";
		File f=new File(path);
		f.mkdirs();
		return(f.getAbsolutePath());
	}

}
