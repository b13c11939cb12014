/*
 * Hosts the notification screen: after the common startup it applies language and theme, inflates
 * the layout and hands the rest of the setup to a NotificationActivityModel that it keeps for
 * other code to reach.
 */
package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ViewUtils;

public final class NotificationActivity extends AppCompatActivity {

    private NotificationActivityModel notificationActivityModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Startup.getInstance().init(getApplicationContext());
        // With no settings loaded, the activity schedules finish() and returns before any layout
        // or model is created. In that case getNotificationActivityModel() returns null.
        if (SettingManager.getInstance().get() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        MyLanguage.set(this);
        ThemeUtils.setTheme(this);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("activity_notification_main_content", this));
        // The model needs the content view to be set first, which is why it is created after
        // setContentView.
        notificationActivityModel = new NotificationActivityModel(this);
        notificationActivityModel.init();
        ViewUtils.setNotificationBarBackground(this);
    }

    /**
     * Returns null if onCreate bailed out early because settings were unavailable.
     */
    public NotificationActivityModel getNotificationActivityModel() {
        return notificationActivityModel;
    }

}
