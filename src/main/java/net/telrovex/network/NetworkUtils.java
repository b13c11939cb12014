/*
 * Static helpers that read this device's network state: IP addresses from the network interfaces
 * or from Wi-Fi DHCP info, whether Wi-Fi is connected, whether the hotspot is on, the Wi-Fi signal
 * level, and whether a string is an IPv4 address. The address and hotspot lookups catch errors and
 * return what they have, null, an empty value or false instead; isWifiEnabled and getWiFiSignal
 * have no such guard.
 */
package net.telrovex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Patterns;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;

public final class NetworkUtils {

    /**
     * Returned by getLocalWiFiIpAddress when Wi-Fi is not connected but the hotspot reports
     * enabled.
     */
    public final static String DEFAULT_HOTSPOT_IP="192.168.43.1";

    /**
     * Hotspot state codes; isHotspotEnabled compares the reflected getWifiApState result only with
     * AP_STATE_ENABLED.
     */
    public final static int AP_STATE_DISABLING=10;
    public final static int AP_STATE_DISABLED=11;
    public final static int AP_STATE_ENABLING=12;
    public final static int AP_STATE_ENABLED=13;
    public final static int AP_STATE_FAILED=14;

    private final static String className=NetworkUtils.class.getName();

    /**
     * Each entry has the form interface name, colon, address, for every non-loopback address of
     * either IP family. If enumeration throws partway, the entries gathered so far are returned.
     */
    public static List<String> getLocalIpAddresses(){
        List<String> list=new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface intf=null;
            InetAddress inetAddress=null;
            while(interfaces.hasMoreElements())
            {
                intf=interfaces.nextElement();
                Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();
                while(enumIpAddr.hasMoreElements())
                {
                    inetAddress=enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipStr=inetAddress.getHostAddress();
                        list.add(intf.getName() + ":" + ipStr);
                    }
                }
            }
        }
        catch(Throwable e){ MyLog.e(className,"getLocalIpAddresses",e); }
        return list;
    }

    /**
     * When several addresses exist, the last non-loopback IPv4 one seen wins; an IPv6 one is
     * returned only if no IPv4 address was found, and an empty string if neither.
     */
    public static String getLocalIpAddress(){
        String ipV4="";
        String ipV6="";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface intf=null;
            InetAddress inetAddress=null;
            while(interfaces!=null && interfaces.hasMoreElements())
            {
                intf=interfaces.nextElement();
                Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();
                while(enumIpAddr.hasMoreElements())
                {
                    inetAddress=enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address){
                            ipV4=inetAddress.getHostAddress().toString();
                        }
                        else if (inetAddress instanceof Inet6Address){
                            ipV6=inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }
        }
        catch(Throwable e){ MyLog.e(className,"getLocalIpAddress",e); }
        return ipV4.length()>0 ? ipV4 : ipV6;
    }

    public static String getLocalWiFiIpAddress(Context context) {
        // Stays null when Wi-Fi is not connected and no hotspot is detected, or on error.
        String ip=null;
        try {
            WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (isWifiEnabled(context)) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                int ipAddress = dhcpInfo.ipAddress;
                // The DHCP address is packed with the first octet in the low byte, so it is read
                // from the lowest byte upward: 0x0100A8C0 gives 192.168.0.1.
                ip=String.format("%d.%d.%d.%d",(ipAddress&0xff),(ipAddress>>8&0xff),(ipAddress>>16&0xff),(ipAddress>>24&0xff));
            }
            else if (isHotspotEnabled(context)){
                //try a hotspot
                ip=DEFAULT_HOTSPOT_IP;
            }
        }
        catch(Throwable e){ MyLog.e(className,"getLocalWiFiIpAddress",e); }
        return ip;
    }

    /**
     * Reports whether the Wi-Fi network is connected, not merely switched on; a missing
     * NetworkInfo counts as false.
     */
    public static boolean isWifiEnabled(Context context) {
        boolean connected=false;
        ConnectivityManager connManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo!=null){
            connected=networkInfo.isConnected();
        }
        return connected;
    }

    /**
     * getWifiApState is not part of the public WifiManager API, so it is called through
     * reflection; any failure, such as the method not existing, yields false.
     */
    public static boolean isHotspotEnabled(Context context) {
        boolean enabled=false;
        try{
            WifiManager wifi=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            Method method=wifi.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            int actualState=(Integer)method.invoke(wifi,(Object[]) null);
            enabled=(actualState==AP_STATE_ENABLED);
        }
        catch(Throwable e){}
        return enabled;
    }

    /**
     * Maps the current RSSI onto 100 levels, so the result lies between 0 and 99.
     */
    public static int getWiFiSignal(Context context) {
        WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo=wifiManager.getConnectionInfo();
        int rssi=connectionInfo.getRssi();
        return WifiManager.calculateSignalLevel(rssi,100);
    }

    //is valid IPv4
    public static boolean isValidIP(String ip){
        if (Miscellaneous.isEmpty(ip)){
            return false;
        }
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

}
