/*
 * Converts accessibility events that carry a notification into MyNotification objects and hands
 * them to NotificationManager, subject to the per-package exclusion and the enabled setting. The
 * event's text lines become the title (the first line) and an extra text built from the rest.
 * setExtraText gathers text from a notification's RemoteViews: it reads their private action list
 * by reflection and re-parcels each action to pull out setText values, then adds labelled extras
 * fields.
 */
package net.telrovex.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;

public final class AccessibilityListenerDigester {
    private static final String className = AccessibilityListenerDigester.class.getName();

    /**
     * The event arrives as Object and is cast. A wrong type, like any other error, is caught and
     * logged. Events with no text are ignored.
     */
    public static void posted(Object ev, Context context) {
        try {
            AccessibilityEvent event = (AccessibilityEvent) ev;
            List<CharSequence> notificationText = event.getText();
            if (notificationText.size() > 0) {
                String phoneName = event.getPackageName().toString();
                Notification notification = (Notification) event.getParcelableData();
                boolean valid = false;
                // Valid only when a notification is attached, its package is not excluded, and the
                // per-app setting for that package is on.
                if (notification != null) {
                    if (NotificationManager.getInstance().isExclude(phoneName) == false) {
                        if (NotificationManager.getInstance().getSetting(phoneName)) {
                            valid = true;
                        }
                    }
                }
                if (valid) {
                    List<String> entries = new ArrayList<>();
                    for (int i = 0; i < notificationText.size(); i++) {
                        entries.add(notificationText.get(i).toString());
                    }
                    MyNotification myNotification = new MyNotification();
                    // this method is called only below API 18
                    myNotification.setId(0);
                    myNotification.setPackageName(phoneName);
                    myNotification.setAppName(NotificationManager.getInstance().getAppName(myNotification.getPackageName()));
                    myNotification.setTickerText(notification.tickerText != null ? notification.tickerText.toString() : "");
                    myNotification.setTime(new Date());
                    myNotification.setMyTime(new Date());
                    // The key joins package, tag, group key and id as text. Java renders a null
                    // part as "null", so a package "a.b" with null tag and group and id 0 gives
                    // "a.bnullnull0".
                    String myID = myNotification.getPackageName() + myNotification.getTag() + myNotification.getGroupKey() + myNotification.getId();
                    myNotification.setMyId(myID);
                    if (entries.size() > 0) {
                        myNotification.setTitle(entries.get(0));
                        String extraText = "";
                        // Every line after the first is appended with " - ". Example: lines
                        // "Alice", "Hi", "Bye" give title "Alice" and extra text "Hi - Bye - ",
                        // with a trailing separator.
                        for (int i = 1; i < entries.size(); i++) {
                            extraText += entries.get(i) + " - ";
                        }
                        myNotification.setExtraText(extraText);
                    }
                    NotificationManager.getInstance().posted(myNotification);
                }
            }
        } catch (Throwable t) {
            MyLog.e(className, "posted", t);
        }
    }

    /**
     * The view is chosen in order: contentView, then bigContentView (API 16+), then
     * headsUpContentView (API 21+). When none exists it records a marker and, on API 19+, the text
     * lines from the extras.
     */
    private static void setExtraText(Notification notification, MyNotification myNotification) {
        List<String> entries = new ArrayList<>();
        try {
            RemoteViews contentView = notification.contentView;
            if (contentView == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    contentView = notification.bigContentView;
                    if (contentView == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            contentView = notification.headsUpContentView;
                        }
                        if (contentView == null) {
                            entries.add("NO VIEWS FOUND");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                                if (lines != null) {
                                    if (lines.length > 0) {
                                        for (CharSequence s : lines) {
                                            entries.add("EXTRA_TEXT_LINES=" + s.toString());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (contentView != null) {
                String field = "mActions";
                // The private field is read by reflection. If the platform lacks it,
                // NoSuchFieldException is caught below and the stack trace is added to the
                // entries.
                Field f = contentView.getClass().getDeclaredField(field);
                f.setAccessible(true);
                ArrayList<Parcelable> actions = (ArrayList<Parcelable>) f.get(contentView);
                for (Parcelable p : actions) {
                    // Each action is written to a fresh parcel and rewound, so its serialized
                    // fields can be read in order: tag, view id and method name, then, for
                    // setText, a value type and the CharSequence.
                    Parcel reflectionParcel = Parcel.obtain();
                    p.writeToParcel(reflectionParcel, 0);
                    reflectionParcel.setDataPosition(0);
                    // we check the Action tag which is 2. This corresponds to the ReflectionAction class
                    final String TAG_REFLECTION_ACTION = "2";
                    int actionTag = reflectionParcel.readInt();
                    String tagString = Integer.toString(actionTag);
                    if (!tagString.equals(TAG_REFLECTION_ACTION)) {
                        continue;
                    }
                    /**
                     * now that we know that this is a ReflectionAction, we read in the data
                     */
                    final int VIEW_ID;
                    // The view id is read only to move the parcel position to the method name.
                    VIEW_ID = reflectionParcel.readInt();
                    // read the method name
                    final String methodName = reflectionParcel.readString();
                    if (methodName == null) {
                        continue;
                    }
                    final String SET_TEXT_METHOD = "setText";
                    // read the new text
                    if (methodName.equals(SET_TEXT_METHOD)) {
                        // The value type is read only to move past it to the CharSequence.
                        int type = reflectionParcel.readInt();
                        CharSequence notificationTextA = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(reflectionParcel);
                        if (notificationTextA != null) {
                            String text = notificationTextA.toString().trim();
                            boolean found = false;
                            // The trimmed text is added only if an equal entry is not already
                            // present.
                            for (int i = 0; i < entries.size(); i++) {
                                if (entries.get(i).equals(text)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found == false) {
                                // skip repeated text
                                entries.add(text);
                            }
                        }
                    }
                    // recycle the parcel
                    reflectionParcel.recycle();
                }
            }
            // On API 19+ each extras field is added as "KEY=value". Bundle.getString returns null
            // for a missing key, which appears as "null" text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                entries.add("EXTRA_INFO_TEXT=" + notification.extras.getString(Notification.EXTRA_INFO_TEXT));
                entries.add("EXTRA_TITLE=" + notification.extras.getString(Notification.EXTRA_TITLE));
                entries.add("EXTRA_TEXT=" + notification.extras.getString(Notification.EXTRA_TEXT));
                entries.add("EXTRA_SUB_TEXT=" + notification.extras.getString(Notification.EXTRA_SUB_TEXT));
                entries.add("EXTRA_SUMMARY_TEXT=" + notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
                entries.add("EXTRA_BIG_TEXT=" + notification.extras.getString(Notification.EXTRA_BIG_TEXT));
                entries.add("EXTRA_TEXT_LINES=" + notification.extras.getString(Notification.EXTRA_TEXT_LINES));
                entries.add("EXTRA_TITLE_BIG=" + notification.extras.getString(Notification.EXTRA_TITLE_BIG));
            }
        } catch (Throwable t) {
            // The error is logged and its stack trace is also stored as an entry.
            MyLog.e(className, "setExtraText", t);
            entries.add(Miscellaneous.stackTrace(t));
        }
    }

}
