package net.telrovex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.FileUtils;
import net.fenletix.text.TextUtils;
import net.fenletix.utils.DateUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.fenletix.various.NotificationUtils;
import net.fenletix.various.Share;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FileBrowserActivityModel;
import net.telrovex.activity.MainActivity;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.network.NetworkUtils;
import net.telrovex.network.Sender;
import net.telrovex.notification.NotificationAction;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;

/**
 * App helpers: sending, ids, this device's type and version, notifications, intents, keyboard,
 * sounds. Utils.init(context) (run by Startup) sets the edition-dependent values.
 */
public final class Utils {

    private static final String className = Utils.class.getName();

    /**
     * Shows the test tab of the main screen.
     */
    public static boolean isTest = false;

    /**
     * Notification actions run in this process (the free version allows two, see
     * MyBroadcastServiceDigester and NotificationActionsActivity).
     */
    public static int actionsExecuted = 0;

    /**
     * Tag of every notification posted here: NotificationUtils.clean(context, "net.telrovex", id)
     * removes them.
     */
    private static final String NOTIFICATION_TAG = "net.telrovex";

    /**
     * Id of the notification of showDefaultNotification; ids 1 and 2 are used by FileSender.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 3;

    private static final AtomicInteger lastNotificationId = new AtomicInteger(1000);

    private static final Map<String, Drawable> apkIcons = new ConcurrentHashMap<>();

    private static String deviceType;
    private static String appVersionNumber;

    private Utils() {}

    /**
     * Reads the edition (package name) and the version number of the manifest versionName
     * ("TelroVexEssential 2.5" gives "2.5").
     */
    public static void init(Context context) {
        try {
            if (VersionUtils.isProVersion(context)) {
                deviceType = Constants.DeviceTypes.A_P.get();
            } else if (VersionUtils.isGoVersion(context)) {
                deviceType = Constants.DeviceTypes.A_G.get();
            } else if (VersionUtils.isMonitoringVersion(context)) {
                deviceType = Constants.DeviceTypes.M.get();
            } else {
                deviceType = Constants.DeviceTypes.A_E.get();
            }
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Matcher matcher = Pattern.compile("(\\d+(\\.\\d+)*)\\s*$").matcher(Miscellaneous.null2Blank(versionName));
            appVersionNumber = matcher.find() ? matcher.group(1) : "";
        } catch (Throwable t) {
            MyLog.e(className, "init", t);
        }
    }

    /**
     * Sends a built message (container bytes) to ip on the server port, on its own connection.
     * Returns at once; connection errors are not thrown.
     */
    public static void sendMessage(byte[] message, String ip) {
        new Sender(ip).sendAndClose(message);
    }

    /**
     * @return true with Wi-Fi connected or this phone's hotspot on
     */
    public static boolean isConnected(Context context) {
        return NetworkUtils.isWifiEnabled(context) || NetworkUtils.isHotspotEnabled(context);
    }

    /**
     * A new Android device id: 16 random hex characters (Android ids are shorter than 32, see
     * VersionUtils.isAndroid). MyDeviceManager stores the first one as this phone's id.
     */
    public static String getDeviceId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * @return the Constants.DeviceTypes code of this edition
     */
    public static String getDeviceType() {
        return deviceType;
    }

    /**
     * @return this app's version as a dotted number, e.g. "2.5"
     */
    public static String getAppVersionNumber() {
        return appVersionNumber;
    }

    /**
     * @return a new random key for Keys.setMyKey
     */
    public static String getEncryptionKey() {
        return UUID.randomUUID().toString();
    }

    public static String getMessageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return a new file-transfer id (also usable as a folder name)
     */
    public static String getUniqueFileId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * @return the name the user gave the device, else its own name
     */
    public static String getDeviceName(Device device) {
        return (String) Miscellaneous.getNotEmpty(device.getEditedName(), device.getName());
    }

