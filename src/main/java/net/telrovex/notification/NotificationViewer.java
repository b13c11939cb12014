/*
 * Keeps a history from notification ids, or the shared phone.dialer key, to what was displayed.
 * The value is an Integer id for a taskbar notification or a LinearLayout for a popup, and
 * removeHistory uses it to take the display down. It also sends phone-control messages to
 * authorized devices. setContext must run once first; it keeps the context and calls
 * PopupViewType.init.
 */
package net.telrovex.notification;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.NotificationUtils;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.PhoneAnswerHandsFreeXML;
import net.telrovex.xml.PhoneAnswerXML;
import net.telrovex.xml.PhoneHangUpXML;
import net.telrovex.xml.PhoneMicOffXML;
import net.telrovex.xml.PhoneMicOnXML;
import net.telrovex.xml.PhoneRingMuteXML;
import net.telrovex.xml.PhoneVolumeDownXML;
import net.telrovex.xml.PhoneVolumeUpXML;

/*
 * Shows the received notification as toast, taskbar notification or popup,
 * according to the app setting or the global setting.
 */
public final class NotificationViewer
{
	private final static NotificationViewer instance = new NotificationViewer();
	private final String className = NotificationViewer.class.getName();

	protected Context context;
	protected final StringBuilder toSynchronize = new StringBuilder();
	private boolean isInit = false;
	/**
	 * Toasts are never recorded, so only taskbar ids and popup layouts appear here.
	 */
	private HashMap<String, Object> notificationsHistory = new HashMap<String, Object>();

	private NotificationViewer()
	{
	}

	public static NotificationViewer getInstance()
	{
		return(instance);
	}

	public void setContext(Context context)
	{
		if(!isInit) 
		{
			synchronized(toSynchronize) 
			{
				if(!isInit) 
				{
					this.context = context;
					PopupViewType.init(context);
					isInit = true;
				}
			}
		}
	}

	/**
	 * synchronized so display calls on the single instance run one at a time. A view type other
	 * than 0, 1 or 2 shows nothing.
	 */
	public synchronized void show(MyNotification notification)
	{
		int viewType = getViewType4App(notification);
		if(viewType == 0) ToastViewType.show(notification, context);
		else if(viewType == 1) NotificationViewType.show(notification, true, context);
		else if(viewType == 2) 
		{
			// Without overlay permission a popup falls back to a taskbar notification.
			if(Utils.canDrawOverlays(context)) PopupViewType.show(notification, true, context);
			else NotificationViewType.show(notification, true, context);
		}
	}

	/*
	 * Returns 0 for toast, 1 for taskbar notification, 2 for popup.
	 * Without an app setting the global setting is used.
	 */
	private int getViewType4App(MyNotification notification) 
	{
		// -1 means no usable app setting and triggers the global fallback below.
		int ret = -1;
		HashMap<String, Object> map = NotificationReceiverManager.getInstance().getSetting(notification.getPackageName());
		if(map != null)
		{
			String app_status = (String)map.get(NotificationReceiverManager.VIEW_TYPE_KEY);
			// The stored String is offset by one. Example: "2" gives 1, a taskbar notification,
			// and "0" gives -1, so the global type is used.
			if(app_status != null) ret = Integer.parseInt(app_status) - 1;
		}
		if(ret == -1) ret = SettingManager.getInstance().get().getReceivedNotificationsType();
		return(ret);
	}

	/**
	 * Uses the app's current view type to decide which viewer clears it; type 0 has nothing
	 * recorded and is skipped.
	 */
	void removeHistory(MyNotification myNotification)
	{
		int viewType = getViewType4App(myNotification);
		if(viewType == 1) NotificationViewType.show(myNotification, false, context);
		else if(viewType == 2) PopupViewType.show(myNotification, false, context);
	}

	/*
	 * The history is used only for the popup and taskbar notification.
	 * A previous entry with the same id is removed first.
	 */
	void addHistory(String id, Object toSave)
	{
		removeHistory(id);
		notificationsHistory.put(id, toSave);
	}

