/*
 * Builds floating notification popups that are drawn over other apps through the WindowManager,
 * and removes them again. init must run first: it stores the window manager, the shared layout
 * parameters and the inflater that show uses. show picks which text fields to display and computes
 * a signature. When showing, it inflates a layout into a new container, registers the container
 * with NotificationViewer under that signature, wires the buttons in setLayout and, for dialer
 * notifications, the call controls. It then adds the container to the window on the main thread.
 * Hiding, and every close-type button, go through remove, which drops the same history entry.
 */
package net.telrovex.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.various.Share;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.DeviceActivityModel;
import net.telrovex.activity.NotificationActionsActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.utils.Utils;

final public class PopupViewType {

    /**
     * Tag passed to MyLog so that errors from this class can be told apart.
     */
    private final static String className = PopupViewType.class.getName();
    /**
     * These three fields are set only by init and are shared by every popup; show reads them, so
     * calling show before init leaves them null and ends in the logged catch.
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams popupParams;
    private static LayoutInflater inflater;

    static void init(Context context) {
        windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is the overlay window type that Android O and later require, so
        // TYPE_PHONE is only used below that level.
        int windowLayoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowLayoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath while the popup's buttons can
        // still be tapped. WRAP_CONTENT sizes the window to the inflated layout.
        popupParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowLayoutParamsType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // The popup sits in the bottom-right corner, and x and y push it 20 pixels in from those
        // two edges.
        popupParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        popupParams.x = 20;
        popupParams.y = 20;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Shows or hides the popup for one notification, depending on isShow. Hiding recomputes the
     * signature from the same fields, so it reaches the entry that an earlier show registered. Any
     * failure is logged, and a notification about it is raised instead of being thrown to the
     * caller.
     */
    static void show(final MyNotification myNotification, boolean isShow, final Context context) {
        try {
            // An SMS popup is skipped while the second activity is a DeviceActivity whose model
            // reports SMS as visible. A different activity type fails the cast, and that lands in
            // the outer catch.
            if (myNotification.isSMS()) {
                DeviceActivity deviceActivity = (DeviceActivity)ActivityBroker.getInstance().getActivitySecond();
                if (deviceActivity != null) {
                    DeviceActivityModel deviceActivityModel = deviceActivity.getDeviceActivityModel();
                    if (deviceActivityModel != null && deviceActivityModel.isSMSVisible())
                        return;
                }
            }
            String appName = myNotification.getAppName();
            // Title falls back to the extra title, and a title equal to the app name is blanked so
            // the name is not shown twice.
            String title = "";
            if (!Miscellaneous.isEmpty(myNotification.getTitle()))
                title = myNotification.getTitle();
            else if (!Miscellaneous.isEmpty(myNotification.getExtraTitle()))
                title = myNotification.getExtraTitle();
            if (appName.equals(title))
                title = "";
            String tickerText = "";
            // Ticker text is kept only when it adds something beyond the title and app name; extra
            // text must also differ from the kept ticker. For example, with app "Mail", title
            // "Alice", ticker "Alice" and extra text "Hi", only "Hi" survives as extra text.
            if (!Miscellaneous.isEmpty(myNotification.getTickerText()) && !myNotification.getTickerText().equals(title) && !myNotification.getTickerText().equals(appName))
                tickerText = myNotification.getTickerText();
            String extraText = "";
            if (!Miscellaneous.isEmpty(myNotification.getExtraText()) && !myNotification.getExtraText().equals(title) && !myNotification.getExtraText().equals(appName) && !myNotification.getExtraText().equals(tickerText))
                extraText = myNotification.getExtraText();
            final String notificationText = getText(appName, title, tickerText, extraText);
            // The signature is both the history key for this popup and the value later passed to
            // remove.
            final String notificationSignature = getSignature(appName, title, tickerText, extraText, myNotification.getDeviceId(), myNotification.getId(), myNotification.getMyId());
            if (isShow) {
                // The container is created and registered before the layout is inflated into it,
                // so the history already holds the container that will be added to the window.
                final LinearLayout popupContainerLayout = new LinearLayout(context.getApplicationContext());
                // All popups from the "phone.dialer" package share one fixed key, whatever their
                // text, so a later call popup reuses the same history entry as an earlier one.
                if (myNotification.getPackageName().equals("phone.dialer"))
                    NotificationViewer.getInstance().addHistory("phone.dialer", popupContainerLayout);
                else
                    NotificationViewer.getInstance().addHistory(notificationSignature, popupContainerLayout);
                ViewGroup mainLayout;
                try {
                    String layout = "notification_popup";
                    // Below API 21 the older layout is used, and any failure while inflating the
                    // newer one retries with the older layout. An error on that second attempt
                    // reaches the outer catch.
                    if (Build.VERSION.SDK_INT < 21)
                        layout = "notification_popup_old";
                    mainLayout = (ViewGroup)inflater.inflate(MyResources.getLayout(layout, context.getApplicationContext()), popupContainerLayout, true);
                } catch (Throwable e) {
                    mainLayout = (ViewGroup)inflater.inflate(MyResources.getLayout("notification_popup_old", context.getApplicationContext()), popupContainerLayout, true);
                }
                // The application context is passed on so that the click listeners and started
                // activities never hold an activity context.
                setLayout(myNotification, appName, title, tickerText, extraText, notificationText, notificationSignature, mainLayout, context.getApplicationContext());
                if (myNotification.isDialer())
                    setDialer(myNotification, mainLayout, context.getApplicationContext());
                // Only addView is posted to the main looper; the views are built on the calling
                // thread before that.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.addView(popupContainerLayout, popupParams);
                        } catch (Throwable t) {
                            MyLog.e(className, "show", t);
                            // If the window refuses the view, the history entry added above is
                            // removed, so the history does not keep a container that was never
                            // shown.
                            remove(myNotification, notificationSignature, context, null);
                        }
                    }
                });
            } else
                remove(myNotification, notificationSignature, context, null);
        } catch (Throwable e) {
            MyLog.e(className, "show", e);
            MyLog.notification(className, "show", context, e);
        }
    }

    /**
     * Joins the non-empty parts in order (app name, title, ticker, content), with a newline before
     * each part except the first. For example, "Mail", "Alice", "New mail", "Hi" gives
     * "Mail\nAlice\nNew mail\nHi". This text is what Copy and Share use.
     */
    private static String getText(String appName, String title, String tickerText, String content) {
        StringBuilder notificationText = new StringBuilder(appName);
        if (! Miscellaneous.isEmpty(title)) {
            if (! Miscellaneous.isEmpty(notificationText.toString()))
                notificationText.append("\n");
            notificationText.append(title);
        }
        if (! Miscellaneous.isEmpty(tickerText)) {
            if (! Miscellaneous.isEmpty(notificationText.toString()))
                notificationText.append("\n");
            notificationText.append(tickerText);
        }
        if (! Miscellaneous.isEmpty(content)) {
            if (! Miscellaneous.isEmpty(notificationText.toString()))
                notificationText.append("\n");
            notificationText.append(content);
        }
        return notificationText.toString();
    }

    /**
     * Public form that passes an empty app name and forwards its three arguments, in the order
     * given, into the title, ticker and content slots of the private form.
     */
    public static String getText(String tickerText, String title, String content) {
        return getText("", tickerText, title, content);
    }

    /**
     * A non-empty notificationMyId is used as the signature on its own. Otherwise the fields are
     * concatenated with no separators. For example, app "Mail", title "Alice", ticker "", content
     * "Hi", id 7 and sender "dev1" give "MailAliceHi7dev1". Null title, ticker or content are
     * skipped rather than appended as "null". appName and senderId are appended unchecked.
     */
    private static String getSignature(String appName, String title, String tickerText, String content, String senderId, int id, String notificationMyId) {
        String notificationSignature;
        if (! Miscellaneous.isEmpty(notificationMyId))
            notificationSignature = notificationMyId;
        else {
            StringBuilder s = new StringBuilder();
            s.append(appName);
            if (title != null)
                s.append(title);
            if (tickerText != null)
                s.append(tickerText);
            if (content != null)
                s.append(content);
            s.append(id + "");
            s.append(senderId);
            notificationSignature = s.toString();
        }
        return notificationSignature;
    }

    /**
     * Fills the inflated layout: it looks up the views by resource name, shows only the optional
     * buttons that apply, attaches click handlers and hides any text view with nothing to display.
     */
    private static void setLayout(final MyNotification myNotification, String appName, String title, String tickerText, String extraText, final String notificationText, final String notificationSignature, ViewGroup mainLayout, final Context context) {
        ImageButton mNotificationPopupClose = (ImageButton)mainLayout.findViewById(MyResources.getId("notificationPopupClose", context));
        ImageButton mNotificationPopupDismiss = (ImageButton)mainLayout.findViewById(MyResources.getId("notificationPopupDismiss", context));
        ImageButton mNotificationPopupCopy = (ImageButton)mainLayout.findViewById(MyResources.getId("notificationPopupCopy", context));
        ImageButton mNotificationPopupShare = (ImageButton)mainLayout.findViewById(MyResources.getId("notificationPopupShare", context));
        TextView mNotificationDeviceName = (TextView)mainLayout.findViewById(MyResources.getId("notificationPopupDevice", context));
        TextView mNotificationAppName = (TextView)mainLayout.findViewById(MyResources.getId("notificationPopupAppName", context));
        TextView mNotificationTitle = (TextView)mainLayout.findViewById(MyResources.getId("notificationPopupTitle", context));
        TextView mNotificationTicker = (TextView)mainLayout.findViewById(MyResources.getId("notificationPopupTicker", context));
        TextView mNotificationContent = (TextView)mainLayout.findViewById(MyResources.getId("notificationPopupContent", context));

        // The dismiss handler sends getMyId to the receiver manager, so the button is hidden when
        // there is no id to send.
        if (Miscellaneous.isEmpty(myNotification.getMyId()))
            mNotificationPopupDismiss.setVisibility(View.GONE);

        // Reply removes the popup first, then opens the reply screen with the device id,
        // notification id and the space-joined text. FLAG_ACTIVITY_NEW_TASK is needed because the
        // context here is not an activity.
        if (myNotification.isHaveReply()) {
            final ImageButton mNotificationPopupReply = (ImageButton)mainLayout.findViewById(MyResources.getId("notificationPopupReply", context));
            mNotificationPopupReply.setVisibility(View.VISIBLE);
            final String popupActivityContent = getContentForPopupActivity(title, tickerText, extraText);
            mNotificationPopupReply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    remove(myNotification, notificationSignature, context, view);
                    Intent intent = new Intent(context, NotificationReplyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("deviceId", myNotification.getDeviceId());
                    intent.putExtra("notificationMyId", myNotification.getMyId());
                    intent.putExtra("notificationText", popupActivityContent);
                    context.startActivity(intent);
                }
            });
        }

        // The actions button appears only for a non-empty action list. Its handler follows the
        // same remove-then-start order as reply and also passes the actions.
        if (myNotification.getActions() != null && myNotification.getActions().size() > 0) {
            final ImageButton mNotificationPopupActions = (ImageButton)mainLayout.findViewById(MyResources.getId("notificationPopupActions", context));
            mNotificationPopupActions.setVisibility(View.VISIBLE);
            final String popupActivityContent = getContentForPopupActivity(title, tickerText, extraText);
            mNotificationPopupActions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    remove(myNotification, notificationSignature, context, view);
                    Intent intent = new Intent(context, NotificationActionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("deviceId", myNotification.getDeviceId());
                    intent.putExtra("notificationMyId", myNotification.getMyId());
                    intent.putExtra("notificationText", popupActivityContent);
                    // Casting to ArrayList makes putExtra take its Serializable overload for the
                    // list.
                    intent.putExtra("notificationActions", (ArrayList)myNotification.getActions());
                    context.startActivity(intent);
                }
            });
        }

        mNotificationPopupClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                remove(myNotification, notificationSignature, context, view);
            }
        });

        // Dismiss first asks the receiver manager to dismiss the notification by its id and
        // device, then closes the local popup.
        mNotificationPopupDismiss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NotificationReceiverManager.getInstance().dismiss(myNotification.getMyId(), myNotification.getDeviceId());
                remove(myNotification, notificationSignature, context, view);
            }
        });

        mNotificationPopupCopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    ClipboardManager.getInstance().set(notificationText);
                    // The toast shows the confirmation string, then the copied text in quotes,
                    // shortened by Utils.getTrimmedText with a limit of 25.
                    MyInfo.showToast(MyResources.getString("copied_to_clipboard", context) + "\n\"" + Utils.getTrimmedText(notificationText, 25 , true) + "\"", context);
                } catch (Throwable t) {
                    MyLog.e(className, "showPopup", t.toString());
                }
            }
        });

        mNotificationPopupShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    Share.text(notificationText, MyResources.getString("app_name", context), context);
                } catch (Throwable t) {
                    MyLog.e(className, "showPopup", t.toString());
                }
            }
        });

        // Each text view is hidden with GONE when its part was blanked in show, so no empty rows
        // take up space.
        mNotificationDeviceName.setText(myNotification.getDeviceName());
        mNotificationAppName.setText(appName);
        if (! Miscellaneous.isEmpty(title))
            mNotificationTitle.setText(title);
        else
            mNotificationTitle.setVisibility(View.GONE);
        if (! Miscellaneous.isEmpty(tickerText))
            mNotificationTicker.setText(tickerText);
        else
            mNotificationTicker.setVisibility(View.GONE);
        if (! Miscellaneous.isEmpty(extraText))
            mNotificationContent.setText(extraText);
        else
            mNotificationContent.setVisibility(View.GONE);
    }

    /**
     * Joins the non-empty title, ticker and extra text, each followed by one space. For example,
     * "Alice", "New mail", "Hi" gives "Alice New mail Hi " with a trailing space. This is the text
     * handed to the reply and actions screens.
     */
    private static String getContentForPopupActivity(String title, String tickerText, String extraText) {
        StringBuilder replyText = new StringBuilder();
        if (! Miscellaneous.isEmpty(title)) {
            replyText.append(title);
            replyText.append(" ");
        }
        if (! Miscellaneous.isEmpty(tickerText)) {
            replyText.append(tickerText);
            replyText.append(" ");
        }
        if (! Miscellaneous.isEmpty(extraText)) {
            replyText.append(extraText);
            replyText.append(" ");
        }
        return replyText.toString();
    }

    /**
     * Only the "incoming" and "answered" statuses change the layout; any other status, or null,
     * leaves the phone controls as the layout defines them. The string is compared on the constant
     * side, so a null status does not throw.
     */
    private static void setDialer(MyNotification myNotification, ViewGroup mainLayout, Context context) {
        if ("incoming".equals(myNotification.getDialerStatus()))
            showIncomingCallActions(myNotification, mainLayout, context);
        else if ("answered".equals(myNotification.getDialerStatus()))
            showAnsweredCallActions(myNotification, mainLayout, context);
    }

    /**
     * Hides the answer and mute buttons after the user answers. INVISIBLE keeps their space, so
     * the hang-up button stays where it was.
     */
    private static void showAnswering(ViewGroup mainLayout) {
        ImageView mNotificationPopupAnswerPhone = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupAnswerPhone", mainLayout.getContext()));
        ImageView mNotificationPopupAnswerPhoneHandsFree = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupAnswerPhoneHandsFree", mainLayout.getContext()));
        ImageView mNotificationPopupMuteRing = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMuteRing", mainLayout.getContext()));
        mNotificationPopupAnswerPhone.setVisibility(View.INVISIBLE);
        mNotificationPopupAnswerPhoneHandsFree.setVisibility(View.INVISIBLE);
        mNotificationPopupMuteRing.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the call controls for a ringing call: it wires answer, hands-free answer, mute ring
     * and hang up, then shows those four buttons and hides the mic and volume buttons.
     */
    private static void showIncomingCallActions(final MyNotification myNotification, final ViewGroup mainLayout, final Context context) {
        LinearLayout phoneActionsContainer = (LinearLayout)mainLayout.findViewById(MyResources.getId("phoneActionsContainer", mainLayout.getContext()));
        phoneActionsContainer.setVisibility(View.VISIBLE);
        ImageView mNotificationPopupAnswerPhone = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupAnswerPhone", mainLayout.getContext()));
        ImageView mNotificationPopupAnswerPhoneHandsFree = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupAnswerPhoneHandsFree", mainLayout.getContext()));
        final ImageView mNotificationPopupMuteRing = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMuteRing", mainLayout.getContext()));
        ImageView mNotificationPopupHangupPhone = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupHangupPhone", mainLayout.getContext()));
        // The "muted" drawable is loaded now, so the mute handler only swaps the image in when
        // clicked.
        final Drawable notificationPopupMuteRingOn = context.getResources().getDrawable(MyResources.getDrawable("volume_off_selected", mainLayout.getContext()));
        ImageView mNotificationPopupMicOn = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMicOn", mainLayout.getContext()));
        ImageView mNotificationPopupMicOff = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMicOff", mainLayout.getContext()));
        ImageView mNotificationPopupVolumeDown = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupVolumeDown", mainLayout.getContext()));
        ImageView mNotificationPopupVolumeUp = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupVolumeUp", mainLayout.getContext()));

        // Each call-control handler sends a command for this notification's device. Exceptions are
        // swallowed, so a failed send leaves the popup unchanged and logs nothing.
        mNotificationPopupAnswerPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendAnswerPhone(myNotification.getDeviceId());
                    showAnswering(mainLayout);
                } catch (Throwable t) {}
            }
        });

        mNotificationPopupAnswerPhoneHandsFree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendAnswerPhoneHandsFree(myNotification.getDeviceId());
                    showAnswering(mainLayout);
                } catch (Throwable t) {}
            }
        });

        mNotificationPopupMuteRing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendMutePhoneRing(myNotification.getDeviceId());
                    mNotificationPopupMuteRing.setImageDrawable(notificationPopupMuteRingOn);
                } catch (Throwable t) {}
            }
        });

        // Hang up first clears the shared "phone.dialer" history entry, then sends the hang-up
        // command.
        mNotificationPopupHangupPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().removeHistory("phone.dialer");
                    NotificationViewer.getInstance().sendHangUpPhone(myNotification.getDeviceId());
                } catch (Throwable t) {}
            }
        });

        mNotificationPopupMicOn.setVisibility(View.GONE);
        mNotificationPopupMicOff.setVisibility(View.GONE);
        mNotificationPopupVolumeDown.setVisibility(View.GONE);
        mNotificationPopupVolumeUp.setVisibility(View.GONE);
        mNotificationPopupAnswerPhone.setVisibility(View.VISIBLE);
        mNotificationPopupAnswerPhoneHandsFree.setVisibility(View.VISIBLE);
        mNotificationPopupMuteRing.setVisibility(View.VISIBLE);
        mNotificationPopupHangupPhone.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the call controls for an answered call: it hides the answer and mute buttons, shows
     * volume down and volume up, and starts the mic pair with only the mute-mic button showing.
     */
    private static void showAnsweredCallActions(final MyNotification myNotification, final ViewGroup mainLayout, final Context context) {
        LinearLayout phoneActionsContainer = (LinearLayout)mainLayout.findViewById(MyResources.getId("phoneActionsContainer", mainLayout.getContext()));
        phoneActionsContainer.setVisibility(View.VISIBLE);
        ImageView mNotificationPopupAnswerPhone = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupAnswerPhone", mainLayout.getContext()));
        ImageView mNotificationPopupAnswerPhoneHandsFree = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupAnswerPhoneHandsFree", mainLayout.getContext()));
        ImageView mNotificationPopupMuteRing = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMuteRing", mainLayout.getContext()));
        ImageView mNotificationPopupHangupPhone = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupHangupPhone", mainLayout.getContext()));
        final ImageView mNotificationPopupMicOn = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMicOn", mainLayout.getContext()));
        final ImageView mNotificationPopupMicOff = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupMicOff", mainLayout.getContext()));
        ImageView mNotificationPopupVolumeDown = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupVolumeDown", mainLayout.getContext()));
        ImageView mNotificationPopupVolumeUp  = (ImageView)mainLayout.findViewById(MyResources.getId("notificationPopupVolumeUp", mainLayout.getContext()));

        mNotificationPopupVolumeDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendVolumeDown(myNotification.getDeviceId());
                } catch (Throwable t) {}
            }
        });

        mNotificationPopupVolumeUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendVolumeUp(myNotification.getDeviceId());
                } catch (Throwable t) {}
            }
        });

        // The two mic buttons act as a toggle. Each handler sends its command and then swaps which
        // of the pair is visible, so exactly one of them is shown after a successful send.
        mNotificationPopupMicOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendMicOff(myNotification.getDeviceId());
                    mNotificationPopupMicOn.setVisibility(View.VISIBLE);
                    mNotificationPopupMicOff.setVisibility(View.GONE);
                } catch (Throwable t) {}
            }
        });

        mNotificationPopupMicOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().sendMicOn(myNotification.getDeviceId());
                    mNotificationPopupMicOn.setVisibility(View.GONE);
                    mNotificationPopupMicOff.setVisibility(View.VISIBLE);
                } catch (Throwable t) {}
            }
        });

        // Same order as the incoming-call hang up: the shared dialer history entry is removed
        // before the command is sent.
        mNotificationPopupHangupPhone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    NotificationViewer.getInstance().removeHistory("phone.dialer");
                    NotificationViewer.getInstance().sendHangUpPhone(myNotification.getDeviceId());
                } catch (Throwable t) {}
            }
        });

        mNotificationPopupAnswerPhone.setVisibility(View.GONE);
        mNotificationPopupAnswerPhoneHandsFree.setVisibility(View.GONE);
        mNotificationPopupMuteRing.setVisibility(View.GONE);
        mNotificationPopupMicOn.setVisibility(View.GONE);
        mNotificationPopupMicOff.setVisibility(View.VISIBLE);
        mNotificationPopupVolumeDown.setVisibility(View.VISIBLE);
        mNotificationPopupVolumeUp.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the history entry under the same key that show registered: the fixed "phone.dialer"
     * key for dialer popups, or the signature otherwise.
     */
    private static void remove(MyNotification myNotification, String notificationSignature, Context context, View view) {
        if (myNotification.getPackageName().equals("phone.dialer"))
            NotificationViewer.getInstance().removeHistory("phone.dialer");
        else
            NotificationViewer.getInstance().removeHistory(notificationSignature);
    }

}
