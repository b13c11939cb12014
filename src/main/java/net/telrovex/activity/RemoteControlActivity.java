package net.telrovex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ViewUtils;

/**
 * Remote control screen (touchpad, keypad, air mouse, keyboard) for a paired device. The optional
 * "deviceId" extra is read by RemoteControlActivityModel, which does all the work.
 */
public final class RemoteControlActivity extends AppCompatActivity
{
    private RemoteControlActivityModel remoteControlActivityModel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Startup.getInstance().init(getApplicationContext());

        // Without loaded settings, the activity is finished before any layout is set.
        if (SettingManager.getInstance().get() == null)
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    RemoteControlActivity.this.finish();
                }
            });
            return;
        }

        MyLanguage.set(this);
        ThemeUtils.setTheme(this);
        // Replaces the handler for all threads in the process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("activity_remote_control", this));
        remoteControlActivityModel = new RemoteControlActivityModel();
        remoteControlActivityModel.init(this);
        ViewUtils.setNotificationBarBackground(this);
    }

    /**
     * Back first closes the power actions of the keypad; only when they are closed does it leave
     * the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && remoteControlActivityModel != null && remoteControlActivityModel.hideMoreKeysInKeypad())
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        try
        {
            // Reapplies language and theme when returning to this screen. Errors are ignored.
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
        ThemeUtils.setTheme(newConfig, this);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the connection and the sensors and saves the remote-control preferences.
        if (remoteControlActivityModel != null)
        {
            remoteControlActivityModel.exiting();
        }
        super.onDestroy();
    }
}
