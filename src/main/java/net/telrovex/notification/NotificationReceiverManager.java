/*
 * Keeps the per-app notification settings as a list of maps stored through Serialize, and decides
 * for each incoming notification whether and how it is shown. setContext must run once before the
 * other methods. It loads or creates the list, sorts it by app name and then sets isInit, and
 * waitInit blocks the other methods until then. add checks the sending device and the app's
 * settings, registers apps it has not seen, and passes the notification to NotificationViewer and,
 * in the pro version, to MessageManager. dismiss, reply and action send XML messages back to the
 * device the notification came from.
 */
package net.telrovex.notification;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenletix.file.Serialize;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.message.MessageManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.NotificationActionXML;
import net.telrovex.xml.NotificationDismissXML;
import net.telrovex.xml.NotificationReplyXML;

public final class NotificationReceiverManager
{
	private static final NotificationReceiverManager instance = new NotificationReceiverManager();
	private final String className = NotificationReceiverManager.class.getName();

	public static final String settingsFilename = "notifications_settings";
	public static final String APP_NAME_KEY = "app_name";
	public static final String APP_PACKAGE_KEY = "app_package";
	public static final String APP_STATUS_KEY = "app_status";
	public static final String VIEW_TYPE_KEY = "view_type";
	/**
	 * The value under this key is a String, parsed in getViewInMessagesType.
	 */
	public static final String VIEW_IN_MESSAGES_TYPE_KEY = "view_in_messages_type";

	/**
	 * Serves only as the lock for init and for every read or change of settings.
	 */
	private final StringBuilder toSynchronize = new StringBuilder();
	private Context context;
	/**
	 * volatile so the polling in waitInit on other threads sees the write made at the end of
	 * setContext.
	 */
	private volatile boolean isInit = false;
	/**
	 * Each map holds the package, the name, a Boolean status and optional view-type Strings. It
	 * may also hold a Boolean under a device id, which overrides the status for that device in
	 * add.
	 */
	private ArrayList<HashMap<String, Object>> settings;

	private NotificationReceiverManager()
	{
	}

	public static NotificationReceiverManager getInstance()
	{
		return instance;
	}

