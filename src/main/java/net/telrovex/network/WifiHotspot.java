/*
 * Turns the device's Wi-Fi access point on and off and reports its state, along two paths. Below
 * Oreo it drives WifiManager's hidden access-point methods through reflection, with a
 * configuration built from the stored settings. From Oreo it asks for a local-only hotspot and
 * keeps the returned reservation in a static field. Static state shared by both paths records
 * whether Wi-Fi was on before the hotspot started, so it can be restored, and the id of the
 * notification that shows the local hotspot's name and key. When creation fails, a toast is shown
 * and the hotspot switch in the settings model is cleared.
 */
package net.telrovex.network;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.activity.HotspotWarnActivity;
import net.telrovex.activity.SettingActivityModel;
import net.telrovex.activity.SettingModel;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;

public final class WifiHotspot {
    /**
     * Tag passed to MyLog for every error logged in this class.
     */
    private static final String className = WifiHotspot.class.getName();
    // save current status of wifi enabled
    private static boolean wifiPreviousStatus;
    // from Oreo
    private static WifiManager.LocalOnlyHotspotReservation localOnlyHotspotReservation;
    /**
     * Used only as the monitor that create and destroy lock on, so the two never run their Wi-Fi
     * steps at the same time; its text content plays no part.
     */
    private static final StringBuilder forSynchronize = new StringBuilder(0);
    /**
     * -1 means no local-hotspot notification is showing; otherwise it holds the id returned by
     * MyLog.notificationInfo, so the notification can be removed later.
     */
    private static int notificationId = -1;

