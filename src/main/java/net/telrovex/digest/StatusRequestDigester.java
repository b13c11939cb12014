/*
 * Answers a status request. When a message carrying the closing statusRequest tag names an
 * authorized device, DeviceManager sends that device the online notice. Otherwise, in a monitoring
 * build, it sends monitoring status for the matching unauthorized device. Calls run one at a time
 * under toSynchronize, and any error is logged and the message dropped.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.VersionUtils;

@SuppressWarnings({"unused"})
public final class StatusRequestDigester implements MessageDigesterInterface
{
    private final String className = StatusRequestDigester.class.getName();

    protected Context context;
    protected final StringBuilder toSynchronize = new StringBuilder();

    private final static StatusRequestDigester instance = new StatusRequestDigester();
    private StatusRequestDigester()
    {
    }

    public static StatusRequestDigester getInstance()
    {
        return instance;
    }

    public void setContext(Context context)
    {
        // Only takes effect while no context is stored; digest needs it for the monitoring-version
        // check.
        if (this.context == null)
            this.context = context;
    }

    @Override
    public void digest(String str, byte[] bytes, InetAddress socketAddress_address)
    {
        synchronized (toSynchronize)
        {
            try
            {
                if (str.contains("</statusRequest>"))
                {
                    String deviceId = TextUtils.getSubstring(str, "<deviceId>", "</deviceId>");
                    // The authorized branch is checked first, so an authorized device never gets
                    // the monitoring reply, even in a monitoring build.
                    if (DeviceManager.getInstance().isAuthorized(deviceId))
                        DeviceManager.getInstance().sendOnAuthorizedDeviceOnline(
                                DeviceManager.getInstance().getAuthorizedDeviceById(deviceId), false);
                    else if (VersionUtils.isMonitoringVersion(context))
                        DeviceManager.getInstance().sendStatus4Monitoring(
                                DeviceManager.getInstance().getUnauthorizedDeviceById(deviceId));
                }
            }
            catch (Throwable e)
            {
                MyLog.e(className, "digest", e);
            }
        }
    }
}
