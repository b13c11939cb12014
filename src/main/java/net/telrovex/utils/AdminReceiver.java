/*
 * Device-admin receiver with no overrides; RemoteControlUtils.lock checks that it is active.
 */
package net.telrovex.utils;

import android.app.admin.DeviceAdminReceiver;

public class AdminReceiver extends DeviceAdminReceiver {
}
