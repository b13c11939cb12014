/*
 * Screen that starts when content is shared to the app. It first runs the autostart setup, then
 * closes at once if no settings are loaded. Otherwise it applies language and theme, installs a
 * global crash handler, shows its layout and hands itself to ShareListenerActivityModel.
 */
package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.AutoStartService;
import net.telrovex.autostart.Startup;
import net.telrovex.license.LicenseManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ViewUtils;

public final class ShareListenerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // autostart
        Startup.getInstance().init(getApplicationContext());
        // Without loaded settings the activity finishes before any layout is set, and the return
        // keeps the rest of onCreate from running.
        if ((SettingManager.getInstance().get() == null)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        // Language and theme are applied before setContentView so the layout is inflated with
        // them.
        MyLanguage.set(this);
        ThemeUtils.setTheme(this);

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("activity_share_listener", this));
        // Records itself as the broker's activity only when none is recorded yet, so it never
        // displaces an existing one.
        if (ActivityBroker.getInstance().getActivity() == null)
            ActivityBroker.getInstance().setActivity(this);
        new ShareListenerActivityModel().init(this);

        ViewUtils.setNotificationBarBackground(this);

        LicenseManager.getInstance().setActivity(this);
        AutoStartService.doIt("auto_start_close", getApplicationContext());
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Language and theme are reapplied on restart and resume; any failure is ignored, so the
        // screen keeps running with its previous look.
        try {
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);
        } catch (Throwable t) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);
        } catch (Throwable t) {}
    }
}
