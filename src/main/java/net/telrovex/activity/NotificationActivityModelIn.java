/*
 * Builds and refreshes the incoming-notification settings list: one card per app from
 * NotificationReceiverManager. Each card has an on/off switch, a display-type spinner, an
 * in-messages spinner and a checkbox per authorized device. init looks up the views, prepares the
 * spinner labels and shows either the list or an empty-state view; it also makes the search
 * field's editor action re-filter. show clears the container and re-inflates rows whose app name
 * matches the filter text. Every widget writes its change straight back through updateAppSettings,
 * keyed by the app package.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.utils.Utils;

public final class NotificationActivityModelIn {

    private final String className = this.getClass().getName();
    private Activity activity;
    private ViewGroup notificationsSettingsContainer;
    /**
     * Per-app maps read by key: app_name, app_package, app_status as Boolean, view_type and
     * view_in_messages_type as numeric strings, and device ids mapped to Boolean.
     */
    private ArrayList<HashMap<String, Object>> settings;
    /**
     * Labels for the display-type spinner; index 0 is the default choice, and the spinner position
     * is what gets stored.
     */
    private String[] receivedNotificationsTypeItems;
    /**
     * Assigned only when settings is non-empty; show can still run through filter with an empty
     * list, but then its loop inflates nothing.
     */
    private LayoutInflater inflater;
    /**
     * Labels for the in-messages spinner: default, yes and no at positions 0, 1 and 2.
     */
    private String[] receivedNotificationsInMessagesTypeItems;
    private AppCompatEditText notificationInFilterText;

    public NotificationActivityModelIn(Activity activity)
    {
        this.activity = activity;
    }

    public void init()
    {
        // Any failure during setup is logged and leaves the page only partly built.
        try
        {
            View notificationInFilterContainer = activity.findViewById(MyResources.getId("notificationInFilterContainer", activity));
            View notificationsSettingsEmpty = activity.findViewById(MyResources.getId("notificationsSettingsEmpty", activity));
            notificationInFilterText = (AppCompatEditText)activity.findViewById(MyResources.getId("notificationInFilterText", activity));

            receivedNotificationsTypeItems = new String[] { MyResources.getString("settings_notifications_view_type_default", activity),
                                                            MyResources.getString("settings_notifications_view_type_toast", activity),
                                                            MyResources.getString("settings_notifications_view_type_notification", activity),
                                                            MyResources.getString("settings_notifications_view_type_popup", activity)
                                                          };
            receivedNotificationsInMessagesTypeItems = new String[] { MyResources.getString("settings_notifications_view_type_default", activity),
                                                            MyResources.getString("yes", activity),
                                                            MyResources.getString("no", activity)
                                                          };
            notificationsSettingsContainer = (ViewGroup)activity.findViewById(MyResources.getId("notificationsSettingsContainer", activity));
            // Fetched once here; later filtering re-renders from this same list reference without
            // calling getSettings again.
            settings = NotificationReceiverManager.getInstance().getSettings();
            if (settings.size() > 0)
            {
                notificationInFilterContainer.setVisibility(View.VISIBLE);
                notificationsSettingsEmpty.setVisibility(View.GONE);
                notificationsSettingsContainer.setVisibility(View.VISIBLE);

                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                show();
            }
            else
            {
                // In the empty case the settings container's visibility is left as the layout
                // defines it.
                notificationInFilterContainer.setVisibility(View.GONE);
                notificationsSettingsEmpty.setVisibility(View.VISIBLE);
            }

            // Registered in both cases; with no settings, filtering only clears the already empty
            // container.
            notificationInFilterText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // For a soft-keyboard action the event is null, and IME_ACTION_NEXT or Done
                    // filters. With a key event, IME_ACTION_DONE or an Enter key-down filters.
                    if (event != null)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)))
                        {
                            Utils.hideKeyboard(activity);
                            filter();
                            return true;
                        }
                    }
                    else
                    {
                        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            Utils.hideKeyboard(activity);
                            filter();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        catch (Throwable e)
        {
            MyLog.e(className, "init", e);
        }
    }

    private void show()
    {
        // Rows are rebuilt from scratch on each call, so the old rows' listeners go away with
        // their views.
        notificationsSettingsContainer.removeAllViews();

        String filter = notificationInFilterText.getText().toString();
        boolean hasFilter = true;
        // Matching is a case-insensitive substring test on app_name: for example, text "mes"
        // becomes "MES" and matches an app named "Messages".
        if (Miscellaneous.isEmpty(filter)) { hasFilter = false; }
        else { filter = filter.toUpperCase(); }

        // With no filter every setting is shown, in list order.
        for (int i = 0; i < settings.size(); i++)
        {
            if (hasFilter)
            {
                String appName = (String)settings.get(i).get("app_name");
                if (appName.toUpperCase().contains(filter))
                {
                    showRow(settings.get(i), notificationsSettingsContainer, inflater, receivedNotificationsTypeItems);
                }
            }
            else
            {
                showRow(settings.get(i), notificationsSettingsContainer, inflater, receivedNotificationsTypeItems);
            }
        }
    }

    private void showRow(HashMap<String, Object> setting, ViewGroup notificationsSettingsContainer, LayoutInflater inflater, String[] receivedNotificationsTypeItems)
    {
        final String appPackage = (String)setting.get("app_package");

        // With attachToRoot true, inflate returns the container itself, not the new row.
        ViewGroup notificationSettingContainer = (ViewGroup)inflater.inflate(MyResources.getLayout("notification_setting_row", activity), notificationsSettingsContainer, true);
        // The new row is therefore the container's last child: with three rows already present the
        // count becomes 4, and getChildAt(3) picks it.
        ViewGroup notificationContainer = (ViewGroup)notificationSettingContainer.getChildAt(notificationSettingContainer.getChildCount() - 1);
        CardView cardView = (CardView)notificationContainer.findViewById(MyResources.getId("notificationInContainer", notificationContainer.getContext()));
        // Below API 21 the card's top margin is cleared; the cast assumes the card sits in a
        // LinearLayout.
        if (Build.VERSION.SDK_INT < 21) { (((LinearLayout.LayoutParams)cardView.getLayoutParams())).topMargin = 0; }

        SwitchCompat appSwitch = (SwitchCompat)notificationContainer.findViewById(MyResources.getId("notificationSettingAppSwitch", notificationContainer.getContext()));
        appSwitch.setText((String)setting.get("app_name"));
        // app_status is unboxed directly, so every setting map must carry it.
        appSwitch.setChecked((Boolean) setting.get("app_status"));

        Spinner spinner = (Spinner)notificationContainer.findViewById(MyResources.getId("notificationSettingType", notificationContainer.getContext()));
        spinner.setAdapter(new ArrayAdapter(notificationContainer.getContext(), MyResources.getLayout("notification_spinner_item", notificationContainer.getContext()), receivedNotificationsTypeItems));
        Object viewType = setting.get("view_type");
        // The stored string is parsed as a spinner position; if parsing or selection throws, the
        // spinner stays on its first item.
        if (viewType != null) { try { spinner.setSelection(Integer.parseInt((String)viewType)); } catch (Throwable e) {} }
        // The listener is attached after the initial selection, though a Spinner usually still
        // reports that selection once laid out, which writes the same value back.
        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id)
            {
                String type = null;
                // Position 0 (default) is stored as null and any other as its index string:
                // picking the third label stores "2".
                if (position != 0) { type = position + ""; }
                NotificationReceiverManager.getInstance().updateAppSettings(appPackage, "view_type", type);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent)
            {
            }
        });

        Spinner viewInMessagesTypeSpinner = (Spinner)notificationContainer.findViewById(MyResources.getId("notificationSettingViewInMessagesType", notificationContainer.getContext()));
        viewInMessagesTypeSpinner.setAdapter(new ArrayAdapter(notificationContainer.getContext(), MyResources.getLayout("notification_spinner_item", notificationContainer.getContext()), receivedNotificationsInMessagesTypeItems));
        Object viewInMessagesType = setting.get("view_in_messages_type");
        if (viewInMessagesType != null) { try { viewInMessagesTypeSpinner.setSelection(Integer.parseInt((String)viewInMessagesType)); } catch (Throwable e) {} }
        viewInMessagesTypeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id)
            {
                // Unlike view_type, position 0 is stored here as "0" rather than null.
                NotificationReceiverManager.getInstance().updateAppSettings(appPackage , "view_in_messages_type" , position + "");
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent)
            {
            }
        });

        final FlexboxLayout notificationSettingDevices = (FlexboxLayout)notificationContainer.findViewById(MyResources.getId("notificationSettingDevices", notificationContainer.getContext()));
        final LinearLayout notificationSettingViewTypeContainer = (LinearLayout)notificationContainer.findViewById(MyResources.getId("notificationSettingViewTypeContainer", notificationContainer.getContext()));
        final LinearLayout notificationSettingViewInMessagesTypeContainer = (LinearLayout)notificationContainer.findViewById(MyResources.getId("notificationSettingViewInMessagesTypeContainer", notificationContainer.getContext()));

        // Attached after setChecked, so the initial state is not written back; toggling shows or
        // hides the three detail sections and stores the Boolean under app_status.
        appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    notificationSettingViewTypeContainer.setVisibility(View.VISIBLE);
                    notificationSettingViewInMessagesTypeContainer.setVisibility(View.VISIBLE);
                    notificationSettingDevices.setVisibility(View.VISIBLE);
                }
                else
                {
                    notificationSettingViewTypeContainer.setVisibility(View.GONE);
                    notificationSettingViewInMessagesTypeContainer.setVisibility(View.GONE);
                    notificationSettingDevices.setVisibility(View.GONE);
                }
                NotificationReceiverManager.getInstance().updateAppSettings(appPackage, "app_status", isChecked);
            }
        });
        // Only the checked case is applied here; when unchecked, the sections keep the visibility
        // given by the row layout.
        if (appSwitch.isChecked())
        {
            notificationSettingViewTypeContainer.setVisibility(View.VISIBLE);
            notificationSettingViewInMessagesTypeContainer.setVisibility(View.VISIBLE);
            notificationSettingDevices.setVisibility(View.VISIBLE);
        }

        // The authorized-device list is read under the shared sync1 lock, and this row's
        // checkboxes are built while still holding it.
        synchronized (Synchronize.getInstance().sync1())
        {
            ArrayList<Device> authDevices = DeviceManager.getInstance().getAuthorized();
            for(int i = 0; i < authDevices.size(); i++)
            {
                final Device device = authDevices.get(i);
                // Only devices flagged to receive notifications get a checkbox.
                if (device.isReceiveNotifications())
                {
                    inflater.inflate(MyResources.getLayout("notification_setting_device", activity), notificationSettingDevices, true);
                    // Same inflate-then-take-last-child pattern as the row itself.
                    CheckBox checkBox = (CheckBox)notificationSettingDevices.getChildAt(notificationSettingDevices.getChildCount() - 1);
                    checkBox.setText(Utils.getDeviceName(device));
                    // A device with no entry in this app's map counts as enabled, so newly
                    // authorized devices start checked.
                    if (setting.get(device.getId()) == null) { checkBox.setChecked(true); } else { checkBox.setChecked((Boolean)setting.get(device.getId())); }
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Stored under the device id, the same key read back when the row is
                            // next built.
                            NotificationReceiverManager.getInstance().updateAppSettings(appPackage, device.getId(), isChecked);
                        }
                    });
                }
            }
        }
    }

    /**
     * Re-reads the current filter text and rebuilds the rows; the settings list itself is not
     * reloaded.
     */
    public void filter()
    {
        show();
    }
}
