package net.fenletix.various;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import net.fenletix.text.TextUtils;

public final class MyInfo {

    /**
     * Last toast shown by any method here. It is kept only so the next call can cancel it.
     */
    private static Toast toast = null;

    /**
     * When true, each new toast cancels the previous one, so messages replace each other instead
     * of queueing.
     */
    public static boolean clearBeforeShow = true;

    /**
     * Cancels toast
     */
    public static void cancelToast() {

        // A failure while cancelling is ignored, and the caller still shows its new toast.
        try {

            if (toast != null) {
                toast.cancel();
            }

        } catch (Throwable e) {

        }

    }//cancelToast()

    /**
     * Shows toast (long display length)
     *
     * @param msg
     * @param context
     * @param top
     */
    public static void showToast(final String msg, final Context context, final boolean top) {

        if (clearBeforeShow) {
            cancelToast();
        }

        final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

        if (top) {
            toast.setGravity(Gravity.TOP, 0, 0);
        }

        toast.show();

        // Stored after show() so the next cancelToast targets this toast.
        MyInfo.toast = toast;

    }//showToast()

    /**
     * (top = false) Shows toast (long display length)
     *
     * @param msg
     * @param context
     */
    public static void showToast(final String msg, final Context context) {
        showToast(msg, context, false);

    }//showToast()

    /**
     * Shows toast (short display length)
     *
     * @param msg
     * @param context
     * @param top
     */
    public static void showToastShort(final String msg, final Context context, final boolean top) {

        if (clearBeforeShow) {
            cancelToast();
        }

        final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

        if (top) {
            toast.setGravity(Gravity.TOP, 0, 0);
        }

        toast.show();

        MyInfo.toast = toast;

    }//showToastShort()

    /**
     * (top = false) Shows toast (short display length)
     *
     * @param msg
     * @param context
     */
    public static void showToastShort(final String msg, final Context context) {
        showToastShort(msg, context, false);

    }//showToastShort()

    /**
     * Shows toast (short display length). Useful when called from inside a
     * networking thread
     *
     * @param msg
     * @param context
     * @param top
     */
    public static void showToastShort4Looper(final String msg, final Context context, final boolean top) {

        // Toast must be created on a thread with a Looper, so the work is posted to the main
        // looper and worker threads can call this. msg and context are used later, when the
        // runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                if (clearBeforeShow) {
                    cancelToast();
                }

                final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

                if (top) {
                    toast.setGravity(Gravity.TOP, 0, 0);
                }

                toast.show();

                MyInfo.toast = toast;

            }
        });

    }//showToastShort4Looper()

    /**
     * (top = false) Shows toast (short display length). Useful when called from
     * inside a networking thread
     *
     * @param msg
     * @param context
     */
    public static void showToastShort4Looper(final String msg, final Context context) {
        showToastShort4Looper(msg, context, false);

    }//showToastShort4Looper()

    /**
     * Shows toast (long display length). Useful when called from inside a
     * networking thread
     *
     * @param msg
     * @param context
     */
    public static void showToast4Looper(final String msg, final Context context) {

        // Same main-thread hop as showToastShort4Looper, but this variant has no top option.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                if (clearBeforeShow) {
                    cancelToast();
                }

                final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

                toast.show();

                MyInfo.toast = toast;

            }
        });

    }//showToast4Looper()

    /**
     * Shows an info dialog with clickable links
     *
     * @param msg
     * @param isDark
     * @param activity
     */
    public static void showInfo(final String msg, final boolean isDark, final Activity activity) {
        // The dialog is built on the UI thread, so activity must be non-null. Any exception inside
        // leaves no dialog and logs nothing.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    final AlertDialog alertDialog = new AlertDialog.Builder(activity, VariousUtils.getAlertTheme(isDark, activity))
                            .setMessage(TextUtils.linkifyHtml(msg, Linkify.ALL))
                            .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dlg, final int which) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info)
                            .create();

                    // The message view exists only after show(), so the link movement method is
                    // set after it. Without it the linkified text shows, but the links do not
                    // respond to taps.
                    alertDialog.show();

                    ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                } catch (Throwable e) {
                }
            }
        });

    }//showInfo()

}//class MyInfo
