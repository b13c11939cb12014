/*
 * Parses a status message into a Status object and stores it on DeviceManager under the sender's
 * deviceId. The single shared instance comes from getInstance, and setContext should be called
 * before digest so the monitoring-version check has a Context. Each field is cut out of the raw
 * text between its opening and closing tags. The whole and fractional parts of battery level and
 * temperature are joined into floats, and the comma-separated disk fields become parallel lists.
 * If any parse step fails, the error is logged and the device's status is left unchanged.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.status.Status;
import net.telrovex.utils.VersionUtils;

@SuppressWarnings({"unused"})
public final class StatusDigester implements MessageDigesterInterface
{
    private final String className = StatusDigester.class.getName();

    protected Context context;
    // Lock object that digest holds for the whole call, so messages arriving on several threads
    // are parsed one at a time by this one instance.
    protected final StringBuilder toSynchronize = new StringBuilder();

    private final static StatusDigester instance = new StatusDigester();
    private StatusDigester()
    {
    }

    public static StatusDigester getInstance()
    {
        return instance;
    }

    // Only a call made while context is still null takes effect; later calls leave the stored
    // context unchanged.
    public void setContext(Context context)
    {
        if (this.context == null)
            this.context = context;
    }

    @Override
    public void digest(String str, byte[] bytes, InetAddress socketAddress_address)
    {
        synchronized (toSynchronize)
        {
            Status status;

            try
            {
                // Messages without the closing status tag are ignored here.
                if (str.contains("</status>"))
                {
                    String deviceId = TextUtils.getSubstring(str, "<deviceId>", "</deviceId>");
                    // Status is accepted from an authorized device, or from any device when the
                    // build is a monitoring version.
                    if (DeviceManager.getInstance().isAuthorized(deviceId) ||
                    VersionUtils.isMonitoringVersion(context))
                    {
                        String batteryCharging = TextUtils.getSubstring(str, "<batteryCharging>", "</batteryCharging>");
                        String batteryLevel = TextUtils.getSubstring(str, "<batteryLevel>", "</batteryLevel>");
                        String batteryLevelDecimal = TextUtils.getSubstring(str, "<batteryLevelDecimal>",
                                "</batteryLevelDecimal>");
                        String disksName = TextUtils.getSubstring(str, "<disksName>", "</disksName>");
                        // Disk names arrive URL-encoded as UTF-8, so they are decoded before being
                        // split on commas.
                        disksName = URLDecoder.decode(disksName, "UTF-8");
                        String disksFill = TextUtils.getSubstring(str, "<disksFill>", "</disksFill>");
                        String disksFreeSize = TextUtils.getSubstring(str, "<disksFreeSize>", "</disksFreeSize>");
                        String disksTotalSize = TextUtils.getSubstring(str, "<disksTotalSize>", "</disksTotalSize>");
                        String temperature = TextUtils.getSubstring(str, "<temperature>", "</temperature>");
                        String temperatureDecimal = TextUtils.getSubstring(str, "<temperatureDecimal>", "</temperatureDecimal>");

                        status = new Status();
                        status.setBatteryCharging(Boolean.parseBoolean(batteryCharging));
                        // A missing level is stored as -1.
                        if (Miscellaneous.isEmpty(batteryLevel))
                            status.setBatteryLevel(-1);
                        else
                        {
                            // The whole part must be an integer string: a value such as "87.5"
                            // throws NumberFormatException, the outer catch logs it, and no status
                            // is stored.
                            float batteryLevel_int = Integer.parseInt(batteryLevel);
                            if (!Miscellaneous.isEmpty(batteryLevelDecimal))
                            {
                                // The fraction is sent as the digits after the point. Level "87"
                                // with decimal "5" gives 87 + 0.5 = 87.5, while decimal "05" gives
                                // 87.05.
                                float batteryLevelDecimal_decimal = Float.parseFloat("0." + batteryLevelDecimal);
                                batteryLevel_int += batteryLevelDecimal_decimal;
                            }
                            status.setBatteryLevel(batteryLevel_int);
                        }
                        // Temperature follows the same -1 default and whole-plus-fraction rule, so
                        // "36" with "6" gives 36.6.
                        if (Miscellaneous.isEmpty(temperature))
                            status.setTemperature(-1);
                        else
                        {
                            float temperature_int = Integer.parseInt(temperature);
                            if (!Miscellaneous.isEmpty(temperatureDecimal))
                            {
                                float temperatureDecimal_decimal = Float.parseFloat("0." + temperatureDecimal);
                                temperature_int += temperatureDecimal_decimal;
                            }
                            status.setTemperature(temperature_int);
                        }
                        // The empty lists are attached to status before they are filled, so the
                        // additions below go into the same list objects the status holds.
                        List<String> disksName_list = new ArrayList<>();
                        status.setDisksName(disksName_list);
                        List<Integer> disksFill_list = new ArrayList<>();
                        status.setDisksFill(disksFill_list);
                        List<Long> disksFreeSize_list = new ArrayList<>();
                        status.setDisksFreeSize(disksFreeSize_list);
                        List<Long> disksTotalSize_list = new ArrayList<>();
                        status.setDisksTotalSize(disksTotalSize_list);
                        // The disk fields are parallel comma-separated lists: names "a,b" with
                        // fill "40,75" give disk a at 40 and disk b at 75. Fill and free size are
                        // parsed whenever names are present, but total size only when it is
                        // non-empty.
                        if (!Miscellaneous.isEmpty(disksName))
                        {
                            String disksInfo[] = disksName.split(",");
                            for (int i = 0; i < disksInfo.length; i ++)
                                disksName_list.add(disksInfo[i]);
                            disksInfo = disksFill.split(",");
                            for (int i = 0; i < disksInfo.length; i ++)
                                disksFill_list.add(Integer.valueOf(disksInfo[i]));
                            disksInfo = disksFreeSize.split(",");
                            for (int i = 0; i < disksInfo.length; i ++)
                                disksFreeSize_list.add(Long.valueOf(disksInfo[i]));
                            if (!Miscellaneous.isEmpty(disksTotalSize))
                            {
                                disksInfo = disksTotalSize.split(",");
                                for (int i = 0; i < disksInfo.length; i ++)
                                    disksTotalSize_list.add(Long.valueOf(disksInfo[i]));
                            }
                        }
                        // Reached only when every field parsed; an exception above skips this
                        // call.
                        DeviceManager.getInstance().setStatus(deviceId, status);
                    }
                }
            }
            catch (Throwable e)
            {
                MyLog.e(className, "digest", e);
            }
        }
    }
}
