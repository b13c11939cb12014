/*
 * Hosts the device screen. On creation it registers itself with ActivityBroker and runs Startup,
 * and it finishes at once if SettingManager holds no settings. Otherwise it applies language and
 * theme, installs a TopExceptionHandler, inflates the layout and hands itself to a new
 * DeviceActivityModel, which holds the fragments. The back key first clears any message or SMS
 * selection in those fragments before closing through the model. Permission requests ask for the
 * full phone and SMS list, but the result passed to the settings fragment depends only on a
 * smaller required subset.
 */
package net.telrovex.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.activity.PermissionsActivity;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.ViewUtils;

public final class DeviceActivity extends PermissionsActivity {

    public final String className = DeviceActivity.class.getName();

    /**
     * Set true in onResume and false in onPause, onStop, onDestroy and finish.
     */
    public boolean isVisible = true;

    private DeviceActivityModel deviceActivityModel;

    /**
     * Full set requested by obtainPermissions; not all of these have to be granted for
     * permissionsEnd to report success.
     */
    private final String[] permissionsPhoneSMS = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.BLUETOOTH, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.PROCESS_OUTGOING_CALLS};

    /**
     * Subset checked in permissionsEnd; a denial outside this list and the Oreo list, such as
     * READ_CONTACTS, does not count as missing.
     */
    private final String[] permissionsPhoneSMSMinimum = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_NOTIFICATION_POLICY};

    /**
     * Checked only on API 26 (Oreo) and above, and only after the minimum subset is fully granted.
     */
    private final String[] permissionsPhoneSMSOreo = new String[] {Manifest.permission.ANSWER_PHONE_CALLS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActivityBroker.getInstance().setActivitySecond(this);
        Startup.getInstance().init(getApplicationContext());
        // Without settings the activity finishes and skips the rest of onCreate, leaving
        // deviceActivityModel null; onKeyDown checks for null and onPause and onStop catch the
        // resulting exception.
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

        // Replaces the default handler for uncaught exceptions on all threads each time this
        // activity is created.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        setContentView(MyResources.getLayout("activity_device", this));

        // Created after setContentView, so init runs with the layout already in place.
        deviceActivityModel = new DeviceActivityModel();
        deviceActivityModel.init(this);

        ViewUtils.setNotificationBarBackground(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first undoes a selection: with messages visible and selected it hides share and
        // copy, restores the input hint, clears the selection and consumes the key, and selected
        // SMS are handled the same way; only with nothing selected does it close through the model
        // and then let default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The SMS branch is reached only when this whole message-model chain is non-null;
            // otherwise the model closes the activity directly.
            if (deviceActivityModel != null && deviceActivityModel.getDeviceActivityFragmentMessages() != null && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel() != null && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().getSelectedMessage() != null) {
                if (deviceActivityModel.isMessagesVisible() && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().getSelectedMessage().size() > 0) {
                    deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().hideShare();
                    deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().hideCopy();
                    deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().inputHint4Text();
                    deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().resetSelectedMessage();
                    return true;
                } else if (deviceActivityModel.isSMSVisible() && deviceActivityModel.getDeviceActivityFragmentSMS().getSMSModel().getSelectedSMS().size() > 0) {
                    deviceActivityModel.getDeviceActivityFragmentSMS().getSMSModel().hideContextualIcons();
                    deviceActivityModel.getDeviceActivityFragmentSMS().getSMSModel().resetSelectedSMS();
                    return true;
                } else {
                    deviceActivityModel.closeActivity();

                }
            } else if (deviceActivityModel != null) {
                deviceActivityModel.closeActivity();
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    public DeviceActivityModel getDeviceActivityModel() {
        return deviceActivityModel;
    }

    public void setSelectedPhoneNumber(String number) {
        deviceActivityModel.setSelectedPhoneNumber(number, false);
    }

    @Override
    protected void onResume() {
        // Language and theme are reapplied on every resume; any failure is ignored so
        // super.onResume always runs.
        try {
            this.isVisible = true;
            MyLanguage.set(this);
            ThemeUtils.setTheme(this);
        } catch (Throwable e) {
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Hides the SMS refresh indicator when leaving the foreground; exceptions, including a
        // null model after an early finish, are swallowed so super is always called.
        try {
            isVisible = false;
            deviceActivityModel.hideSMSRefreshProgress();
        } catch (Throwable e) {
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        try {
            isVisible = false;
            deviceActivityModel.hideSMSRefreshProgress();
        } catch (Throwable e) {
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            isVisible = false;
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        this.isVisible = false;
        super.finish();
    }

    public void obtainPermissions() {
        // Requests the full list; the outcome arrives later in permissionsEnd.
        obtainPermissions(permissionsPhoneSMS);
    }

    @Override
    protected void permissionsEnd() {

        DeviceActivityFragmentSettings deviceActivityFragmentSettings = deviceActivityModel.getDeviceActivityFragmentSettings();

        // Does nothing until the settings fragment has registered with the model.
        if (deviceActivityFragmentSettings != null) {

            // A null result is taken to mean nothing in the list is missing, which the checks
            // below rely on.
            String missingPermission = getMissingPermission(permissionsPhoneSMSMinimum);

            if (missingPermission == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                missingPermission = getMissingPermission(permissionsPhoneSMSOreo);
            }

            showMissingPermission(missingPermission);

            // The fragment gets true only when both checks found nothing missing; on API 25 with
            // the minimum subset granted it gets true even without ANSWER_PHONE_CALLS.
            deviceActivityFragmentSettings.permissionsEnd(missingPermission == null);

        }

    }

    private void showMissingPermission(String missingPermission) {
        if (missingPermission != null) {
            MyInfo.showToast("Permission not granted: " + missingPermission, this);
        }
    }
}
