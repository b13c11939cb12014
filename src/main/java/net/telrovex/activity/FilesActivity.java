/*
 * Hosts the file browsing screen. onCreate checks that resources and settings are available and
 * applies language and theme. It then schedules init to run on the UI thread after a short pause,
 * and init builds the FilesActivityModel that drives the screen. Back presses, the file model
 * accessor and permission results are all routed to that model. On builds that VersionUtils treats
 * as the Go version, permissions are requested one at a time, and each answer refreshes the file
 * list before the next request.
 */
package net.telrovex.activity;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.telrovex.autostart.Startup;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.RateMe;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;

public final class FilesActivity extends AppCompatActivity implements FileActivityInterface {
    private final String className = getClass().getName();
    private FilesActivityModel filesActivityModel;
    /**
     * Set in init's finally block, so it becomes true even when init throws. onRestart and
     * onResume do nothing until then.
     */
    private boolean isCreated = false;
    /**
     * Permissions requested, in this order, on the Go version. askPermissions walks this array by
     * index.
     */
    private final String[] permissionsGo = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",  "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.WAKE_LOCK"};
    /**
     * The array currently being requested. It is null until obtainPermissions hands it over on the
     * UI thread.
     */
    private String[] permissions;
    /**
     * Index of the permission requested last. Each permission result moves it on by one.
     */
    private int currentPermissionsIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Without resources the screen cannot be built, so the user gets a toast and the
            // activity finishes before any setup.
            if(getResources() == null) {
                try {
                    MyInfo.showToast("The app is being updated, please wait.", getApplicationContext());
                } catch (Throwable e) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                return;
            }

            Startup.getInstance().init(getApplicationContext());
            Setting setting = SettingManager.getInstance().get();

            // Without settings, language and theme cannot be applied, so the activity closes
            // instead.
            if (setting == null) {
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

            // A helper thread sleeps 100 ms and then posts init to the UI thread, so onCreate
            // returns before the model exists. Until then filesActivityModel is null and isCreated
            // is false.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FilesActivity.this.init();
                        }
                    });
                }
            }).start();

        } catch (Throwable e) {
            // Logs the failure and raises a notification, then rethrows so the failure still
            // reaches the system.
            MyLog.e(className, "onCreate", e);
            MyLog.notification(className, "onCreate", this, e);
            throw e;
        }
    }

    private void init() {
        try {
            // Startup init is called a second time here, before the model is built.
            Startup.getInstance().init(getApplicationContext());
            filesActivityModel = new FilesActivityModel();
            filesActivityModel.init(this);
            ViewUtils.setNotificationBarBackground(this);

            // Only the Go version requests permissions at runtime from this activity.
            if (VersionUtils.isGoVersion(this)) {
                obtainPermissions(permissionsGo);
            }
        } catch (Throwable e) {
            MyLog.e(className, "onCreate", e);
            MyLog.notification(className, "onCreate", this, e);
            throw e;
        } finally {
            // Runs even if init threw, so the lifecycle hooks go ahead even with a null model.
            isCreated = true;
        }
    }

    @Override
    public FileModelInterface getFileModel() {
        return filesActivityModel;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first asks the model to step back a page. The default key handling runs only
            // when the model declines or does not exist yet.
            if((filesActivityModel != null) && filesActivityModel.previousPage(keyCode, event)) {
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(!isCreated) {
            return;
        }

        try {
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);

            // The rating prompt is checked only on the Go version, and only once the model exists.
            if((filesActivityModel != null) && VersionUtils.isGoVersion(this.getApplicationContext())) {
                RateMe.checkAndShow(this);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!isCreated) {
            return;
        }

        try {
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);
        } catch (Throwable th) {
        }
    }


    // Requests the next missing permission, one at a time, starting at currentPermissionsIndex
    private void askPermissions() {
        // Example: if indexes 0 and 1 are granted and 2 is missing, index 2 is requested with
        // request code 2 and the loop stops, so at most one dialog is open at a time. When every
        // remaining entry is already granted, nothing is requested and the chain ends.
        if(permissions != null) {
            for (int i = currentPermissionsIndex; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    currentPermissionsIndex = i;
                    ActivityCompat.requestPermissions(this, new String[]{permissions[i]}, i);
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // This null check reads the callback's own permissions argument, which shadows the field
        // of the same name.
        if(permissions != null) {

            if(filesActivityModel != null) {
                // Each answer, whether granted or denied, makes the model retrieve files again
                // before the next permission is asked.
                filesActivityModel.retrieveFiles(true);
            }

            // Moving past the answered index means a denied permission is not asked for again in
            // this chain.
            currentPermissionsIndex++;
            askPermissions();
        }
    }

    private void obtainPermissions(final String[] myPermissions) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Below API 23 nothing is requested, because permissions there are granted at
                // install time.
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        // The one-second wait delays the first dialog. The field is then set on
                        // the UI thread, where askPermissions and the result callback also run.
                        Thread.sleep(1000);
                    } catch (Throwable th) {
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            permissions = myPermissions;
                            askPermissions();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets ThemeUtils apply the theme again against the new configuration.
        ThemeUtils.setTheme(newConfig, this);
    }
}
