/*
 * Chooses and applies the app theme from stored settings, where the black themes need a pro
 * version or a purchase flag. setTheme(Context) first resets a black theme to defaultId when the
 * user lacks access and records the first uiMode it sees. It then applies either the stored theme
 * or, on Android 10 and later with follow-device-dark on, the last used black or light theme that
 * matches the night mode. setTheme(Configuration, Activity) compares against that recorded uiMode,
 * so the Context overload must have run first or it does nothing.
 */
package net.telrovex.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.VersionUtils;

public final class ThemeUtils {
    /**
     * -100 means no uiMode has been recorded yet; while it holds, setTheme(Configuration,
     * Activity) never recreates the activity.
     */
    private static int previousUiMode = -100;
    public static final String blackId = "All_Black";
    public static final String allBlackIndigoId = "All_Black_Indigo";
    public static final String blackGreenId = "Black_Green";
    public static final String blackRedId = "Black_Red";
    public static final String blackIndigoId = "Black_Indigo";
    public static final String blackGreyId = "Black_Grey";
    public static final String defaultBlackId = "Black_Purple";
    public static final String defaultId = "Indigo";
    /**
     * id and color hold 26 entries each; the last seven ids are exactly the seven that isBlack
     * accepts.
     */
    public static final String[] id = {"Indigo", "Purple", "Deep_Purple", "Blue", "Light_Blue", "Cyan", "Teal",
            "Green", "Light_Green", "Lime", "Yellow", "Amber", "Orange", "Deep_Orange", "Red", "Pink",
            "Brown", "Grey", "Blue_Grey", "Black_Purple", "Black_Indigo", "Black_Green", "Black_Red", "Black_Grey",
            "All_Black_Indigo", blackId};
    public static final String[] color = {"#3F51B5", "#9C27B0", "#673AB7", "#2196F3", "#03A9F4", "#00BCD4", "#009688",
            "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#FF5722", "#F44336", "#E91E63",
            "#795548", "#9E9E9E", "#607D8B", "#261926", "#262a46", "#212e22", "#6A1331", "#212121", "#000000",
            "#000000"};

    public static boolean hasBlackTheme(Context context) {
        return VersionUtils.isProVersion(context.getApplicationContext()) ||
                (SettingManager.getInstance().get() != null && SettingManager.getInstance().get().isHasBoughtTY());
    }

    /**
     * Returns false for null, since every check calls equals on a constant.
     */
    public static Boolean isBlack(String themeName) {
        return (defaultBlackId.equals(themeName) || blackIndigoId.equals(themeName) || blackGreenId.equals(themeName) || blackRedId.equals(themeName) || blackGreyId.equals(themeName) || allBlackIndigoId.equals(themeName) || blackId.equals(themeName));
    }

    public static String getThemeName() {
        // Requires SettingManager to hold loaded settings, because get() is dereferenced directly
        // here.
        return SettingManager.getInstance().get().getTheme();
    }

    public static int getThemeId(Context context) {
        return MyResources.getTheme(getThemeName(), context);
    }

    public static void setTheme(Context context) {
        // Runs before the dark-mode branch and saves the change, so a user without access who
        // stored a black theme always ends in the else branch with defaultId.
        if(isBlack(getThemeName()) && !hasBlackTheme(context)) {
            SettingManager.getInstance().get().setTheme(ThemeUtils.defaultId);
            SettingManager.getInstance().save();
        }
        // Recorded only once per process, so later calls keep the first value for the
        // Configuration overload to compare against.
        if (previousUiMode==-100) {
            previousUiMode = context.getResources().getConfiguration().uiMode;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SettingManager.getInstance().get().isFollowDeviceDarkTheme() && hasBlackTheme(context)) {
            // Example: uiMode 0x21 masked with UI_MODE_NIGHT_MASK (0x30) gives 0x20, which is
            // UI_MODE_NIGHT_YES, so the last used black theme is applied; 0x11 gives 0x10 and
            // picks the light one.
            context.setTheme(MyResources.getTheme((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    ? PreferenceManager.getInstance().get().getLastUsedBlackTheme()
                    : PreferenceManager.getInstance().get().getLastUsedLightTheme(), context));
        } else {
            context.setTheme(ThemeUtils.getThemeId(context));
        }
    }

    public static void setTheme(Configuration newConfig, Activity activity) {
        try {
            //refresh theme if user has changed device's dark theme
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && SettingManager.getInstance().get().isFollowDeviceDarkTheme() && hasBlackTheme(activity)) {
                String themeSettings = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES ? PreferenceManager.getInstance().get().getLastUsedLightTheme() : PreferenceManager.getInstance().get().getLastUsedBlackTheme();
                // Compares the whole uiMode, not only the night bits, and updates previousUiMode
                // only when it acts; a null stored theme leaves both the theme and previousUiMode
                // unchanged.
                if (themeSettings != null && previousUiMode != -100 && previousUiMode != newConfig.uiMode) {
                    previousUiMode = newConfig.uiMode;
                    activity.setTheme(MyResources.getTheme(themeSettings, activity));
                    // recreate rebuilds the activity so its views pick up the new theme, because
                    // setTheme alone does not restyle views that are already inflated.
                    activity.recreate();
                }
            }
        } catch (Throwable t) {
            // Any failure, including missing settings, is logged and the current theme is kept.
            MyLog.e(ThemeUtils.class.getName(), "setTheme", t);
        }
    }
}