	/**
	 * Polls every 10 ms with no timeout until setContext has finished, so callers block until
	 * then; interruptions are swallowed.
	 */
	private void waitInit()
	{
		while(!isInit)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Throwable localThrowable) {}
		}
	}

	public void setContext(Context context)
	{
		// The outer check skips the lock once initialised, and the inner check lets only the first
		// caller load the settings.
		if(!isInit) 
		{
			synchronized(toSynchronize) 
			{
				if(!isInit) 
				{
					this.context = context;
					try
					{
						// A read failure is only logged, so settings stays null and the null
						// branch below starts an empty list and saves it.
						settings = getSavedSettings();
					}
					catch(Throwable t)
					{
						MyLog.e(className, "setContext", t);
					}
					if(settings == null)
					{
						settings = new ArrayList<HashMap<String, Object>>();
						saveSettings();
					}
					// Sorting happens before isInit is set, so threads released from waitInit only
					// ever see the sorted list.
					orderSettings();
					isInit = true;
				}
			}
		}
	}

	/**
	 * Moves any later entry whose app name sorts before entry i to position i, then saves. Each
	 * entry needs a String app name. Example: [b, a] with i=0, j=1 moves a to the front, giving
	 * [a, b].
	 */
	private void orderSettings()
	{
		for(int i = 0; i < settings.size(); i++)
		{
			boolean moved = false;
			for(int j = i+1; j < settings.size(); j++)
			if(((String)settings.get(j).get(APP_NAME_KEY)).compareTo((String)settings.get(i).get(APP_NAME_KEY)) < 0)
			{
				// After the remove and insert, the entries from i to j-1 shift up by one; j--
				// makes the loop re-examine index j, which now holds the entry that was at j-1.
				settings.add(i, settings.remove(j));
				j--;
				moved = true;
			}
			// restart the scan after any move
			if(moved) i = 0;
		}
		saveSettings();
	}

	private void saveSettings()
	{
		Serialize.save(settings, settingsFilename, null, context);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> getSavedSettings()
	{
		// The cast is unchecked, so a stored object of another type fails with ClassCastException,
		// which setContext logs.
		return((ArrayList<HashMap<String, Object>>)Serialize.read(settingsFilename, null, context));
	}

	/**
	 * Returns the live list without waiting for init, so it is null until setContext has run.
	 */
	public ArrayList<HashMap<String, Object>> getSettings()
	{
		return(settings);
	}

	/**
	 * Returns the live map of the first entry whose package matches, or null, so changes made
	 * through it only reach storage when something later saves.
	 */
	public HashMap<String, Object> getSetting(String appPackage)
	{
		waitInit();
		synchronized(toSynchronize) 
		{
			for(int i = 0; i < settings.size(); i++)
			{
				if(appPackage.equals(settings.get(i).get(APP_PACKAGE_KEY)))
				{
					return(settings.get(i));
				}
			}
		}
		return(null);
	}

	/**
	 * Replaces the whole list with the backup's list and persists it; the list is not re-sorted
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public void restoreBackup(BackupContainer backupContainer)
	{
		synchronized(toSynchronize) 
		{
			settings = backupContainer.getNotificationSettings();
			saveSettings();
		}
	}

	/**
	 * New apps start enabled and go to the front, unsorted, and are saved at once. add already
	 * holds this lock, which Java monitors allow to be taken again.
	 */
	private void addNewApp(String appPackage, String appName)
	{
		synchronized(toSynchronize) 
		{
			HashMap<String, Object> mapApps = new HashMap<String, Object>();
			mapApps.put(APP_PACKAGE_KEY, appPackage);
			mapApps.put(APP_NAME_KEY, appName);
			mapApps.put(APP_STATUS_KEY, true);
			settings.add(0, mapApps);
			saveSettings();
		}
	}

	/**
	 * Changes only the first entry with this package and saves; if no entry matches, nothing
	 * happens. The key may also be a device id, which sets the per-device override read in add.
	 */
	public void updateAppSettings(String appPackage, String key, Object value)
	{
		waitInit();
		synchronized(toSynchronize) 
		{
			for(int i = 0; i < settings.size(); i++)
			{
				HashMap<String, Object> map = settings.get(i);
				if(map.get(APP_PACKAGE_KEY).equals(appPackage))
				{
					map.put(key, value);
					saveSettings();
					break;
				}
			}
		}
	}

	/**
	 * Locks toSynchronize and then sync1, in that order. The notification is handled only when its
	 * device id matches an authorized device that takes notifications, or that takes phone and SMS
	 * when the package is phone.dialer or phone.sms.
	 */
	public void add(MyNotification notification)
	{
		waitInit();
		synchronized(toSynchronize) 
		{
			// The global "from none" setting drops every notification before any device or app
			// lookup.
			if(SettingManager.getInstance().get().isNotificationsFromNone()) return;
			
			synchronized(Synchronize.getInstance().sync1()) 
			{
				int i, j;
				HashMap<String, Object> map = null;
				ArrayList<Device> authorized = DeviceManager.getInstance().getAuthorized();
				for(i = 0; i < authorized.size(); i++)
				{
					if(authorized.get(i).getId().equals(notification.getDeviceId()))
					{
						if(authorized.get(i).isReceiveNotifications() ||
							(authorized.get(i).isReceivePhoneAndSMS() && notification.getPackageName().equals("phone.dialer")) || 
							(authorized.get(i).isReceivePhoneAndSMS() && notification.getPackageName().equals("phone.sms")))
						{
							for(j = 0; j < settings.size(); j++)
							{
								if(settings.get(j).get(APP_PACKAGE_KEY).equals(notification.getPackageName()))
								{
									// A stored entry for phone.dialer or phone.sms is removed from
									// the list, not saved, and map stays null, so these two are
									// always shown below.
									if(settings.get(j).get(APP_PACKAGE_KEY).equals("phone.dialer") || settings.get(j).get(APP_PACKAGE_KEY).equals("phone.sms")) settings.remove(j);
									else map = settings.get(j);
									break;
								}
							}
							boolean show = false;
							// An app with no entry is shown, and is registered as enabled unless
							// it is one of the two phone packages.
							if(map == null)
							{
								if(!notification.getPackageName().equals("phone.dialer") && !notification.getPackageName().equals("phone.sms"))
								{
									addNewApp(notification.getPackageName(), notification.getAppName());
								}
								show = true;
							}
							else
							{
								// The per-device Boolean is read only when the app is enabled.
								// Example: status true with false stored under this device's id
								// gives show false.
								show = (Boolean)map.get(APP_STATUS_KEY);
								if(show) 
								{
									Object deviceStatus = map.get(notification.getDeviceId());
									if(deviceStatus != null) show = (Boolean)deviceStatus;
								}
							}
							if(show)
							{
								// A dialer notification from a device without phone and SMS is
								// relabelled as Dialer and other.dialer. NotificationViewType then
								// no longer files it under the shared phone.dialer history key.
								if(notification.getPackageName().equals("phone.dialer") && !authorized.get(i).isReceivePhoneAndSMS()) 
								{
									notification.setDialer(false);
									notification.setAppName("Dialer");
									notification.setPackageName("other.dialer");
								}
								NotificationViewer.getInstance().show(notification);
								if(VersionUtils.isProVersion(context))
								{
									// Global "show in messages" on copies every notification
									// unless the app type is 2. Global off copies only app type 1.
									// Example: global off with type 0 adds nothing.
									if(
										(SettingManager.getInstance().get().isNotificationsShowInMessages() && getViewInMessagesType(notification) != 2) || 
										(SettingManager.getInstance().get().isNotificationsShowInMessages() == false && getViewInMessagesType(notification) == 1)
									  )
									{
										MessageManager.getInstance().addNotification(notification, false);
									}
								}
							}
							// Stops after the first matching device that passes the receive check,
							// whether or not the notification was shown.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Removal is left to NotificationViewer, which picks the view type the same way show does.
	 */
	public void removed(MyNotification notification)
	{
		waitInit();
		NotificationViewer.getInstance().removeHistory(notification);
	}

	/**
	 * The value is stored as a String ("0" default, "1" yes, "2" no, see NotificationActivityModelIn).
	 * Returns 0 if there is no entry, no value, or a value that is not a number.
	 */
	private int getViewInMessagesType(MyNotification notification) 
	{
		waitInit();
		int ret = 0;
		try
		{
			HashMap<String, Object> map = getSetting(notification.getPackageName());
			if(map != null && map.get(NotificationReceiverManager.VIEW_IN_MESSAGES_TYPE_KEY) != null)
			{
				// A value that is not a number makes parseInt throw, and the catch below keeps the
				// result at 0.
				ret = Integer.parseInt((String)map.get(NotificationReceiverManager.VIEW_IN_MESSAGES_TYPE_KEY));
			}
		}
		catch(Throwable t) {}
		return(ret);
	}

	/**
	 * Sends only to an authorized device that is currently online; otherwise it does nothing, and
	 * any failure is logged, not thrown.
	 */
	public void dismiss(String id, String deviceId)
	{
		waitInit();
		try
		{
			Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
			if(device != null && device.isOnline())
			{
				byte[] message = new NotificationDismissXML(device.getId(), id, context).get();
				Utils.sendMessage(message, device.getIp());
			}
		}
		catch(Throwable t)
		{
			MyLog.e(className, "dismiss", t);
		}
	}

	/**
	 * Same path as dismiss, with the reply text added to the message.
	 */
	public void reply(String reply, String id, String deviceId)
	{
		waitInit();
		try
		{
			Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
			if(device != null && device.isOnline())
			{
				byte[] message = new NotificationReplyXML(reply, device.getId(), id, context).get();
				Utils.sendMessage(message, device.getIp());
			}
		}
		catch(Throwable t)
		{
			MyLog.e(className, "reply", t);
		}
	}

	/**
	 * Same path as dismiss, with the chosen action added to the message.
	 */
	public void action(String action, String id, String deviceId)
	{
		waitInit();
		try
		{
			Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
			if(device != null && device.isOnline())
			{
				byte[] message = new NotificationActionXML(action, device.getId(), id, context).get();
				Utils.sendMessage(message, device.getIp());
			}
		}
		catch(Throwable t)
		{
			MyLog.e(className, "action", t);
		}
	}

	@SuppressWarnings("unused")
	private void add4Test()
	{
		addNewApp("com.test1", "Test1");
		addNewApp("com.test2", "Test2");
		addNewApp("com.test3", "Test3");
		addNewApp("com.test4", "Test4");
		addNewApp("com.test5", "Test5");
	}

}
