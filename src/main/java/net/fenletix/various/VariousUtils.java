/*
 * Helpers around the shared Status check and Android dialogs. checkStatus gathers the app version,
 * Android release and device model and hands them to Status.check. showStatusMsg later reads that
 * same instance and chooses a toast, a dialog or nothing. getAlertTheme picks the dialog theme
 * that MyInfo.showInfo uses. hasPermission tests a permission for the calling process or this app.
 */
package net.fenletix.various;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.podcast.utils.UpdateMe;

public final class VariousUtils {

    private static final String className = VariousUtils.class.getName();

    /**
     * Checks if app has a specific permission
     *
     * @param permission
     * @param context
     * @return has permission or not
     */
    public static boolean hasPermission(final String permission, final Context context) {
        // True only when the permission is granted, either to the process making the current IPC
        // call or to this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

    }//hasPermission()

    /**
     * Checks the availability of the Service
     *
     * @param appId
     * @param url
     * @param updateMe
     * @param context
     */
    public static void checkStatus(final String appId, final String url, final UpdateMe updateMe, final Context context) {

        try {

            final Status status = Status.getInstance();

            // Throws if the package lookup fails. The catch below then logs the error, no check
            // starts and updateMe is never called.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // format: versionCode-versionName
            final String appVersion = pInfo.versionCode + "-" + pInfo.versionName;

            final String androidVersion = Build.VERSION.RELEASE;
            // Sent in the form "MANUFACTURER | MODEL".
            final String model = Build.MANUFACTURER + " | " + Build.MODEL;

            // If a check is already running, this does not start a new request.
            status.check(url, appVersion, androidVersion, appId, model, updateMe);

        } catch (Throwable e) {

            MyLog.e(className, "checkStatus", e);

        }//catch

    }//checkStatus()

    /**
     * Shows status message
     *
     * @param isDark
     * @param activity
     */
    public static void showStatusMsg(final boolean isDark, final Activity activity) {

        // A connection error or an empty reply gives a generic problem toast rather than any
        // parsed text.
        if (Status.getInstance().isConnectionError() ||
                Miscellaneous.isEmpty(Status.getInstance().getCompleteMsg())) {

            // The 4Looper variant posts the toast to the main thread, so this method may be called
            // from a background thread.
            MyInfo.showToast4Looper(MyResources.getString("check_status_problem", activity), activity);

        } else if (Status.TYPE_T.equals(Status.getInstance().getMsgType())) {

            MyInfo.showToast4Looper(Status.getInstance().getMsg(), activity);

        } else if (Status.TYPE_I.equals(Status.getInstance().getMsgType())) {

            // Type "i" messages go to a dialog, where links are clickable.
            MyInfo.showInfo(Status.getInstance().getMsg(), isDark, activity);

        } else if (Status.CONTINUE.equals(Status.getInstance().getCompleteMsg()) == false) {

            // An untyped reply other than exactly "continue" is shown whole. For example,
            // "continue" shows nothing, while "continue maintenance tonight" opens a dialog with
            // the full text.
            MyInfo.showInfo(Status.getInstance().getCompleteMsg(), isDark, activity);

        }//else if

    }//showStatusMsg()

    /**
     * getAlertTheme()
     *
     * @param isDark
     * @param context
     * @return int: theme id
     */
    public static int getAlertTheme(final boolean isDark, final Context context) {

        // On API 21 and later the theme comes from the framework Material dialog styles; below
        // that, the older Holo dialog constants are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (isDark) {
                return android.R.style.Theme_Material_Dialog_Alert;
            } else {
                return android.R.style.Theme_Material_Light_Dialog_Alert;
            }

        }//if
        else {

            if (isDark) {
                return AlertDialog.THEME_HOLO_DARK;
            } else {
                return AlertDialog.THEME_HOLO_LIGHT;
            }

        }//else

    }//getAlertTheme()

}//class VariousUtils
