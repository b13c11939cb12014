package net.telrovex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.fenletix.various.VariousUtils;
import net.telrovex.theme.ThemeUtils;

/**
 * App view helpers: dialog theme, status bar colour, screen size and click feedback.
 */
public final class ViewUtils {

    private static final String className = ViewUtils.class.getName();

    private ViewUtils() {}

    /**
     * Dark alert dialogs for the black themes, light ones for the others.
     *
     * @return the theme id for new AlertDialog.Builder(context, theme)
     */
    public static int getAlertTheme(Context context) {
        return VariousUtils.getAlertTheme(ThemeUtils.isBlack(ThemeUtils.getThemeName()), context);
    }

    /**
     * Colours the status bar with the colorPrimaryDark of the activity's theme.
     */
    public static void setNotificationBarBackground(AppCompatActivity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TypedValue tv = new TypedValue();
                if (activity.getTheme().resolveAttribute(MyResources.getAttr("colorPrimaryDark", activity), tv, true)) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    activity.getWindow().setStatusBarColor(tv.data);
                }
            }
        } catch (Throwable t) {
            MyLog.e(className, "setNotificationBarBackground", t);
        }
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the screen width in pixels, in the current orientation
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2Pixel(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Click feedback: the view shrinks a little and grows back (100 ms each way).
     */
    public static void viewClicked(final View view, Context context) {
        view.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).withEndAction(new Runnable() {
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(100);
            }
        });
    }

    /**
     * Click feedback: the view fades to half and back (100 ms each way).
     */
    public static void viewClickedAlpha(final View view, Context context) {
        view.animate().alpha(0.5f).setDuration(100).withEndAction(new Runnable() {
            public void run() {
                view.animate().alpha(1f).setDuration(100);
            }
        });
    }
}
