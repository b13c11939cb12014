/*
 * Receives a broadcast, without inspecting its intent, and does the work on a new thread. If the
 * app is not yet initialised, it loads the settings and starts the app when start-on-boot is
 * enabled. Once the app is initialised it calls init again, waits five seconds, then starts a
 * network scan if there is a connection, or tells DeviceManager the connection was lost. Any error
 * on the thread is swallowed.
 */
package net.telrovex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.telrovex.autostart.Startup;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;

public final class WifiListenerStatus extends BroadcastReceiver {
    @Override
    // the work is done on a separate thread
    final public void onReceive(final Context context, Intent intent) {
        try {
            // onReceive runs on the main thread; the five-second sleep below happens on this
            // worker thread instead.
            Thread broadcastThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // app not initialised yet: load settings and start if requested
                        if (Startup.getInstance().isInit() == false) {
                            // Settings are loaded first so the start-on-boot flag can be read
                            // before deciding to start.
                            Startup.getInstance().settings(context);
                            SettingManager settingManager = SettingManager.getInstance();
                            if (settingManager != null) {
                                Setting setting = settingManager.get();
                                if (setting != null) {
                                    if (setting.isStartOnBoot() == true) {
                                        // call startup
                                        Startup.getInstance().init(context.getApplicationContext());
                                    }
                                }
                            }
                        }
                        // Read again because the block above may have just initialised the app.
                        boolean init = Startup.getInstance().isInit();
                        if (init == true) {
                            Startup.getInstance().init(context.getApplicationContext());
                            // wait before checking the connection
                            try {
                                // An interrupted sleep is ignored and the check goes ahead at
                                // once.
                                Thread.sleep(5000);
                            } catch (Throwable t) {
                            }
                            // scan the network when connected, otherwise drop the connection to the devices
                            if (Utils.isConnected(context)) {
                                ScanNetworkManager.getInstance().start();
                            } else {
                                DeviceManager.getInstance().onLooseConnection();
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            });
            broadcastThread.start();
        } catch (Throwable t) { }
    }
}
