/*
 * Runs the app's main screen. onCreate checks that resources and settings exist, then installs the
 * crash handler, language, theme and layout. After a 100 ms pause on a background thread it posts
 * init to the UI thread, and init builds the MainActivityModel and asks for permissions. The model
 * is published through ActivityBroker, and the lifecycle callbacks, updateLists and
 * onActivityResult read it back from there or from the mainActivityModel field. isCreated, set
 * once init ends, gates onRestart and onResume, and the network listener registered by init and
 * onRestart is removed in onStop.
 */
package net.telrovex.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.activity.MyActivity;
import net.fenletix.file.Sdcard;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.AutoStartService;
import net.telrovex.autostart.Startup;
import net.telrovex.license.LicenseManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.RateMe;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;

public final class MainActivity extends MyActivity {

    /**
     * Tag passed to every MyLog call in this class.
     */
    private final String className = getClass().getName();

    /**
     * Set in init's finally block, so it becomes true even when init throws; until then onRestart
     * and onResume return right after their super calls.
     */
    private boolean isCreated = false;
    /**
     * True when the launch intent carried a non-empty "autostart" extra; init then skips the
     * permission request for that launch.
     */
    private boolean isAutoHide = false;

    /**
     * Called when the activity is created
     *
     * @param savedInstanceState
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure in onCreate is logged, posted as a notification and then rethrown to the
        // caller.
        try {
            super.onCreate(savedInstanceState);
            // With no Resources object no layout or theme lookup can work, so the activity shows a
            // toast and finishes; the toast has its own catch so a failing toast cannot stop
            // finish from being queued.
            if (getResources() == null) {
                try {MyInfo.showToast("The app is being updated, please wait.", this.getApplicationContext());} catch (Throwable t) {}
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                return;
            }

            // Publishes this activity to ActivityBroker before the settings and model steps run;
            // onStart repeats this each time the activity starts again.
            ActivityBroker.getInstance().setActivity(this);

            Startup.getInstance().settings(this.getApplicationContext());

            //check that the settings are available
            if (SettingManager.getInstance().get() == null) {
                // Without loaded settings the activity closes itself: finish is posted to the UI
                // thread and onCreate returns at once, so no crash handler, theme or layout is
                // set.
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
                return;
            }

            // Installed only after the settings check passes, so from here on uncaught exceptions
            // on any thread, including the background threads started below, go to
            // TopExceptionHandler.
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

            // Language and theme are applied before setContentView so the layout is inflated with
            // them.
            MyLanguage.set(this);

            ThemeUtils.setTheme(this);

            setContentView(MyResources.getLayout("activity_main", this));

            // Must run before init is scheduled, because init reads isAutoHide to decide whether
            // to ask for permissions.
            checkAutoHide();

                // init activity
            new Thread(new Runnable() {
                public void run() {

                    // wait so the activity fully loads

                    try {
                        // Because init runs about 100 ms later, onStart and the first onResume
                        // normally run before it and find isCreated still false.
                        Thread.sleep(100);
                    } catch (Throwable t) {
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            init();
                        }
                    });

                }
            }).start();

        } catch (Throwable t) {
            MyLog.e(className, "onCreate", t);
            MyLog.notification(className, "onCreate", this, t);
            throw t;
        }
    }

    /**
     * Initiates the Main activity.
     */
    private void init() {
        try {

            // Startup is initialised and the network listener registered before the model exists,
            // and the model is handed to ActivityBroker before its own init runs, so a lookup
            // through ActivityBroker during that init already returns it.
            Startup.getInstance().init(this.getApplicationContext());

            Startup.getInstance().registerNetworkListener(this);

            mainActivityModel = new MainActivityModel();

            ActivityBroker.getInstance().setActivityModel(mainActivityModel);

            mainActivityModel.init();

            //color the notification bar
            ViewUtils.setNotificationBarBackground(this);

            LicenseManager.getInstance().setActivity(this);

            //get permissions
            if (!isAutoHide && isVisible) {
                // Pro builds request permissionsPro, which adds the license-check permission;
                // other builds request permissionsEssential.
                if (VersionUtils.isProVersion(this)) {
                    obtainPermissions(permissionsPro);
                } else {
                    obtainPermissions(permissionsEssential);
                }
            }


            VersionUtils.hasBoughtTY(this);

            AutoStartService.doIt("auto_start_close",getApplicationContext());

        } catch (Throwable t) {
            MyLog.e(className, "init", t);
            MyLog.notification(className, "init", this, t);
            throw t;
        } finally {
            // Runs even when init threw, so the lifecycle callbacks start working after a failed
            // init as well; they null-check the model before each use for that case.
            isCreated = true;
        }
    }


    /**
     * Called when the activity starts.
     */
    protected void onStart() {
        super.onStart();
        // Points ActivityBroker back at this activity each time it starts, for example after
        // another activity was in front.
        ActivityBroker.getInstance().setActivity(this);
    }


    /**
     * Called when the activity is restarted, even before it becomes visible.
     */
    protected void onRestart() {
        super.onRestart();
        // Skipped until init has finished; after that every step is best effort and any exception
        // is swallowed. The network listener removed in onStop is registered again here.
        if (!isCreated) return;
        try {

            Startup.getInstance().registerNetworkListener(this);

            MyLanguage.set(this);

            ThemeUtils.setTheme(this);

            MainActivityModel mainActivityModel;
            mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
            // RateMe and the drawer's showIP are only reached once ActivityBroker holds a model.
            if (mainActivityModel != null) RateMe.checkAndShow(this);

            if (mainActivityModel != null && mainActivityModel.getMainDrawerModel() != null) mainActivityModel.getMainDrawerModel().showIP();

            updateLists();

            VersionUtils.hasBoughtTY(this);

        } catch (Throwable t) {
        }
    }