    /**
     * Remote input (touchpad, keyboard) is served by the Windows Pro client.
     */
    public static boolean hasRemoteInput(Device device) {
        return Constants.DeviceTypes.W_P.get().equals(device.getDeviceType());
    }

    public static float getFahrenheit(float celsius) {
        return celsius * 9 / 5 + 32;
    }

    /**
     * @return the running MainActivity, null if the current activity is another one or none
     */
    public static MainActivity getMainActivity() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    /**
     * Base64 (no line breaks) of data, for binary data inside the XML.
     */
    public static String byte2String(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Plain decimal with a dot and no exponent (1048576.0 gives "1048576"); read back with
     * Double.parseDouble.
     */
    public static String double2String(double value) {
        return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Items joined with "," (StatusDigester splits them on ","); "" for a null list.
     */
    public static String list2String(List<?> list) {
        StringBuilder result = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    result.append(",");
                }
                result.append(list.get(i));
            }
        }
        return result.toString();
    }

    /**
     * Reads a "dd/MM/yyyy HH:mm:ss" date, the format SMSXML writes.
     */
    public static Date getDateFromEUString(String date) throws ParseException {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date);
    }

    public static boolean isPhoneNumber(String phoneNumber) {
        return !Miscellaneous.isEmpty(phoneNumber) && Patterns.PHONE.matcher(phoneNumber).matches();
    }

    /**
     * @return text cut to maxLength characters, with "..." added when cut and addDots; "" for null
     */
    public static String getTrimmedText(String text, int maxLength, boolean addDots) {
        if (addDots) {
            return TextUtils.shortText(text, maxLength);
        }
        String result = Miscellaneous.null2Blank(text);
        return result.length() > maxLength ? result.substring(0, maxLength) : result;
    }

    /**
     * The default folder of received files: Download/TelroVex.
     */
    public static File getDefaultBasePath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TelroVex");
    }

    /**
     * Folder for a received file. With "save files by type" on, photos, videos, music and
     * documents go to their folders of the settings; everything else, folders (null name) and
     * files to forward as MMS (isPhone) go to the default folder.
     */
    public static String getBasePathByType(String fileName, boolean isPhone, Context context) {
        Setting setting = SettingManager.getInstance().get();
        String path = setting.getDefaultFolderPath();
        if (!isPhone && fileName != null && setting.isSaveFilesByType()) {
            String mimeType = Miscellaneous.null2Blank(FileUtils.getMimeType(fileName));
            if (mimeType.startsWith("image/")) {
                path = setting.getDefaultFolderPhotoPath();
            } else if (mimeType.startsWith("video/")) {
                path = setting.getDefaultFolderVideoPath();
            } else if (mimeType.startsWith("audio/")) {
                path = setting.getDefaultFolderAudioPath();
            } else if (mimeType.startsWith("text/") || mimeType.equals("application/pdf") || mimeType.contains("msword")
                    || mimeType.contains("ms-excel") || mimeType.contains("ms-powerpoint") || mimeType.contains("officedocument")
                    || mimeType.contains("opendocument")) {
                path = setting.getDefaultFolderDocumentPath();
            }
        }
        return path;
    }

    /**
     * @return true if a file can be created in directory
     */
    public static boolean canSaveOnPath(File directory) {
        try {
            File test = File.createTempFile("telrovex", null, directory);
            test.delete();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Icon of an apk file, null if it can't be read. Icons are kept, so a later call for the same
     * file is immediate.
     */
    public static Drawable getApkIcon(String apkPath, Context context) {
        try {
            Drawable icon = apkIcons.get(apkPath);
            if (icon == null) {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
                if (packageInfo != null && packageInfo.applicationInfo != null) {
                    packageInfo.applicationInfo.sourceDir = apkPath;
                    packageInfo.applicationInfo.publicSourceDir = apkPath;
                    icon = packageInfo.applicationInfo.loadIcon(pm);
                    apkIcons.put(apkPath, icon);
                }
            }
            return icon;
        } catch (Throwable t) {
            MyLog.e(className, "getApkIcon", t);
            return null;
        }
    }

    /**
     * @return the icon of an installed app, null if it is not installed
     */
    public static Drawable getAppIconDrawable(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String getAppName(String packageName, Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens url in the app that handles it (browser, store).
     */
    public static void openIntent(String url, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable t) {
            MyLog.e(className, "openIntent", t);
        }
    }

    /**
     * Opens the folder path in the app's file browser.
     */
    public static void openFolderIntent(String path, Context context) {
        try {
            Intent intent = new Intent(context, FileBrowserActivity.class);
            intent.putExtra(FileBrowserActivityModel.PATH_KEY, path);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Throwable t) {
            MyLog.e(className, "openFolderIntent", t);
        }
    }

    /**
     * Share.uri that logs instead of throwing (e.g. no app for the file).
     */
    public static void shareUri(String pathOrText, String title, String action, Context context) {
        try {
            Share.uri(pathOrText, title, action, context);
        } catch (Throwable t) {
            MyLog.e(className, "shareUri", t);
        }
    }

    /**
     * Share.uri (useBluetooth: straight to Bluetooth) that logs instead of throwing.
     */
    public static void shareUri(String pathOrText, String title, String action, Activity activity, boolean useBluetooth) {
        try {
            Share.uri(pathOrText, title, action, activity, useBluetooth);
        } catch (Throwable t) {
            MyLog.e(className, "shareUri", t);
        }
    }

    /**
     * Enables the activity (or activity-alias) of this app with that class name.
     */
    public static void enableActivity(String componentClassName, Context context) {
        setComponentEnabled(componentClassName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context);
    }

    public static void disableActivity(String componentClassName, Context context) {
        setComponentEnabled(componentClassName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context);
    }

    private static void setComponentEnabled(String componentClassName, int state, Context context) {
        try {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, componentClassName), state, PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            MyLog.e(className, "setComponentEnabled", t);
        }
    }

    /**
     * Shows message (and title, when not empty) with a "Read more" button that opens url.
     */
    public static void openFAQDialog(String title, String message, final String url, final Activity activity) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity));
            if (!Miscellaneous.isEmpty(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message)
                    .setPositiveButton(MyResources.getString("read_more", activity), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openIntent(url, activity);
                        }
                    })
                    .setNegativeButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } catch (Throwable t) {
            MyLog.e(className, "openFAQDialog", t);
        }
    }

    /**
     * Tells that the feature is in the Pro version; the button opens the Pro version in the
     * store. It unlocks nothing.
     */
    public static void showSupportDialog4Premium(final Activity activity) {
        try {
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(MyResources.getString("app_name", activity))
                    .setMessage(MyResources.getString("device_settings_buy_text", activity))
                    .setPositiveButton(MyResources.getString("support_me_button_buy", activity), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SupportMe.show(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } catch (Throwable t) {
            MyLog.e(className, "showSupportDialog4Premium", t);
        }
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * @return true if the user has given this app notification access
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        return isEnabledIn("enabled_notification_listeners", context);
    }

    /**
     * @return true if the accessibility service of this app is on
     */
    public static boolean isAccessibilityListenerEnabled(Context context) {
        return isEnabledIn("enabled_accessibility_services", context);
    }

    /**
     * The setting is a ":" list of "package/class" components.
     */
    private static boolean isEnabledIn(String secureSetting, Context context) {
        String components = Settings.Secure.getString(context.getContentResolver(), secureSetting);
        return components != null && components.contains(context.getPackageName() + "/");
    }

    /**
     * Without notification access, asks the user to give it (the button opens the system
     * settings).
     *
     * @return true if the warning was shown
     */
    public static boolean showNotificationActivationWarn(final Activity activity) {
        if (isNotificationListenerEnabled(activity)) {
            return false;
        }
        try {
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(MyResources.getString("device_send_my_notifications_title", activity))
                    .setMessage(MyResources.getString("notification_listener_warn", activity))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                            } catch (Throwable t) {
                                MyLog.e(className, "showNotificationActivationWarn", t);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Throwable t) {
            MyLog.e(className, "showNotificationActivationWarn", t);
        }
        return true;
    }

    public static boolean isScreenOn(Activity activity) {
        return ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Turns the screen on (and keeps the phone awake) for 10 seconds.
     */
    public static void wakeUp(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "telrovex:wakeUp");
            wakeLock.acquire(10000);
        } catch (Throwable t) {
            MyLog.e(className, "wakeUp", t);
        }
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideKeyboard(Activity activity, View view) {
        try {
            if (view == null) {
                view = activity.getWindow().getDecorView();
            }
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Throwable t) {
            MyLog.e(className, "hideKeyboard", t);
        }
    }

    /**
     * Shows the keyboard for the view that has the focus.
     */
    public static void showKeyboard(Activity activity) {
        showKeyboard(activity, activity.getCurrentFocus());
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        showKeyboard(activity, (View) editText);
    }

    private static void showKeyboard(Activity activity, View view) {
        try {
            if (view != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Throwable t) {
            MyLog.e(className, "showKeyboard", t);
        }
    }

    public static void vibrate(int millis, Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(millis);
            }
        } catch (Throwable t) {
            MyLog.e(className, "vibrate", t);
        }
    }

    /**
     * Plays the phone's notification sound.
     */
    public static void playPokeSound(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Plays a short "pip" while devices are searched.
     */
    public static void playSonarSound(Activity activity) {
        try {
            final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 300);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    toneGenerator.release();
                }
            }, 500);
        } catch (Throwable t) {
            MyLog.e(className, "playSonarSound", t);
        }
    }

    /**
     * A notification that opens the main screen, with its own id.
     *
     * @param sound false for no sound or vibration
     */
    public static void showNotification(Context context, String title, String ticker, String text, boolean sound) {
        try {
            postNotification(context, lastNotificationId.incrementAndGet(), getBuilder(context, title, ticker, text, sound));
        } catch (Throwable t) {
            MyLog.e(className, "showNotification", t);
        }
    }

    /**
     * Like showNotification, always with the same id: a new one replaces the previous one, and
     * removeDefaultNotification (main screen shown) removes it.
     */
    public static void showDefaultNotification(Context context, String title, String ticker, String text, boolean sound) {
        postNotification(context, DEFAULT_NOTIFICATION_ID, getBuilder(context, title, ticker, text, sound));
    }

    public static void removeDefaultNotification(Activity activity) {
        NotificationUtils.clean(activity, NOTIFICATION_TAG, DEFAULT_NOTIFICATION_ID);
    }

    /**
     * Incoming file: accept / reject buttons.
     *
     * @return the notification id
     */
    public static int showAcceptFileNotification(Context context, String title, String ticker, String text, String fileId) {
        int id = lastNotificationId.incrementAndGet();
        try {
            NotificationCompat.Builder builder = getBuilder(context, title, ticker, text, true);
            addAction(builder, "accept", Constants.MY_BROADCAST_RECEIVE_FILE_ACCEPT_ACTION, id, context, "file_id", fileId, "notification_id", "" + id);
            addAction(builder, "reject", Constants.MY_BROADCAST_RECEIVE_FILE_REJECT_ACTION, id, context, "file_id", fileId, "notification_id", "" + id);
            postNotification(context, id, builder);
        } catch (Throwable t) {
            MyLog.e(className, "showAcceptFileNotification", t);
        }
        return id;
    }

    /**
     * Incoming clipboard: accept (sets it) / reject buttons.
     */
    public static void showAcceptClipboardNotification(Context context, String title, String ticker, String text, String clipboardText) {
        int id = lastNotificationId.incrementAndGet();
        NotificationCompat.Builder builder = getBuilder(context, title, ticker, text, true);
        addAction(builder, "accept", Constants.MY_BROADCAST_CLIPBOARD_ACCEPT_ACTION, id, context, "clipboardText", clipboardText, "notification_id", "" + id);
        addAction(builder, "reject", Constants.MY_BROADCAST_CLIPBOARD_REJECT_ACTION, id, context, "notification_id", "" + id);
        postNotification(context, id, builder);
    }

    /**
     * A file transfer. While not finished: silent progress (sizes -1: not known yet) and cancel
     * button. Finished: received file open / share / folder buttons, or after an error a retry
     * button (send of filePath to receiverDeviceId) and a close button.
     *
     * @param notificationId the id to update, -1 for a new notification
     * @param filePath sent file, or folder of the received file(s)
     * @param fileName received file name, null for a received folder
     * @return the notification id
     */
    public static int showFileNotification(Context context, String title, String ticker, String text, String fileId, int notificationId,
                                           boolean isSend, boolean finished, double currentSize, double totalSize, String filePath,
                                           String fileName, boolean isError, String receiverDeviceId, Date startTime) {
        int id = notificationId == -1 ? lastNotificationId.incrementAndGet() : notificationId;
        try {
            NotificationCompat.Builder builder = getBuilder(context, title, ticker, text, finished);
            String idText = "" + id;
            if (!finished) {
                builder.setOngoing(true).setAutoCancel(false);
                if (currentSize >= 0 && totalSize > 0) {
                    double percent = Math.min(currentSize * 100 / totalSize, 100);
                    String remainTime = DateUtils.getRemainTime(percent, startTime);
                    builder.setProgress(100, (int) percent, false)
                            .setSubText((int) percent + "%" + (Miscellaneous.isEmpty(remainTime) ? "" : " - " + remainTime));
                } else {
                    builder.setProgress(0, 0, true);
                }
                addAction(builder, "cancel", isSend ? Constants.MY_BROADCAST_SEND_FILE_CANCEL_ACTION : Constants.MY_BROADCAST_RECEIVE_FILE_CANCEL_ACTION,
                        id, context, "file_id", fileId, "notification_id", idText);
            } else if (isError) {
                if (isSend && filePath != null && receiverDeviceId != null) {
                    addAction(builder, "notification_retry", Constants.MY_BROADCAST_FILE_RETRY_ACTION, id, context,
                            "file_path", filePath, "receiver_device_id", receiverDeviceId, "notification_id", idText);
                }
                addAction(builder, "notification_close", Constants.MY_BROADCAST_FILE_CLOSE_ACTION, id, context, "notification_id", idText);
            } else if (!isSend && filePath != null) {
                if (!Miscellaneous.isEmpty(fileName)) {
                    String file = new File(filePath, fileName).getAbsolutePath();
                    addAction(builder, "notification_open", Constants.MY_BROADCAST_FILE_OPEN_ACTION, id, context, "file_path", file, "notification_id", idText);
                    addAction(builder, "notification_share", Constants.MY_BROADCAST_FILE_SHARE_ACTION, id, context, "file_path", file, "notification_id", idText);
                }
                addAction(builder, "notification_open_folder", Constants.MY_BROADCAST_FOLDER_OPEN_ACTION, id, context, "file_path", filePath, "notification_id", idText);
            }
            postNotification(context, id, builder);
        } catch (Throwable t) {
            MyLog.e(className, "showFileNotification", t);
        }
        return id;
    }

    /**
     * A notification or a message received from a device. Buttons, in this order (the system
     * shows the first three): reply, the notification's own actions, dismiss (on the sending
     * device), copy, share.
     *
     * @param myId id of the notification on the sending device (dismiss, reply, actions)
     * @param isNotification true: a device's notification (reply on a screen, actions, dismiss);
     *                       false: a message (reply typed in the notification, sent as a message)
     * @param autoClose copy and share also remove the notification
     * @param actions the notification's actions, may be null
     * @return the notification id
     */
    public static int showReceivedNotification(Context context, String title, String ticker, String text, String myId, String deviceId,
                                               boolean isNotification, boolean autoClose, boolean haveReply, List<NotificationAction> actions) {
        int id = lastNotificationId.incrementAndGet();
        String idText = "" + id;
        NotificationCompat.Builder builder = getBuilder(context, title, ticker, text, true);
        if (haveReply) {
            if (isNotification) {
                addAction(builder, "notification_reply", Constants.MY_BROADCAST_NOTIFICATION_REPLY_REMOTE, id, context,
                        "text", text, "myId", myId, "deviceId", deviceId, "notificationId", idText);
            } else {
                String label = MyResources.getString("notification_reply", context);
                builder.addAction(new NotificationCompat.Action.Builder(0, label,
                        getBroadcast(Constants.MY_BROADCAST_NOTIFICATION_REPLY_TEXT, id, true, context, "deviceId", deviceId, "notificationId", idText))
                        .addRemoteInput(new RemoteInput.Builder(Constants.NOTIFICATION_KEY_TEXT_REPLY).setLabel(label).build())
                        .build());
            }
        }
        if (isNotification && actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                // each action its own intent action, so their PendingIntents stay apart
                builder.addAction(0, actions.get(i).getText(), getBroadcast(Constants.MY_BROADCAST_NOTIFICATION_ACTION_REMOTE + i, id, false, context,
                        "text", actions.get(i).getText(), "myId", myId, "deviceId", deviceId, "notificationId", idText));
            }
        }
        if (isNotification && !Miscellaneous.isEmpty(myId)) {
            addAction(builder, "notification_dismiss", Constants.MY_BROADCAST_NOTIFICATION_DISMISS_ACTION, id, context,
                    "text", myId, "deviceId", deviceId, "notificationId", idText);
        }
        String autoCloseText = autoClose ? "1" : "0";
        addAction(builder, "notification_copy", Constants.MY_BROADCAST_NOTIFICATION_COPY_ACTION, id, context,
                "text", text, "autoClose", autoCloseText, "notificationId", idText);
        addAction(builder, "notification_share", Constants.MY_BROADCAST_NOTIFICATION_SHARE_ACTION, id, context,
                "text", text, "autoClose", autoCloseText, "notificationId", idText);
        postNotification(context, id, builder);
        return id;
    }

    /**
     * Builder on the shared channel (NotificationUtils) that opens the main screen and goes away
     * when tapped.
     *
     * @param sound false: no sound or vibration. API 26+ channels decide the sound, so a silent
     *              notification is made a group child that lets only its group summary alert.
     */
    private static NotificationCompat.Builder getBuilder(Context context, String title, String ticker, String text, boolean sound) {
        NotificationCompat.Builder builder = NotificationUtils.createBuilder(MainActivity.class, context, "notification", "notification_bw", ticker, title, text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        if (sound) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            builder.setGroup("silent").setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }
        return builder;
    }

    /**
     * Adds a button with the text of string resource labelName that broadcasts action to
     * MyBroadcastReceiver with the String extras given as name, value pairs.
     */
    private static void addAction(NotificationCompat.Builder builder, String labelName, String action, int notificationId, Context context, String... extras) {
        builder.addAction(0, MyResources.getString(labelName, context), getBroadcast(action, notificationId, false, context, extras));
    }

    /**
     * The notification id is the request code: the buttons of two notifications with the same
     * action keep their own extras.
     */
    private static PendingIntent getBroadcast(String action, int notificationId, boolean mutable, Context context, String... extras) {
        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.setAction(action);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // the system writes the typed reply into the intent
            flags |= PendingIntent.FLAG_MUTABLE;
        } else if (!mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, notificationId, intent, flags);
    }

    private static void postNotification(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, id, builder.build());
    }
}
