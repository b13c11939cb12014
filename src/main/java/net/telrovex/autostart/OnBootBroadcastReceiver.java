/*
 * Starts the app when this receiver fires, if settings have start-on-boot enabled and Startup is
 * not yet initialized. On Android O and later it goes through the foreground AutoStartService; on
 * older versions it launches MainActivity directly with the autostart extra set to "1".
 */
package net.telrovex.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.telrovex.activity.MainActivity;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;

public final class OnBootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Startup.getInstance().settings(context);
        SettingManager settingManager = SettingManager.getInstance();
        if (settingManager!=null){
            Setting setting = settingManager.get();
            if (setting!=null && setting.isStartOnBoot() && !Startup.getInstance().isInit()) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AutoStartService.doIt("auto_start_show", context.getApplicationContext());
                }else{
                    Intent i = new Intent(context, MainActivity.class);
                    // NEW_TASK is required because the activity is started from a receiver's
                    // context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("autostart", "1");
                    context.startActivity(i);
                }
            }
        }
    }

}