	void removeHistory(String id)
	{
		// An Integer is unboxed and cancelled as a taskbar notification, a LinearLayout is torn
		// down as a popup, and an unknown id does nothing.
		Object obj = notificationsHistory.remove(id);
		if(obj != null)
		{
			if(obj instanceof Integer) removeNotification((int)obj);
			else if(obj instanceof LinearLayout) removePopup((LinearLayout)obj);
		}
	}

	private void removeNotification(int id)
	{
		// Cancels by the id returned when the notification was posted.
		NotificationUtils.clean(context.getApplicationContext(), "net.telrovex", id);
	}

	/**
	 * Hides the layout and up to four ancestors, each in its own try, so a missing or non-View
	 * parent ends only that step.
	 */
	private void removePopup(LinearLayout layout)
	{
		if(layout != null)
		{
			try
			{
				layout.setVisibility(View.GONE);
			}
			catch(Throwable t) {}

			try
			{
				((View)layout.getParent()).setVisibility(View.GONE);
			}
			catch(Throwable t) {}
			try
			{
				((View)layout.getParent().getParent()).setVisibility(View.GONE);
			}
			catch(Throwable t) {}
			try
			{
				((View)layout.getParent().getParent().getParent()).setVisibility(View.GONE);
			}
			catch(Throwable t) {}
			try
			{
				((View)layout.getParent().getParent().getParent().getParent()).setVisibility(View.GONE);
			}
			catch(Throwable t) {}

			try
			{
				// Then tries to detach the view three levels up and the layout itself from the
				// popup window manager. Whichever one is not attached throws, and the error is
				// ignored.
				PopupViewType.getWindowManager().removeView((View)layout.getParent().getParent().getParent());
			}
			catch(Throwable t) {}

			try
			{
				PopupViewType.getWindowManager().removeView(layout);
			}
			catch(Throwable t) {}
		}
	}


	/**
	 * Each send method builds one phone-control XML for the device and passes it to send; failures
	 * are logged, not thrown.
	 */
	void sendHangUpPhone(String deviceId)
	{
		try
		{
			byte[] message = new PhoneHangUpXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendHangUpPhone", t);
		}
	}

	void sendAnswerPhone(String deviceId)
	{
		try
		{
			byte[] message = new PhoneAnswerXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendAnswerPhone", t);
		}
	}

	void sendAnswerPhoneHandsFree(String deviceId)
	{
		try
		{
			byte[] message = new PhoneAnswerHandsFreeXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendAnswerPhoneHandsFree", t);
		}
	}

	void sendMutePhoneRing(String deviceId)
	{
		try
		{
			byte[] message = new PhoneRingMuteXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendMutePhoneRing", t);
		}
	}

	void sendVolumeDown(String deviceId)
	{
		try
		{
			byte[] message = new PhoneVolumeDownXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendVolumeDown", t);
		}
	}

	void sendVolumeUp(String deviceId)
	{
		try
		{
			byte[] message = new PhoneVolumeUpXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendVolumeUp", t);
		}
	}

	void sendMicOff(String deviceId)
	{
		try
		{
			byte[] message = new PhoneMicOffXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendMicOff", t);
		}
	}

	/**
	 * Same pattern as the other phone controls, here to turn the microphone back on.
	 */
	void sendMicOn(String deviceId)
	{
		try
		{
			byte[] message = new PhoneMicOnXML(deviceId, context).get();
			send(message, deviceId);
		}
		catch(Throwable t) 
		{
			MyLog.e(className, "sendMicOn", t);
		}
	}

	/**
	 * Under the sync1 lock, finds the first authorized device with this id and sends to its IP. A
	 * null IP or an unknown id sends nothing, without an error.
	 */
	private void send(byte[] message, String deviceId) throws Exception
	{
		synchronized(Synchronize.getInstance().sync1()) 
		{
			ArrayList<Device> authorized = DeviceManager.getInstance().getAuthorized();
			for(int i = 0; i < authorized.size(); i++)
			{
				if(authorized.get(i).getId().equals(deviceId))
				{
					String ip = authorized.get(i).getIp();
					if(ip != null) Utils.sendMessage(message, ip);
					break;
				}
			}
		}
	}
}
