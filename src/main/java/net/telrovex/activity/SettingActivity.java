/*
 * Settings screen. It runs startup, closes itself when no settings are loaded, and otherwise
 * applies language and theme, installs the exception handler, inflates the layout and hands the
 * activity to the settings model singleton. Language and theme are applied again on restart and
 * resume.
 */
package net.telrovex.activity;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ViewUtils;

public final class SettingActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Startup.getInstance().init(getApplicationContext());

        // Called from onCreate on the UI thread, runOnUiThread runs finish at once; the return
        // then skips all setup.
        if (SettingManager.getInstance().get() == null)
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SettingActivity.this.finish();
                }
            });
            return;
        }

        MyLanguage.set(this);
        ThemeUtils.setTheme(this);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("activity_setting", this));
        SettingActivityModel.getInstance().init(this);
        ViewUtils.setNotificationBarBackground(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Language and theme are reapplied on restart and resume, and any failure is ignored.
        try
        {
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);
        }
        catch (Throwable ex)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);
        }
        catch (Throwable ex)
        {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)    // landscape or portrait
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the theme for the new configuration, such as after rotation.
        ThemeUtils.setTheme(newConfig, this);
    }

}
