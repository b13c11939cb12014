/*
 * Static helpers that report the device's local IP addresses, whether WiFi is connected or the
 * hotspot is on, and the WiFi signal strength. The two address scanners walk every network
 * interface and skip loopback addresses. The WiFi address lookup first asks isWifiEnabled and
 * formats the DHCP-assigned address; otherwise it asks isHotspotEnabled and, if true, returns the
 * fixed hotspot address. Most methods catch any Throwable and return an empty, null or false
 * result instead, but isWifiEnabled and getWiFiSignal let exceptions propagate.
 */
package net.fenletix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetworkUtils {

    private static final String className = NetworkUtils.class.getName();

    /**
     * Returned by getLocalWiFiIpAddress when WiFi is not connected but the hotspot reports
     * enabled.
     */
    public static final String DEFAULT_HOTSPOT_IP = "192.168.43.1";

    /**
     * State codes compared against the integer returned by the reflective getWifiApState call;
     * only AP_STATE_ENABLED is checked in this class.
     */
    public static final int AP_STATE_DISABLING = 10;
    public static final int AP_STATE_DISABLED = 11;
    public static final int AP_STATE_ENABLING = 12;
    public static final int AP_STATE_ENABLED = 13;
    public static final int AP_STATE_FAILED = 14;

    /**
     * Get the non-loopback IP addresses of all network interfaces
     *
     * @return list of addresses, empty if none found
     */
    public static List<String> getLocalIpAddresses() {
        final List<String> addrList = new ArrayList<>();

        try {
            for (final Enumeration<NetworkInterface> niEnum = NetworkInterface
                    .getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                final NetworkInterface nif = niEnum.nextElement();

                for (final Enumeration<InetAddress> iaEnum = nif
                        .getInetAddresses(); iaEnum.hasMoreElements(); ) {
                    final InetAddress nifAddr = iaEnum.nextElement();

                    if (nifAddr.isLoopbackAddress())
                        continue;
                    addrList.add(nifAddr.getHostAddress());
                }
            }
        } catch (final Throwable e) {
            // Addresses collected before the failure stay in the list, so the result may be
            // partial rather than empty.
            MyLog.e(className, "getLocalIpAddresses", e);
        }

        return addrList;
    }

    /**
     * Get IP address from network interface
     *
     * @return address or empty string
     */
    public static String getLocalIpAddress() {
        String addr4 = "";
        String addr6 = "";

        try {
            for (final Enumeration<NetworkInterface> niEnum = NetworkInterface
                    .getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
                final NetworkInterface nif = niEnum.nextElement();

                for (final Enumeration<InetAddress> iaEnum = nif
                        .getInetAddresses(); iaEnum.hasMoreElements(); ) {
                    final InetAddress nifAddr = iaEnum.nextElement();

                    if (nifAddr.isLoopbackAddress())
                        continue;

                    // Each match overwrites the previous one, so the last IPv4 and last IPv6
                    // address seen across all interfaces are kept.
                    if (nifAddr instanceof Inet4Address) {
                        addr4 = nifAddr.getHostAddress().toString();
                    } else {
                        if (nifAddr instanceof Inet6Address) {
                            addr6 = nifAddr.getHostAddress().toString();
                        }
                    }
                }
            }
        } catch (final Throwable e) {
            MyLog.e(className, "getLocalIpAddress", e);
        }

        // IPv4 is preferred; IPv6 is returned only when no IPv4 address was found, and both are
        // empty if nothing matched or the scan failed early.
        return addr4.length() > 0 ? addr4 : addr6;
    }

    /**
     * Get IP address from WiFi network
     *
     * @return address or null
     */
    public static String getLocalWiFiIpAddress(final Context ctx) {

        String ip = null;

        try {
            // Fetched before the WiFi check but only used in the connected branch.
            final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

            if (isWifiEnabled(ctx)) {
                final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                int ipAddress = dhcpInfo.ipAddress;
                ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            } else {
                // When neither WiFi nor the hotspot is on, ip stays null.
                if (isHotspotEnabled(ctx)) {
                    // return default ip address for hotspot
                    ip = DEFAULT_HOTSPOT_IP;
                }
            }

        } catch (final Throwable e) {
            MyLog.e(className, "getLocalWiFiIpAddress", e);
        }
        return ip;
    }

    /**
     * Is a WiFi network connected or not?
     *
     * @param context - the activity
     * @return true if connected, false otherwise.
     */
    public static boolean isWifiEnabled(final Context context) {
        final ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // getNetworkInfo can return null when there is no WiFi network type, which is treated as
        // not connected.
        return mWifi == null ? false : mWifi.isConnected();
    }

    /**
     * Is the WiFi Hotspot turned on or not?
     *
     * @param context - the activity
     * @return true if on, false if off.
     */
    public static boolean isHotspotEnabled(final Context context) {

        boolean ret = false;

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getWifiApState is looked up by reflection; if it is absent or the call fails, the
            // exception is swallowed and the method returns false.
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            // invoke returns the boxed Integer result, which is unboxed for comparison with
            // AP_STATE_ENABLED.
            int actualState = ((Integer) method.invoke(wifiManager, (Object[]) null)).intValue();
            ret = actualState == AP_STATE_ENABLED;
        } catch (final Throwable e) {
        }

        return ret;
    }

    /**
     * Get WiFi signal level (0-99)
     *
     * @param context - the activity
     * @return signal level (0-99)
     */
    public static int getWiFiSignal(final Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // With 100 levels the RSSI is mapped into the range 0 to 99.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    }
}
