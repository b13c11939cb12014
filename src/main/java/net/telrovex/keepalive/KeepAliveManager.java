/*
 * Counts the callers that currently need the app kept alive. When the keep-alive notification
 * setting is off, the first add() broadcasts a start message and the remove() that brings the
 * count back to zero broadcasts a stop message. When the setting is on, add() and remove() only
 * adjust the count, and start() sends the start broadcast on every call.
 */
package net.telrovex.keepalive;

import android.content.Context;

import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.setting.SettingManager;

public final class KeepAliveManager {
	private static final KeepAliveManager instance=new KeepAliveManager();
	private final String className=KeepAliveManager.class.getName();
	private StringBuilder toSynchronize=new StringBuilder();
	/**
	 * Caller count guarded by toSynchronize. It is clamped at zero so that an extra remove()
	 * cannot push it negative and make the next add() miss the 0-to-1 step.
	 */
	private int queue=0;

	private KeepAliveManager() {}

	public static KeepAliveManager getInstance() {
		return(instance);
	}


	public void add(Context context)
	{
		synchronized(toSynchronize)
		{
			queue++;
			if (queue==1)
			{
				if (!SettingManager.getInstance().get().isKeepAliveNotification())
					MyBroadcastReceiver.sendIt("my_broadcast_keep_alive_start", null, context);
			}
		}
	}

	public void remove(Context context)
	{
		synchronized(toSynchronize)
		{
			queue--;
			if (queue<0)
				queue=0;
			if (queue==0)
			{
				if (!SettingManager.getInstance().get().isKeepAliveNotification())
					MyBroadcastReceiver.sendIt("my_broadcast_keep_alive_stop", null, context);
			}
		}
	}

	public void start(Context context)
	{
		if (SettingManager.getInstance().get().isKeepAliveNotification())
			MyBroadcastReceiver.sendIt("my_broadcast_keep_alive_start", null, context);
	}
}