    /**
     * Called when the activity comes to the foreground.
     */
    protected void onResume() {
        super.onResume();
        // Same early exit and swallowed exceptions as onRestart.
        if (!isCreated) return;
        try {

            MyLanguage.set(this);

            ThemeUtils.setTheme(this);

            ActivityBroker.getInstance().setActivitySecond(null);

            Utils.removeDefaultNotification(this);

            // The root view is looked up by resource name on every resume and passed to Startup.
            Startup.getInstance().setRootView(findViewById(MyResources.getId("rootLayout", this)));

            MainActivityModel mainActivityModel;
            mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
            if (mainActivityModel != null) mainActivityModel.setTabIconsOpacity();

            if (mainActivityModel != null && mainActivityModel.getMainDrawerModel() != null) mainActivityModel.getMainDrawerModel().showIP();

            updateLists();

            VersionUtils.hasBoughtTY(this);


        } catch (Throwable t) {
        }
    }


    protected void onStop() {

        // Each stop removes the listener, so it is inactive while the activity is stopped until
        // onRestart registers it again.
        Startup.getInstance().unregisterNetworkListener(this);

        super.onStop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);

            // Only a successful result for request code 100 is handled: the returned intent goes
            // to Sdcard.savePermission and the drawer's storage-permission prompt is hidden if the
            // drawer model exists. Other results are ignored, and failures here are logged but not
            // rethrown.
            if (resultCode == RESULT_OK && requestCode == 100) {
                Sdcard.savePermission(data, this);

                if (this.mainActivityModel != null && ((MainActivityModel)this.mainActivityModel).getMainDrawerModel() != null)
                    ((MainActivityModel)this.mainActivityModel).getMainDrawerModel().hideSdcardPermission();
            }



        } catch (Throwable t) {
            MyLog.e(className, "onActivityResult", t);
        }
    }

    /**
     * Refreshes the trusted, other-device and message lists one second later on the UI thread. All
     * three models must be non-null; if any is missing nothing is refreshed and no retry is
     * scheduled, and errors inside the refresh are swallowed.
     */
    private void updateLists() {
        new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {
                }

                runOnUiThread(new Runnable() {
                    public void run() {

                        try {

                            MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();

                            if (mainActivityModel != null && mainActivityModel.getDeviceTrustedModel() != null && mainActivityModel.getDeviceOtherModel() != null && mainActivityModel.getMessageModel() != null) {

                                mainActivityModel.getDeviceTrustedModel().showAuthorized();
                                mainActivityModel.getDeviceOtherModel().showUnauthorized();
                                mainActivityModel.getMessageModel().update();
                            }

                        } catch (Throwable t) {
                        }

                    }
                });
            }
        }).start();
    }

    //return the instance of MainActivityModel
    public MainActivityModel getMainActivityModel() {
        // Returns null until init has built the model; the fragments call this from onCreateView
        // and skip registration when it is null.
        return (MainActivityModel) mainActivityModel;
    }


    /**
     * Moves the app to the background when it was started with the "autostart" extra.
     */

    private void checkAutoHide() {
        // The extra is removed once read, so later reads of this intent no longer trigger hiding,
        // and moveTaskToBack(true) sends the whole task to the back even when this is not the
        // task's root activity.
        try {
            Intent intent = getIntent();
            if (intent != null && !Miscellaneous.isEmpty(intent.getStringExtra("autostart"))) {
                isAutoHide = true;
                intent.removeExtra("autostart");
                moveTaskToBack(true);
            }
        } catch (Throwable t) {
            MyLog.e(className, "checkAutoHide", t);
        }
    }


    /**************************************************************************************************************************************
     * Permissions
     **************************************************************************************************************************************/
    private final String[] permissionsEssential = {
              Manifest.permission.RECEIVE_BOOT_COMPLETED
            , Manifest.permission.INTERNET
            , Manifest.permission.ACCESS_NETWORK_STATE
            , Manifest.permission.CHANGE_NETWORK_STATE
            , Manifest.permission.ACCESS_WIFI_STATE
            , Manifest.permission.CHANGE_WIFI_STATE
            , Manifest.permission.SYSTEM_ALERT_WINDOW
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.REQUEST_INSTALL_PACKAGES
            , Manifest.permission.WAKE_LOCK
            , Manifest.permission.FOREGROUND_SERVICE
            , Manifest.permission.ACCESS_NOTIFICATION_POLICY
    };

    /**
     * Same list as permissionsEssential plus one license permission; init passes one of the two
     * arrays to obtainPermissions.
     */
    private final String[] permissionsPro = {
              Manifest.permission.RECEIVE_BOOT_COMPLETED
            , Manifest.permission.INTERNET
            , Manifest.permission.ACCESS_NETWORK_STATE
            , Manifest.permission.CHANGE_NETWORK_STATE
            , Manifest.permission.ACCESS_WIFI_STATE
            , Manifest.permission.CHANGE_WIFI_STATE
            , Manifest.permission.SYSTEM_ALERT_WINDOW
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.REQUEST_INSTALL_PACKAGES
            , Manifest.permission.WAKE_LOCK
            , Manifest.permission.FOREGROUND_SERVICE
            , Manifest.permission.ACCESS_NOTIFICATION_POLICY
            , "com.android.vending.CHECK_LICENSE" // check license
    };

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Hands the new configuration to ThemeUtils so the theme follows it.
        ThemeUtils.setTheme(newConfig, this);
    }

}