    /**
     * setWifiApEnabled is not part of the public WifiManager API, so it is looked up and invoked
     * by reflection; a missing method or a failing call surfaces as an Exception to the caller.
     */
    private static void set(Context context, boolean enable, WifiConfiguration config) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        method.invoke(wifiManager, config, enable);
    }

    /**
     * Blocks the calling thread for two seconds, then polls for up to about 25 more seconds. It
     * holds both the class monitor and forSynchronize, while destroy holds only forSynchronize.
     */
    public static synchronized void create(final Context context) {
        synchronized (forSynchronize) {
            try {
                MyInfo.showToast4Looper(MyResources.getString("hotspot_activating", context), context);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // The earlier Wi-Fi state is recorded only when no hotspot is running, so a second
                // create while the hotspot is up keeps the state from before the first one, and
                // destroy restores that.
                if (NetworkUtils.isHotspotEnabled(context) == false) {
                    wifiPreviousStatus = NetworkUtils.isWifiEnabled(context);
                }
                if (wifiPreviousStatus == true) {
                    wifiManager.setWifiEnabled(false);
                }
                // Wi-Fi is switched off before the access point is requested, whatever the state
                // recorded above.
                wifiManager.setWifiEnabled(false);
                // Sleep to avoid turning WiFi on/off too fast
                Thread.sleep(2000);
                WifiHotspot.set(context, true, getConfiguration(context));
                // The reflective getter is looked up once and then polled inside the loop.
                Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
                int iteration = 0;
                // wait for Hotspot create or maximum about 25 seconds
                while (true) {
                    try {
                        if ((boolean) method.invoke(wifiManager)) {
                            break;
                        }
                        // Each pass that finds the access point still off adds one to the counter.
                        // The loop gives up at the 26th miss, after 25 one-second sleeps. An
                        // exception from the reflective call counts as a miss too.
                        if (++iteration > 25) {
                            break;
                        }
                        // wait a sec between calls
                        Thread.sleep(1000);
                    } catch (Throwable t) {
                        MyLog.e(className, "create", t);
                        if (++iteration > 25) {
                            break;
                        }
                        Thread.sleep(1000);
                    }
                }
                // The final verdict comes from isEnabled, which reads the state again (from Oreo,
                // the local-only reservation). If that reports off, the user gets an error toast
                // and the hotspot switch is cleared.
                if (isEnabled(context) == false) {
                    onError(context);
                }
            } catch (Throwable t) {
                MyLog.e(className, "create", t);
                onError(context);
            }
            // The widget is refreshed whether creation succeeded or failed.
            HotspotWidget.updateView(context);
        }
    }

    /**
     * Built fresh from the current settings on each call: the name and the hidden flag are always
     * set. Only a non-open network gets authentication, protocols and a pre-shared key; an open
     * one leaves them all empty.
     */
    private static WifiConfiguration getConfiguration(Context context) {
        Setting setting = SettingManager.getInstance().get();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = setting.getHotspotName();
        // set hidden
        config.hiddenSSID = setting.isHiddenHotspot();
        if (setting.isOpen() == false) {
            // A shared-key network uses open authentication with WPA-PSK key management over both
            // RSN (WPA2) and WPA.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.preSharedKey = setting.getHotspotPassphrase();
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /**
     * unCheck also turns Wi-Fi back on if it was on before create ran.
     */
    private static void onError(Context context) {
        MyInfo.showToast4Looper(MyResources.getString("settings_hotspot_creation_error", context), context);
        unCheck(context);
    }

    /**
     * Stops the reflective access point with the same settings-based configuration, then restores
     * Wi-Fi. Any failure is only logged, and in that case the widget is not refreshed.
     */
    public static void destroy(Context context) {
        synchronized (forSynchronize) {
            try {
                MyInfo.showToast4Looper(MyResources.getString("hotspot_deactivating", context), context);
                set(context, false, getConfiguration(context));
                enableWiFi(context);
                HotspotWidget.updateView(context);
            } catch (Throwable t) {
                MyLog.e(className, "destroy", t);
            }
        }
    }

    /**
     * wifiPreviousStatus defaults to false, so nothing is switched on if create never recorded a
     * state.
     */
    private static void enableWiFi(Context context) {
        if (wifiPreviousStatus == true) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * From Oreo the answer is only whether a local-only reservation is held. Earlier versions
     * compare the reflective getWifiApState with NetworkUtils.AP_STATE_ENABLED, so any other state
     * counts as off. A reflection failure is logged and read as off.
     */
    public static boolean isEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (localOnlyHotspotReservation != null) {
                    return true;
                } else {
                    return false;
                }
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            int actualState = (Integer) method.invoke(wifiManager);
            if (actualState == NetworkUtils.AP_STATE_ENABLED) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            MyLog.e(className, "isEnabled", t);
        }
        return false;
    }

    /**
     * Restores Wi-Fi first, then asks the settings model to switch its hotspot option off; if no
     * model is held, only Wi-Fi is restored.
     */
    private static void unCheck(Context context) {
        enableWiFi(context);
        // disable the hotspot setting
        SettingModel modelSettings = SettingActivityModel.getInstance().getSettingModel();
        if (modelSettings != null) {
            modelSettings.disableHotspot(true);
        }
    }

    /**
     * Below N it always returns true. On N and N_MR1 both checks fail, so it returns false. From O
     * it needs coarse location granted. Example: API 25 is not below 24, and the second check is
     * skipped because 25 is below 26, so the result is false.
     */
    public static boolean canCreate(Context context) {
        boolean valid = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            valid = true;
        }
        if (valid == false) {
            // from Oreo the location permission is needed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Runs on a new thread. The stored setting chooses between the system tethering screen (with a
     * toast) and the app's own warning activity.
     */
    public static void cannotCreateHotspot(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Setting setting = SettingManager.getInstance().get();
                if (setting.isOpenAndroidHotspotSettings()) {
                    WifiHotspot.openAndroidSettings(context, true);
                } else {
                    openHotspotWarnActivity(context);
                }
            }
        }).start();
    }

    private static void openHotspotWarnActivity(Context context) {
        Intent intent = new Intent(context, HotspotWarnActivity.class);
        // The given context may not be an Activity, so the activity is started in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Before opening settings it cycles Wi-Fi off, the access point on and then off with the app's
     * configuration, and Wi-Fi back on. Errors in that sequence are ignored, so the settings
     * screen is still opened.
     */
    public static void openAndroidSettings(final Context context, boolean toast) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
            set(context, true, getConfiguration(context));
            set(context, false, getConfiguration(context));
            wifiManager.setWifiEnabled(true);
        } catch (Throwable t) { }
        if (toast) {
            MyInfo.showToast4Looper(MyResources.getString("hotspot_use_android_settings", context), context);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The tethering screen of the system Settings app is addressed by explicit component name;
        // if the device has no such component, startActivity throws to the caller.
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // >=Oreo
    public static void turnOnLocalHotspot(final Context context) {
        // Does nothing below Oreo, when canCreate is false, or when ActivityBroker has no current
        // activity. The request runs on that activity's UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (canCreate(context)) {
                Activity activity = ActivityBroker.getInstance().getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // Only one reservation is kept in the static field, so any earlier one
                            // is closed, and its notification removed, before a new hotspot is
                            // requested.
                            if (localOnlyHotspotReservation != null) {
                                localOnlyHotspotReservation.close();
                                localOnlyHotspotReservation = null;
                                if (notificationId != -1) {
                                    MyLog.removeNotification(context, notificationId);
                                    notificationId = -1;
                                }
                            }
                            try {
                                // The Handler is created on the UI thread, so the callbacks below
                                // are delivered on its looper.
                                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                                    @Override
                                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                                        super.onStarted(reservation);
                                        // Once the reservation is stored, isEnabled reports true,
                                        // so the widget is refreshed after the assignment.
                                        localOnlyHotspotReservation = reservation;
                                        HotspotWidget.updateView(context);
                                        // The name and key come from the reservation the system
                                        // returned, not from the app settings. They are shown in a
                                        // notification whose id is kept so it can be removed.
                                        String ssid = reservation.getWifiConfiguration().SSID;
                                        String preSharedKey = reservation.getWifiConfiguration().preSharedKey;
                                        String created = MyResources.getString("hotspot_local_created", context);
                                        String hotSpot = MyResources.getString("settings_wifi_hotspot_name", context);
                                        String hotSpotPass = MyResources.getString("settings_wifi_hotspot_keypass", context);
                                        String message = created + "\n" + hotSpot + ": " + ssid + "\n" + hotSpotPass + ": " + preSharedKey;
                                        notificationId = MyLog.notificationInfo(context, message);
                                    }

                                    @Override
                                    public void onStopped() {
                                        super.onStopped();
                                        // A stop from the system clears the reservation and the
                                        // settings switch, refreshes the widget and removes the
                                        // notification.
                                        localOnlyHotspotReservation = null;
                                        localHotspotStopped(context);
                                        if (notificationId != -1) {
                                            MyLog.removeNotification(context, notificationId);
                                        }
                                    }

                                    @Override
                                    public void onFailed(int reason) {
                                        // A failure only reaches the superclass; no field or
                                        // switch is changed.
                                        super.onFailed(reason);
                                    }
                                }, new Handler());
                            } catch (Throwable t) {
                                MyLog.e(className, "turnOnLocalHotspot", t);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shared by the system stop callback and turnOffLocalHotspot, so both clear the switch and
     * refresh the widget the same way.
     */
    private static void localHotspotStopped(Context context) {
        unCheck(context);
        HotspotWidget.updateView(context);
    }

    /**
     * Does nothing below Oreo or when no reservation is held. Closing the reservation releases the
     * hotspot. Errors are only logged.
     */
    public static void turnOffLocalHotspot(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (localOnlyHotspotReservation != null) {
                    localOnlyHotspotReservation.close();
                    localOnlyHotspotReservation = null;
                    localHotspotStopped(context);
                    if (notificationId != -1) {
                        MyLog.removeNotification(context, notificationId);
                        notificationId = -1;
                    }
                }
            }
        } catch (Throwable t) {
            MyLog.e(className, "turnOffLocalHotspot", t);
        }
    }

}
