/*
 * Decides once per process whether to show a prompt to buy the pro version, and opens its store
 * page on request. Unlike RateMe, nothing is persisted, so every new process checks the date
 * again.
 */
package net.telrovex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

import net.fenletix.various.MyResources;

public final class SupportMe {

    //variables
    private static boolean canShow;
    private static boolean isInit;

    public static boolean check(Context context) {
        if(!isInit) {
            try {
                // show on the first Sunday of the month, free version only
                Calendar calendar= Calendar.getInstance();
                // DAY_OF_MONTH below 8 limits this to days 1 to 7, which always hold exactly one
                // Sunday: Sunday the 7th gives true, Sunday the 8th gives false.
                canShow=Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK) && calendar.get(Calendar.DAY_OF_MONTH)<8 && !VersionUtils.isProVersion(context);
                // The result is fixed for the process, so an app still running past that Sunday
                // keeps the same answer.
                isInit=true;
            } catch(Throwable t) {
            }
        }
        return canShow;
    }

    public static void show(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=net.telrovex.pro");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Opens the store only if some activity handles the market URI; otherwise it does
            // nothing.
            boolean marketFound = activity.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0;
            if (marketFound) {
                activity.startActivity(goToMarket);
            }
        } catch (Throwable t) {
        }
    }

    public static void checkAndShow(final Activity activity) {
        if(check(activity)) {
            (new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))).setTitle(MyResources.getString("support_me_title", activity)).setMessage(MyResources.getString("support_me_text", activity))
                    .setPositiveButton(MyResources.getString("support_me_button_buy", activity), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            canShow=false;
                            show(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Either button clears canShow for this process; dismissing without a
                            // button leaves it set, so the next checkAndShow shows the dialog
                            // again.
                            canShow=false;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
    }
}
