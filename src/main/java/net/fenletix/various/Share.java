package net.fenletix.various;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import net.fenletix.file.FileUtils;

public final class Share {

    private static final String className = Share.class.getName();

    /**
     * Generic share mechanism
     *
     * @param msg
     * @param title
     * @param type
     * @param context
     */
    public static void generic(final String msg, final String title, final String type, final Context context) {

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK is needed on both intents so that a non-Activity context can start the chooser.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType(type);

        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        final Intent chooserIntent = Intent.createChooser(shareIntent, title);
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooserIntent);

    }//generic()

    /**
     * Generic share mechanism: plain text
     *
     * @param msg
     * @param title
     * @param context
     */
    public static void text(final String msg, final String title, final Context context) {
        generic(msg, title, "text/plain", context);

    }//text()

    /**
     * Main share mechanism: Via URI
     *
     * @param fileUri
     * @param title
     * @param type
     * @param context
     * @param useBluetooth
     * @throws Exception
     */
    public static void uri(final String fileUri, final String title, final String type, final Context context, final boolean useBluetooth) throws Exception {

        if (useBluetooth) {
            uriBT(fileUri, type, context);
        } else {
            uri(fileUri, title, type, context);
        }

    }//uri()

    /**
     * Via Bluetooth only
     *
     * @param fileUri
     * @param type
     * @param context
     * @throws Exception
     */
    public static void uriBT(final String fileUri, final String type, final Context context) throws Exception {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // Targets the system Bluetooth share activity directly. If that component is absent,
        // startActivity throws ActivityNotFoundException to the caller.
        final ComponentName pairedComponent = new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
        intent.setComponent(pairedComponent);
        intent.putExtra(Intent.EXTRA_STREAM, Share.getUri(fileUri, context));
        context.startActivity(intent);

    }//uriBT()

    /**
     * Main share mechanism: Via URI
     *
     * @param fileUri
     * @param title
     * @param type
     * @param context
     * @throws Exception
     */
    public static void uri(final String fileUri, final String title, final String type, final Context context) throws Exception {

        // A null or nonexistent path returns silently without starting anything.
        if (fileUri == null || !new File(fileUri).exists()) {
            return;
        }

        final Intent intent = new Intent(type);

        // set flags
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        // get the URI by the fileUrl
        final Uri uri = Share.getUri(fileUri, context);

        // detect the mime type
        String mimeType = FileUtils.getMimeType(fileUri);

        // Fallback so .apk files still get a specific type when FileUtils finds none.
        if (mimeType == null && fileUri.endsWith(".apk")) {
            mimeType = "application/vnd.android.package-archive";
        }

        // if mime type was detected use it; an app chooser only when a title is given
        if (mimeType != null) {
            intent.setDataAndType(uri, mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // With a null title the intent is started directly, with no chooser.
            if (title == null) {
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, title));
            }

        } else {
            // unknown mime type: app chooser titled with the app name
            intent.setDataAndType(uri, mimeType);

            // mimeType is null on this branch, so the data carries no type and the chooser is
            // titled with the app name.
            final Intent intentChoose = Intent.createChooser(intent, MyResources.getString("app_name", context));
            // setFlags replaces the chooser's flags, so NEW_TASK and the URI grants are set again
            // here.
            intentChoose.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intentChoose);

        }//else

    }//uri()

    /**
     * Obtains a Uri based on API level
     *
     * @param file
     * @param context
     * @return Uri
     */
    public static Uri getUri(final File file, final Context context) throws Exception {

        final PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        if ((pkgInfo.applicationInfo.targetSdkVersion >= 24) && Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", file);
        } else {
            return Uri.fromFile(file);
        }

    }//getUri()

    /**
     * Obtains a Uri based on API level
     *
     * @param fileUri
     * @param context
     * @return Uri
     */
    public static Uri getUri(final String fileUri, final Context context) throws Exception {
        return getUri(new File(fileUri), context);

    }//getUri()

}//class Share
