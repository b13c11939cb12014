/*
 * Decides whether to ask the user for a store rating and shows that prompt, caching the decision
 * in static fields for the life of the process. check combines persisted preferences with the age
 * of a marker file in the app's files directory. checkAndShow shows a dialog when check allows it
 * and stores the answer through PreferenceManager. show opens the app's store page.
 */
package net.telrovex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Date;

import net.fenletix.various.MyResources;
import net.telrovex.setting.PreferenceManager;

public final class RateMe {

    //variables
    private final static int RETRY_INDEX=1001;
    /**
     * Cached result of check, cleared by either dialog button.
     */
    private static boolean canShow;
    private static boolean isInit;
    private static String fileName="rate.me";

    public static boolean check(Context context) {
        // isInit is set only inside the inner if, so when that condition is false or an exception
        // is thrown, the check runs again on the next call.
        if(!isInit) {
            try {
                File file=new File(context.getFilesDir(), fileName);
                // Once either button has stored rated=true and a count of RETRY_INDEX, this is
                // false while the marker file exists, so the prompt does not come back.
                if(!PreferenceManager.getInstance().get().isRated() || PreferenceManager.getInstance().get().getRateMeCount()<RETRY_INDEX || !file.exists()) {
                    if(!file.exists()) {
                        // A freshly created file has a lastModified of now, so the run that
                        // creates it never shows the prompt.
                        file.createNewFile();
                    }
                    // show only once a week has passed since the marker file was created
                    if(file.lastModified()+604800000L<new Date().getTime()) {
                        canShow=true;
                    }
                    isInit=true;
                }
            } catch(Throwable t) {
            }
        }
        return canShow;
    }

    public static void show(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Starts the store only if some activity handles the market URI, which avoids
            // ActivityNotFoundException; otherwise nothing happens.
            boolean marketFound = activity.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0;
            if (marketFound) {
                activity.startActivity(goToMarket);
            }
        } catch (Throwable t) {
        }
    }

    public static boolean checkAndShow(final Activity activity) {
        if(check(activity)) {
            (new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))).setTitle(MyResources.getString("rate_me_title", activity)).setMessage(MyResources.getString("rate_me_text", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            canShow=false;
                            PreferenceManager.getInstance().get().setRated(true);
                            PreferenceManager.getInstance().get().setRateMeCount(RETRY_INDEX);
                            PreferenceManager.getInstance().save();
                            show(activity);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            canShow=false;
                            PreferenceManager.getInstance().get().setRated(true);
                            PreferenceManager.getInstance().get().setRateMeCount(RETRY_INDEX);
                            PreferenceManager.getInstance().save();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
        // The dialog does not block, so this returns true once it is shown; dismissing it without
        // a button leaves canShow true, and the next call shows it again.
        return canShow;
    }
}
