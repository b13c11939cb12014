/*
 * Hosts the file browser screen. onCreate sets up startup state and closes the activity if
 * settings are not loaded. It then applies language and theme, inflates the layout, and defers the
 * rest of setup by about 100 ms to init on the UI thread. init builds FileBrowserActivityModel and
 * registers the activity with shared managers. Until init has run the model field is null, so the
 * key and configuration handlers check it first. Back presses go to the model before the default
 * handling, and a long press closes the screen.
 */
package net.telrovex.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.AutoStartService;
import net.telrovex.autostart.Startup;
import net.telrovex.license.LicenseManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ViewUtils;

public final class FileBrowserActivity extends AppCompatActivity implements FileActivityInterface {

    private final String className = getClass().getName();

    private FileBrowserActivityModel fileBrowserActivityModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            Startup.getInstance().init(getApplicationContext());

            // Without loaded settings the activity finishes; returning here skips theme, layout
            // and init.
            if (SettingManager.getInstance().get() == null)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                return;
            }

            MyLanguage.set(FileBrowserActivity.this);

            ThemeUtils.setTheme(this);

            setContentView(MyResources.getLayout("activity_file_browser", this));

            // A worker thread sleeps 100 ms, then posts init to the UI thread, so init starts only
            // after onCreate has returned.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {}
                    runOnUiThread(new Runnable() {
                        public void run() {
                            init();
                        }
                    });

                }
            });
            thread.start();
        } catch (Throwable e) { MyLog.e(className, "onCreate", e); MyLog.notification(className, "onCreate", this, e); throw e;}
    }

    private void init()
    {
        try {

            Startup.getInstance().init(this.getApplicationContext());

            // Installs the default handler for uncaught exceptions on every thread of the process,
            // bound to this activity.
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(FileBrowserActivity.this));

            // Only the first activity to reach this point is registered with the broker; an
            // activity already registered is kept.
            if (ActivityBroker.getInstance().getActivity() == null)
            {
                ActivityBroker.getInstance().setActivity(this);
            }

            fileBrowserActivityModel = new FileBrowserActivityModel();

            fileBrowserActivityModel.init(this);

            ViewUtils.setNotificationBarBackground(this);

            LicenseManager.getInstance().setActivity(this);

            AutoStartService.doIt("auto_start_close", this.getApplicationContext());
        } catch (Throwable e) { MyLog.e(className, "onCreate", e); MyLog.notification(className, "onCreate", this, e); throw e;}
    }

    public FileBrowserActivityModel getModel()
    {
        return fileBrowserActivityModel;
    }

    /**
     * Valid only after init has created the model; before that the field is null.
     */
    public FileModelInterface getFileModel()
    {
        return fileBrowserActivityModel.getFileBrowserFilesModel();
    }

    /**
     * A long press of Back closes the screen at once. A short press is first offered to the model,
     * which returns true when it consumed it; otherwise the default handling applies.
     */
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (keycode == KeyEvent.KEYCODE_BACK)
        {
            if (e != null && e.isLongPress())
            {
                finish();
                return true;
            }

            if (fileBrowserActivityModel != null && fileBrowserActivityModel.previousPage(keycode, e)) { return true; }
        }

        return super.onKeyDown(keycode, e);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ThemeUtils.setTheme(newConfig, this);

        // The files model hears about the orientation change only once init has created both
        // models.
        if (fileBrowserActivityModel != null && fileBrowserActivityModel.getFileBrowserFilesModel() != null)
        {
            fileBrowserActivityModel.getFileBrowserFilesModel().onChangeScreenOrientation();
        }
    }

    /**
     * Language and theme are applied again whenever the activity returns; any failure is ignored.
     */
    protected void onRestart() {
        super.onRestart();
        try {
            MyLanguage.set(FileBrowserActivity.this);

            ThemeUtils.setTheme(this);

        } catch (Throwable e) {}
    }

    /**
     * Repeats the onRestart work, since onResume also runs after onCreate on first start.
     */
    protected void onResume() {
        super.onResume();
        try {
            MyLanguage.set(FileBrowserActivity.this);

            ThemeUtils.setTheme(this);

        } catch (Throwable e) {}
    }
}
