/*
 * Applies the language stored in settings to a context's resources, falling back to en when none
 * is set. code and name hold 16 entries each, in matching order, for choosing a language.
 */
package net.telrovex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

import net.fenletix.utils.Miscellaneous;
import net.telrovex.setting.SettingManager;

public final class MyLanguage {

    public static final String[] code = {"en", "ar", "zx", "de", "fr", "el", "hi", "hu", "it", "ko", "pt", "ru", "es", "th", "uk", "tlh"};
    public static final String[] name = {"English", "Arabic (العربية)", "Chinese (中文)", "German (Deutsch)", "French (Français)", "Greek (Ελληνικά)", "Hindi (हिन्दी)", "Hungarian (Magyar)", "Italian (Italiano)", "Korean (한국어)", "Portuguese (Português)", "Russian (Pусский)", "Spanish (Español)", "Thai (ภาษาไทย)", "Ukrainian (Українець)", "Klingon (tlhIngan) [alpha]"};

    /**
     * Used only as the lock for set.
     */
    private static final StringBuilder forSynchronize = new StringBuilder(0);

    public static void set(Context context) {
        // Serialises the read-modify-write of the shared Configuration so that concurrent calls
        // cannot interleave.
        synchronized (forSynchronize) {
            String languageCode = SettingManager.getInstance().get().getLanguage();
            languageCode = (Miscellaneous.isEmpty(languageCode) ? "en" : languageCode);
            Locale locale = new Locale(languageCode);
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration conf = resources.getConfiguration();
            conf.locale = locale;
            // Only resources loaded from this context after the update use the new locale.
            resources.updateConfiguration(conf, dm);
        }
    }
}
