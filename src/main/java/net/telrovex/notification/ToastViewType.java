/*
 * Builds the text of a plain toast for a notification and shows it through
 * MyInfo.showToast4Looper. The text is a localized heading with the device name, a blank line,
 * then the app name followed by each field that adds new text, one per line.
 */
package net.telrovex.notification;

import android.content.Context;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;

final public class ToastViewType {

    static void show(MyNotification myNotification, Context context) {
        StringBuilder text = new StringBuilder();
        text.append(MyResources.getString("notifications_toast_title", context));
        text.append(" ");
        text.append(myNotification.getDeviceName());
        text.append("\n\n");
        text.append(myNotification.getAppName());
        // The title is preferred and the extra title is only a fallback; whichever is chosen is
        // skipped when it equals the app name.
        if (!Miscellaneous.isEmpty(myNotification.getTitle())) {
            if (!myNotification.getTitle().equals(myNotification.getAppName())) {
                text.append("\n");
                text.append(myNotification.getTitle());
            }
        } else if (!Miscellaneous.isEmpty(myNotification.getExtraTitle())) {
            if (!myNotification.getExtraTitle().equals(myNotification.getAppName())) {
                text.append("\n");
                text.append(myNotification.getExtraTitle());
            }
        }
        // Ticker and extra text are compared against the raw title and extra title, not against
        // the line actually shown, so a duplicate of either field is dropped even if that field
        // was not displayed.
        if (!Miscellaneous.isEmpty(myNotification.getTickerText()) && !myNotification.getTickerText().equals(myNotification.getAppName()) && !myNotification.getTickerText().equals(myNotification.getTitle()) && !myNotification.getTickerText().equals(myNotification.getExtraTitle())) {
            text.append("\n");
            text.append(myNotification.getTickerText());
        }
        if (!Miscellaneous.isEmpty(myNotification.getExtraText()) && !myNotification.getExtraText().equals(myNotification.getAppName()) && !myNotification.getExtraText().equals(myNotification.getTitle()) && !myNotification.getExtraText().equals(myNotification.getExtraTitle()) && !myNotification.getExtraText().equals(myNotification.getTickerText())) {
            text.append("\n");
            text.append(myNotification.getExtraText());
        }
        MyInfo.showToast4Looper(text.toString(), context);
    }

}
