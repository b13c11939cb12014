/*
 * Shows and edits the per-device settings of one device inside DeviceActivity. onCreateView takes
 * the Device from the activity's model and registers this fragment with that model. onViewCreated
 * then fills the name, the switches, the two battery-threshold spinners and the internal IP from
 * the Device and wires up their listeners. Each switch click opens a yes/no dialog that either
 * stores the new state through DeviceManager or puts the switch back. The spinners write
 * thresholds straight to DeviceManager. The public methods are entry points that read the text
 * fields, offer to enable everything at once, or finish the phone/SMS permission flow, and the
 * shared autoSetting flag keeps click handlers quiet during that bulk update.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;

/**
 * The host must be a DeviceActivity. onCreateView, the send phone/SMS flow, askEnableAll and the
 * permission request at view creation all cast getActivity() to it, and that cast throws
 * ClassCastException under any other host.
 */
public final class DeviceActivityFragmentSettings extends Fragment {
    /**
     * Runtime class name, used as the log tag when setName or setInternalIP catch an error.
     */
    private final String className = this.getClass().getName();
    /**
     * Labels shared by both battery spinners. Entry i shows the threshold
     * batteryLevelAlertValues[i], and the blank first entry stands for 0. Both arrays must keep
     * the same length and order, because a spinner position is used directly as an index into the
     * values array.
     */
    private final String[] batteryLevelAlertItems = {"","5%","10%","15%","20%","25%","30%","35%","40%","45%","50%","55%","60%","65%","70%","75%","80%","85%","90%","95%"};
    /**
     * Thresholds in steps of 5 from 5 to 95, with 0 first. adjustBatteryLevelAlertMore depends on
     * this step of 5 and on 95 being the largest entry.
     */
    private final int[] batteryLevelAlertValues = {0,5,10,15,20,25,30,35,40,45,50,55,60,65,70,75,80,85,90,95};
    /**
     * Device shown by this fragment. It is taken from the activity model in onCreateView and read
     * by every handler and public method afterwards, so it is null before that call.
     */
    private Device device;
    /**
     * True only while the Yes handler of askEnableAll sets switches itself. Every switch click
     * listener returns at once while it is set, so no per-setting confirmation dialog opens in the
     * middle of the bulk update.
     */
    private boolean autoSetting = false;
    /**
     * Set when the user confirms sending phone/SMS. permissionsEnd reads it after a grant, offers
     * the send-notifications prompt once, then clears it.
     */
    private boolean showSendNotifications = false;
    /**
     * These switches are fields because askEnableAll and permissionsEnd change them after
     * onViewCreated. They stay null until onViewCreated assigns them, and permissionsEnd checks
     * for that null.
     */
    private SwitchCompat deviceAuthorizedSendNotifications;
    private SwitchCompat deviceAuthorizedReceiveNotifications;
    private SwitchCompat deviceAuthorizedAutoFileIn;
    private SwitchCompat deviceAuthorizedReceivePhoneAndSMS;
    private SwitchCompat deviceAuthorizedSendPhoneAndSMS;
    private SwitchCompat deviceAuthorizedReceiveClipboard;
    private SwitchCompat deviceAuthorizedSendClipboard;
    private SwitchCompat deviceAuthorizedSendStatus;
    private SwitchCompat deviceAuthorizedRemoteControl;

    private final String CLIP4Q_INFO = "Since version 10 (Q) of Android applications can not read and write the clipboard if are in background." +
            "<br>Therefore, automatic clipboard synchronization will not work." +
            "<br><br>This is a restriction at the operating system level." +
            "<br><br>However, you can use the private clipboard of TelroVex.";


    @Override
    public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The device is read before the try below, so a missing model or a different host activity
        // fails here instead of being swallowed.
        device = ((DeviceActivity) getActivity()).getDeviceActivityModel().getDevice();
        // Layout and view ids are resolved by resource name through MyResources at runtime.
        // Renaming a layout or id in XML therefore breaks these lookups with no compile error.
        View view = inflater.inflate(MyResources.getLayout("activity_device_fragment_settings",getActivity()), container, false);
        try {
            // Registers this fragment with the shared activity model so the model can reach it.
            // Any failure is swallowed so the inflated view is still returned.
            final DeviceActivityModel deviceActivityModel = ((DeviceActivity) getActivity()).getDeviceActivityModel();
            if (deviceActivityModel != null) {
                deviceActivityModel.setDeviceActivityFragmentSettings(this);
            }
        } catch (Throwable ignored) {}
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The original-name row appears only when the user has set an edited name that differs
        // from the device's own name. For name "Tablet A" and edited name "Kitchen", the row shows
        // "Tablet A". An empty edited name, or one equal to the name, leaves the row as inflated.
        if (!Miscellaneous.isEmpty(device.getEditedName())) {
            if (!device.getName().equals(device.getEditedName())) {
                getActivity().findViewById(MyResources.getId("originalNameContainer",getActivity())).setVisibility(View.VISIBLE);
                TextView originalName = getActivity().findViewById(MyResources.getId("originalName",getActivity()));
                originalName.setText(device.getName());
            }
        }
        final EditText deviceNameText = getActivity().findViewById(MyResources.getId("deviceNameText",getActivity()));
        // The name field starts from Utils.getDeviceName. setName later reads whatever the user
        // typed here and stores it.
        deviceNameText.setText(Utils.getDeviceName(device));

        // Every view is found through the activity by a name-resolved id, not through the view
        // argument of this method.
        deviceAuthorizedSendNotifications = getActivity().findViewById(MyResources.getId("deviceAuthorizedSendNotifications",getActivity()));
        deviceAuthorizedReceiveNotifications = getActivity().findViewById(MyResources.getId("deviceAuthorizedReceiveNotifications",getActivity()));
        deviceAuthorizedAutoFileIn = getActivity().findViewById(MyResources.getId("deviceAuthorizedAutoFileIn",getActivity()));
        deviceAuthorizedReceivePhoneAndSMS = getActivity().findViewById(MyResources.getId("deviceAuthorizedReceivePhoneAndSMS",getActivity()));
        deviceAuthorizedSendPhoneAndSMS = getActivity().findViewById(MyResources.getId("deviceAuthorizedSendPhoneAndSMS",getActivity()));
        deviceAuthorizedReceiveClipboard = getActivity().findViewById(MyResources.getId("deviceAuthorizedReceiveClipboard",getActivity()));
        deviceAuthorizedSendClipboard = getActivity().findViewById(MyResources.getId("deviceAuthorizedSendClipboard",getActivity()));
        deviceAuthorizedSendStatus = getActivity().findViewById(MyResources.getId("deviceAuthorizedSendStatus",getActivity()));
        deviceAuthorizedRemoteControl = getActivity().findViewById(MyResources.getId("deviceAuthorizedRemoteControl",getActivity()));
        // These two switches are locals because only their own listeners use them. The other
        // switches are fields so askEnableAll and permissionsEnd can reach them.
        final SwitchCompat deviceAuthorizedBatteryLevelAlert = getActivity().findViewById(MyResources.getId("deviceAuthorizedBatteryLevelAlert",getActivity()));
        final SwitchCompat deviceAuthorizedOpenLink = getActivity().findViewById(MyResources.getId("deviceAuthorizedOpenLink",getActivity()));

        // The send phone/SMS row is made visible only in the pro version; otherwise it keeps the
        // visibility set by the layout.
        if (VersionUtils.isProVersion(getActivity())) {
            getActivity().findViewById(MyResources.getId("deviceAuthorizedSendPhoneAndSMSContainer",getActivity())).setVisibility(View.VISIBLE);
        }

        // Switch buttons
        deviceAuthorizedSendNotifications.setChecked(device.isSendNotifications());
        // Each switch starts from the value stored on the Device, so every time the view is
        // created the screen mirrors the stored state.
        deviceAuthorizedReceiveNotifications.setChecked(device.isReceiveNotifications());
        deviceAuthorizedAutoFileIn.setChecked(device.isAutoFileIn());
        deviceAuthorizedReceivePhoneAndSMS.setChecked(device.isReceivePhoneAndSMS());
        deviceAuthorizedSendPhoneAndSMS.setChecked(device.isSendPhoneAndSMS());
        deviceAuthorizedReceiveClipboard.setChecked(device.isReceiveClipboard());
        deviceAuthorizedSendClipboard.setChecked(device.isSendClipboard());
        deviceAuthorizedSendStatus.setChecked(device.isSendStatus());
        deviceAuthorizedRemoteControl.setChecked(device.isRemoteControl());
        deviceAuthorizedBatteryLevelAlert.setChecked(device.isBatteryLevelAlert());
        deviceAuthorizedOpenLink.setChecked(device.isAutoOpenLink());
        // The threshold panel is shown or hidden to match the stored battery-alert flag before any
        // click can change it.
        setBatteryLevelAlertPanelVisibility(device.isBatteryLevelAlert());
        // When sending phone/SMS is already stored as on, the activity's permission request runs
        // again each time this view is created.
        if (device.isSendPhoneAndSMS()) {
            ((DeviceActivity) getActivity()).obtainPermissions();
        }

        // A switch toggles itself before its click listener runs. isChecked() inside each handler
        // is therefore the state the user is asking for, and the handler's dialog then confirms it
        // or puts the switch back.
        deviceAuthorizedSendNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setSendNotifications(device.getId(), deviceAuthorizedSendNotifications);
                }
            }
        });

        deviceAuthorizedReceiveNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setReceiveNotifications(device.getId(), deviceAuthorizedReceiveNotifications);
                }
            }
        });

        // Clicks on the auto file-in switch go through the same confirm-or-revert handler pattern.
        deviceAuthorizedAutoFileIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setAutoFileIn(device.getId(), deviceAuthorizedAutoFileIn);
                }
            }
        });

        deviceAuthorizedReceivePhoneAndSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setReceivePhoneAndSMS(device.getId(), deviceAuthorizedReceivePhoneAndSMS);
                }
            }
        });

        // On confirmation, the send phone/SMS handler also starts the activity's permission
        // request.
        deviceAuthorizedSendPhoneAndSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setSendPhoneAndSMS(device.getId(), deviceAuthorizedSendPhoneAndSMS);
                }
            }
        });

        deviceAuthorizedReceiveClipboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setReceiveClipboard(device.getId(), deviceAuthorizedReceiveClipboard);
                }
            }
        });

        // Sending the clipboard, sending status and remote control have handlers that refuse to
        // turn on outside the pro version.
        deviceAuthorizedSendClipboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setSendClipboard(device.getId(), deviceAuthorizedSendClipboard);
                }
            }
        });

        deviceAuthorizedSendStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setSendStatus(device.getId(), deviceAuthorizedSendStatus);
                }
            }
        });

        deviceAuthorizedRemoteControl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setRemoteControl(device.getId(), deviceAuthorizedRemoteControl);
                }
            }
        });

        deviceAuthorizedOpenLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setOpenLink(device.getId(), deviceAuthorizedOpenLink);
                }
            }
        });

        // Unlike the other switches, the battery alert takes effect at once with no dialog; it
        // also shows or hides the threshold panel.
        deviceAuthorizedBatteryLevelAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!autoSetting) {
                    setBatteryLevelAlert(device.getId(), deviceAuthorizedBatteryLevelAlert);
                }
            }
        });

        // Battery alert spinners
        final ArrayAdapter<String> adapterLess = new ArrayAdapter<>(getActivity(),
                MyResources.getLayout("setting_spinner_number_item",getActivity()), batteryLevelAlertItems);
        // Both spinners use the same label array, so a given position always maps to the same
        // threshold in batteryLevelAlertValues.
        final Spinner spinnerLess = getActivity().findViewById(MyResources.getId("deviceAuthorizedBatteryLevelAlertLess",getActivity()));
        spinnerLess.setAdapter(adapterLess);
        // Preselects the stored lower threshold. A stored 0 selects the blank entry.
        setSelectedBatteryLevelAlert(spinnerLess, device.getBatteryLevelAlertLess());
        // The chosen position indexes the values array, so position 3 stores 15. Afterwards the
        // upper threshold is checked so it stays above the lower one. A Spinner can also report
        // its initial selection through this listener, which stores the value at that selection
        // again.
        spinnerLess.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int batteryLevelAlert = batteryLevelAlertValues[position];
                DeviceManager.getInstance().setBatteryLevelAlertLess(device.getId(), batteryLevelAlert);
                adjustBatteryLevelAlertMore();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        final ArrayAdapter<String> adapterMore = new ArrayAdapter<>(getActivity(),
                MyResources.getLayout("setting_spinner_number_item",getActivity()), batteryLevelAlertItems);
        final Spinner spinnerMore = getActivity().findViewById(MyResources.getId("deviceAuthorizedBatteryLevelAlertMore",getActivity()));
        spinnerMore.setAdapter(adapterMore);
        // Preselects the stored upper threshold the same way as the lower one.
        setSelectedBatteryLevelAlert(spinnerMore, device.getBatteryLevelAlertMore());
        spinnerMore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same mapping for the upper threshold. The check afterwards pushes it above the
                // lower threshold when the device's upper value is not already higher.
                int batteryLevelAlert = batteryLevelAlertValues[position];
                DeviceManager.getInstance().setBatteryLevelAlertMore(device.getId(), batteryLevelAlert);
                adjustBatteryLevelAlertMore();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        final EditText internalIP = getActivity().findViewById(MyResources.getId("internalIP",getActivity()));
        // The IP field is filled only when the device has a non-empty internal IP; otherwise it
        // keeps its inflated content.
        if (!Miscellaneous.isEmpty(device.getInternalIP())) {
            internalIP.setText(device.getInternalIP());
        }
    }

    /**
     * Selects the spinner entry whose value equals the given threshold, by a linear search; for
     * example, 25 selects index 5. Any value of 0 or below selects the blank entry. A positive
     * value that is not in the list, such as 7, leaves the current selection unchanged. It is used
     * for both spinners despite the parameter name.
     */
    private void setSelectedBatteryLevelAlert(Spinner spinner, int batteryLevelAlertLess) {
        if (batteryLevelAlertLess > 0) {
            for (int i = 0; i < batteryLevelAlertValues.length; i++) {
                if (batteryLevelAlertValues[i] == batteryLevelAlertLess) {
                    spinner.setSelection(i);
                    break;
                }
            }
        } else {
            spinner.setSelection(0);
        }
    }

    /**
     * Keeps the upper threshold above the lower one. It changes only an upper value that is set
     * (above 0) and not already higher. That value grows in steps of 5 until it passes the lower
     * value, and drops to 0 (the blank entry) once it would go past 95. With lower 30 and upper 20
     * it goes 25, 30, 35 and stops at 35. With lower 95 and upper 50 it reaches 100 and becomes 0.
     */
    private void adjustBatteryLevelAlertMore() {
        int batteryLevelAlertMore = device.getBatteryLevelAlertMore();
        if (batteryLevelAlertMore <= device.getBatteryLevelAlertLess() && batteryLevelAlertMore > 0) {
            while(batteryLevelAlertMore <= device.getBatteryLevelAlertLess()) {
                batteryLevelAlertMore += 5;
                if (batteryLevelAlertMore > 95) {
                    batteryLevelAlertMore = 0;
                    break;
                }
            }
            // The result is written to the Device, to DeviceManager and to the spinner. Selecting
            // the spinner entry can fire its listener, which calls this method again; that second
            // call finds the upper value already higher or 0 and changes nothing.
            device.setBatteryLevelAlertMore(batteryLevelAlertMore);
            DeviceManager.getInstance().setBatteryLevelAlertMore(device.getId(), batteryLevelAlertMore);
            final Spinner spinnerMore = getActivity().findViewById(MyResources.getId("deviceAuthorizedBatteryLevelAlertMore",getActivity()));
            setSelectedBatteryLevelAlert(spinnerMore, batteryLevelAlertMore);
        }
    }

    /**
     * Stores the text of the name field as the device's authorized name, exactly as typed, with no
     * check for an empty value. Any throwable, such as a missing view once the fragment is
     * detached, is logged rather than thrown.
     */
    public void setName() {
        try {
            final EditText deviceNameText = getActivity().findViewById(MyResources.getId("deviceNameText", getActivity()));
            String name = deviceNameText.getText().toString();
            DeviceManager.getInstance().setAuthorizedName(device.getId(), name);
        } catch (Throwable t) {
            MyLog.e(className,"setDisplayName", t);
        }
    }

    /**
     * Stores the internal IP field as typed, with no format check. Failures are logged the same
     * way as in setName.
     */
    public void setInternalIP() {
        try {
            final EditText internalIP = getActivity().findViewById(MyResources.getId("internalIP",getActivity()));
            final String internalIPTemp = internalIP.getText().toString();
            DeviceManager.getInstance().setInternalIP(device.getId(), internalIPTemp);
        } catch (Throwable t) {
            MyLog.e(className,"setInternalIP", t);
        }
    }

    /**
     * Returns the current text of the IP field. Unlike the two setters it has no try, so a missing
     * activity or view throws to the caller.
     */
    public String getInternalIP() {
        final EditText internalIP = getActivity().findViewById(MyResources.getId("internalIP",getActivity()));
        return internalIP.getText().toString();
    }

    /**
     * Confirms a change of the send-notifications switch, reading its new state. Turning it on
     * first calls Utils.showNotificationActivationWarn; when that returns true, the setting is
     * stored as off and the switch unchecked with no dialog. Otherwise Yes stores the switch state
     * and shows a toast naming the device, and No unchecks the switch. Turning it off works the
     * other way round: Yes stores false, and No checks the switch again.
     */
    private void setSendNotifications(final String deviceId, final SwitchCompat sendNotificationsSwitch) {
        if (sendNotificationsSwitch.isChecked()) {
            if (!Utils.showNotificationActivationWarn(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                        .setTitle(MyResources.getString("device_send_my_notifications_title", getActivity()))
                        .setMessage(MyResources.getString("device_send_my_notifications_enable_question", getActivity()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The toast text is a resource string whose $1 is replaced by the
                                // device name.
                                MyInfo.showToast4Looper(ReplaceText.replace(MyResources.getString("device_notifications_enable_other_receive_info", getActivity()), "$1", Utils.getDeviceName(device)), getActivity());
                                // Stores the switch state at the moment Yes is pressed, not a
                                // fixed true.
                                DeviceManager.getInstance().setSendNotifications(deviceId, sendNotificationsSwitch.isChecked());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (sendNotificationsSwitch.isChecked()) {
                                    sendNotificationsSwitch.setChecked(false);
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                // Any key event that reaches the dialog, Back included, reverts the switch.
                // Returning false leaves the key to the dialog, so Back also closes it.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (sendNotificationsSwitch.isChecked()) {
                            sendNotificationsSwitch.setChecked(false);
                        }
                        return false;
                    }
                });
                // show() returns at once; the switch keeps its new position until the user answers
                // or a key reverts it.
                builder.show();
            } else {
                // On the warning path the stored value is written as off as well, so the stored
                // state and the switch agree.
                DeviceManager.getInstance().setSendNotifications(deviceId, false);
                sendNotificationsSwitch.setChecked(false);
            }
        } else {
            // Turning the setting off also needs confirmation, and the stored value changes only
            // on Yes.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_send_my_notifications_title", getActivity()))
                    .setMessage(MyResources.getString("device_send_my_notifications_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setSendNotifications(device.getId(), false);
                            sendNotificationsSwitch.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The click has already unchecked the switch, so No checks it again.
                            sendNotificationsSwitch.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // While the turn-off dialog is open, a key event checks the switch again,
                    // which treats it as cancelling the change.
                    sendNotificationsSwitch.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Same confirm-or-revert flow for receiving notifications, but with no warning check. On Yes,
     * enabling stores the switch state and shows a toast that names the device.
     */
    private void setReceiveNotifications(final String deviceId, final SwitchCompat receiveNotificationsSwitch) {
        if (receiveNotificationsSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_receive_notifications_title", getActivity()))
                    .setMessage(MyResources.getString("device_receive_notifications_enable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MyInfo.showToast4Looper(ReplaceText.replace(MyResources.getString("device_notifications_enable_other_send_info", getActivity()), "$1", Utils.getDeviceName(device)), getActivity());
                            DeviceManager.getInstance().setReceiveNotifications(deviceId, receiveNotificationsSwitch.isChecked());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (receiveNotificationsSwitch.isChecked()) {
                                receiveNotificationsSwitch.setChecked(false);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (receiveNotificationsSwitch.isChecked()) {
                            receiveNotificationsSwitch.setChecked(false);
                        }
                        return false;
                    }
                });
                builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_receive_notifications_title", getActivity()))
                    .setMessage(MyResources.getString("device_receive_notifications_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes on the turn-off path stores false and keeps the switch
                            // unchecked.
                            DeviceManager.getInstance().setReceiveNotifications(deviceId, false);
                            receiveNotificationsSwitch.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            receiveNotificationsSwitch.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    receiveNotificationsSwitch.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Confirm-or-revert flow for the auto file-in setting. On Yes, enabling stores the switch
     * state and disabling stores false; No or any key puts the switch back where it was.
     */
    private void setAutoFileIn(final String deviceId, final SwitchCompat autoFileInSwitch) {
        if (autoFileInSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_auto_file_in_title", getActivity()))
                    .setMessage(MyResources.getString("device_auto_file_in_enable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setAutoFileIn(deviceId, autoFileInSwitch.isChecked());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (autoFileInSwitch.isChecked()) {
                                autoFileInSwitch.setChecked(false);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (autoFileInSwitch.isChecked()) {
                        autoFileInSwitch.setChecked(false);
                    }
                    return false;
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_auto_file_in_title", getActivity()))
                    .setMessage(MyResources.getString("device_auto_file_in_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setAutoFileIn(deviceId, false);
                            autoFileInSwitch.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            autoFileInSwitch.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    autoFileInSwitch.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Confirm-or-revert flow for receiving phone calls and SMS from this device.
     */
    private void setReceivePhoneAndSMS(final String deviceId, final SwitchCompat phoneAndSMSSwitch) {
        if (phoneAndSMSSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_phone_sms_title", getActivity()))
                    .setMessage(MyResources.getString("device_phone_receive_sms_enable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // When device.isEnabledToReceivePhoneAndSMS() is false, the toast uses
                            // the other-send text with the device name. When it is true, the toast
                            // shows the reopen-page text instead.
                            if (!device.isEnabledToReceivePhoneAndSMS()) {
                                MyInfo.showToast4Looper(ReplaceText.replace(MyResources.getString("device_phone_enable_other_send_info", getActivity()), "$1", Utils.getDeviceName(device)), getActivity());
                            } else {
                                MyInfo.showToast4Looper(MyResources.getString("device_phone_reopen_page", getActivity()), getActivity());
                            }
                            DeviceManager.getInstance().setReceivePhoneAndSMS(deviceId, phoneAndSMSSwitch.isChecked());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (phoneAndSMSSwitch.isChecked()) {
                                phoneAndSMSSwitch.setChecked(false);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (phoneAndSMSSwitch.isChecked()) {
                        phoneAndSMSSwitch.setChecked(false);
                    }
                    return false;
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_phone_sms_title", getActivity()))
                    .setMessage(MyResources.getString("device_phone_receive_sms_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Disabling also shows the reopen-page toast before storing false.
                            MyInfo.showToast4Looper(MyResources.getString("device_phone_reopen_page", getActivity()),getActivity());
                            DeviceManager.getInstance().setReceivePhoneAndSMS(deviceId, false);
                            phoneAndSMSSwitch.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            phoneAndSMSSwitch.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    phoneAndSMSSwitch.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Confirm-or-revert flow for sending phone calls and SMS to this device. Besides storing the
     * state, Yes starts the activity's permission request.
     */
    private void setSendPhoneAndSMS(final String deviceId, final SwitchCompat phoneAndSMSSwitch) {
        if (phoneAndSMSSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_phone_sms_title", getActivity()))
                    .setMessage(MyResources.getString("device_phone_send_sms_enable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The toast uses the other-receive text with the device name
                            // substituted for $1.
                            MyInfo.showToast4Looper(ReplaceText.replace(MyResources.getString("device_phone_enable_other_receive_info", getActivity()), "$1", Utils.getDeviceName(device)), getActivity());
                            DeviceManager.getInstance().setSendPhoneAndSMS(deviceId, phoneAndSMSSwitch.isChecked());
                            // permissionsEnd later offers the send-notifications prompt, but only
                            // after a grant and only on API 23 and above.
                            showSendNotifications = true;
                            ((DeviceActivity) getActivity()).obtainPermissions();
                            // Below API 23 there is no runtime permission prompt, so the
                            // send-notifications switch is checked here directly. setChecked must
                            // come first: setSendNotifications branches on isChecked() and would
                            // otherwise open its turn-off dialog.
                            if (Build.VERSION.SDK_INT < 23 && !deviceAuthorizedSendNotifications.isChecked()) {
                                deviceAuthorizedSendNotifications.setChecked(true);
                                setSendNotifications(device.getId(), deviceAuthorizedSendNotifications);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (phoneAndSMSSwitch.isChecked()) {
                                phoneAndSMSSwitch.setChecked(false);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (phoneAndSMSSwitch.isChecked()) {
                        phoneAndSMSSwitch.setChecked(false);
                    }
                    return false;
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_phone_sms_title", getActivity()))
                    .setMessage(MyResources.getString("device_phone_send_sms_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setSendPhoneAndSMS(deviceId, false);
                            phoneAndSMSSwitch.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            phoneAndSMSSwitch.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    phoneAndSMSSwitch.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Confirm-or-revert flow for receiving the clipboard. The state is captured before the dialog
     * opens and passed to showClipboardQWarning after Yes, so the warning can only follow an
     * enable.
     */
    private void setReceiveClipboard(final String deviceId, final SwitchCompat deviceAuthorizedReceiveClipboard) {
        boolean status = deviceAuthorizedReceiveClipboard.isChecked();
        if (status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_receive_clipboard_title", getActivity()))
                    .setMessage(MyResources.getString("device_receive_clipboard_enable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the switch state at the moment Yes is pressed, then may add a
                            // follow-up dialog about the internal clipboard.
                            DeviceManager.getInstance().setReceiveClipboard(deviceId, deviceAuthorizedReceiveClipboard.isChecked());
                            showClipboardQWarning(status);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceAuthorizedReceiveClipboard.isChecked()) {
                                deviceAuthorizedReceiveClipboard.setChecked(false);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (deviceAuthorizedReceiveClipboard.isChecked()) {
                        deviceAuthorizedReceiveClipboard.setChecked(false);
                    }
                    return false;
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_receive_clipboard_title", getActivity()))
                    .setMessage(MyResources.getString("device_receive_clipboard_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setReceiveClipboard(deviceId, false);
                            deviceAuthorizedReceiveClipboard.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deviceAuthorizedReceiveClipboard.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    deviceAuthorizedReceiveClipboard.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Enabling clipboard sending is pro-only. Other versions uncheck the switch and show the
     * premium dialog without storing anything. Disabling needs no pro check.
     */
    private void setSendClipboard(final String deviceId, final SwitchCompat deviceAuthorizedSendClipboard) {
        boolean status = deviceAuthorizedSendClipboard.isChecked();
        if (status) {
            if (VersionUtils.isProVersion(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                        .setTitle(MyResources.getString("device_send_my_clipboard_title", getActivity()))
                        .setMessage(MyResources.getString("device_send_my_clipboard_enable_question", getActivity()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DeviceManager.getInstance().setSendClipboard(deviceId, deviceAuthorizedSendClipboard.isChecked());
                                showClipboardQWarning(status);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (deviceAuthorizedSendClipboard.isChecked()) {
                                    deviceAuthorizedSendClipboard.setChecked(false);
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (deviceAuthorizedSendClipboard.isChecked()) {
                            deviceAuthorizedSendClipboard.setChecked(false);
                        }
                        return false;
                    }
                });
                builder.show();
            } else {
                // Nothing is written to DeviceManager on this path, so the stored value stays as
                // it was.
                deviceAuthorizedSendClipboard.setChecked(false);
                Utils.showSupportDialog4Premium(getActivity());
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_send_my_clipboard_title", getActivity()))
                    .setMessage(MyResources.getString("device_send_my_clipboard_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setSendClipboard(deviceId, false);
                            deviceAuthorizedSendClipboard.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deviceAuthorizedSendClipboard.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    deviceAuthorizedSendClipboard.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Warns only when a clipboard setting is being enabled on API 29 or later and the app-wide
     * internal clipboard setting is off. The message joins two resource strings, quoting the
     * second, and opens a FAQ dialog with an empty title.
     */
    private void showClipboardQWarning(boolean status) {
        if (status && Build.VERSION.SDK_INT > 28) {
            if (!SettingManager.getInstance().get().isClipboardEnableInternal()) {
                String message = MyResources.getString("settings_enable_warn", getActivity()) + "\n\n\"" +
                        MyResources.getString("settings_clipboard_enable_internal", getActivity()) + "\"";
                Utils.openFAQDialog("", message, "http://support.example/faq.html?21", getActivity());
            }
        }
    }

    /**
     * Pro-only confirm-or-revert flow for sending status, with the same gating as
     * setSendClipboard.
     */
    private void setSendStatus(final String deviceId, final SwitchCompat deviceAuthorizedSendStatus) {
        if (deviceAuthorizedSendStatus.isChecked()) {
            if (VersionUtils.isProVersion(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                        .setTitle(MyResources.getString("device_send_info_title", getActivity()))
                        .setMessage(MyResources.getString("device_send_info_enable_question", getActivity()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DeviceManager.getInstance().setSendStatus(deviceId, deviceAuthorizedSendStatus.isChecked());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (deviceAuthorizedSendStatus.isChecked()) {
                                    deviceAuthorizedSendStatus.setChecked(false);
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (deviceAuthorizedSendStatus.isChecked()) {
                            deviceAuthorizedSendStatus.setChecked(false);
                        }
                        return false;
                    }
                });
                builder.show();
            } else {
                deviceAuthorizedSendStatus.setChecked(false);
                Utils.showSupportDialog4Premium(getActivity());
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_send_info_title", getActivity()))
                    .setMessage(MyResources.getString("device_send_info_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setSendStatus(deviceId, false);
                            deviceAuthorizedSendStatus.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deviceAuthorizedSendStatus.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    deviceAuthorizedSendStatus.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Pro-only confirm-or-revert flow for remote control. Outside the pro version the switch is
     * unchecked and the premium dialog is shown.
     */
    private void setRemoteControl(final String deviceId, final SwitchCompat deviceAuthorizedRemoteControl) {
        if (deviceAuthorizedRemoteControl.isChecked()) {
            if (VersionUtils.isProVersion(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                        .setTitle(MyResources.getString("device_receive_rc_title", getActivity()))
                        .setMessage(MyResources.getString("device_receive_rc_enable_question", getActivity()))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                DeviceManager.getInstance().setRemoteControl(deviceId, deviceAuthorizedRemoteControl.isChecked());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (deviceAuthorizedRemoteControl.isChecked()) {
                                    deviceAuthorizedRemoteControl.setChecked(false);
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (deviceAuthorizedRemoteControl.isChecked()) {
                            deviceAuthorizedRemoteControl.setChecked(false);
                        }
                        return false;
                    }
                });
                builder.show();
            } else {
                deviceAuthorizedRemoteControl.setChecked(false);
                Utils.showSupportDialog4Premium(getActivity());
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_receive_rc_title", getActivity()))
                    .setMessage(MyResources.getString("device_receive_rc_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setRemoteControl(deviceId, false);
                            deviceAuthorizedRemoteControl.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deviceAuthorizedRemoteControl.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    deviceAuthorizedRemoteControl.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Confirm-or-revert flow for opening links automatically, with no pro check.
     */
    private void setOpenLink(final String deviceId, final SwitchCompat deviceAuthorizedOpenLink) {
        if (deviceAuthorizedOpenLink.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_auto_open_link_title", getActivity()))
                    .setMessage(MyResources.getString("device_auto_open_link_enable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setAutoOpenLink(deviceId, deviceAuthorizedOpenLink.isChecked());
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (deviceAuthorizedOpenLink.isChecked()) {
                                deviceAuthorizedOpenLink.setChecked(false);
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (deviceAuthorizedOpenLink.isChecked()) {
                        deviceAuthorizedOpenLink.setChecked(false);
                    }
                    return false;
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(getActivity()))
                    .setTitle(MyResources.getString("device_auto_open_link_title", getActivity()))
                    .setMessage(MyResources.getString("device_auto_open_link_disable_question", getActivity()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DeviceManager.getInstance().setAutoOpenLink(deviceId, false);
                            deviceAuthorizedOpenLink.setChecked(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deviceAuthorizedOpenLink.setChecked(true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    deviceAuthorizedOpenLink.setChecked(true);
                    return false;
                }
            });
            builder.show();
        }
    }

    /**
     * Applies the battery alert switch at once with no dialog. The threshold panel is shown or
     * hidden to match, then the flag is stored.
     */
    private void setBatteryLevelAlert(final String deviceId, final SwitchCompat alertSwitch) {
        final boolean alertEnabled = alertSwitch.isChecked();
        setBatteryLevelAlertPanelVisibility(alertEnabled);
        DeviceManager.getInstance().setBatteryLevelAlert(deviceId, alertEnabled);
    }

    /**
     * VISIBLE for true and GONE for false. Unlike INVISIBLE, GONE takes no layout space, so the
     * rows below the panel move up.
     */
    private void setBatteryLevelAlertPanelVisibility(boolean visible) {
        final ViewGroup yourLayout = getActivity().findViewById(MyResources.getId("deviceAuthorizedBatteryLevelAlertPanel", getActivity()));
        if (visible) {
            yourLayout.setVisibility(View.VISIBLE);
        } else {
            yourLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Offers to enable every setting in one step. A background thread waits about 700 ms, then
     * posts the dialog to the UI thread of the given activity; a null activity means nothing is
     * shown. Yes checks and stores each setting directly, skipping the per-setting dialogs, and No
     * changes nothing.
     */
    public void askEnableAll(final Activity activity) {
        (new Thread(new Runnable() {
            public void run() {
                try {
                    // An interrupted sleep is ignored and the dialog is still posted.
                    Thread.sleep(700);
                } catch (Throwable ignored) {}
                if (activity != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The $1 and $2 in the resource text are replaced by the
                                // platform's own Yes and No labels, so the message names the same
                                // buttons the dialog shows.
                                String message = MyResources.getString("device_settings_grant_all", activity);
                                message = ReplaceText.replace(message, "$1", activity.getResources().getString(android.R.string.yes));
                                message = ReplaceText.replace(message, "$2", activity.getResources().getString(android.R.string.no));
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ViewUtils.getAlertTheme(activity))
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // autoSetting brackets the whole update and is reset
                                                // at the end of this handler, which runs on the UI
                                                // thread.
                                                autoSetting = true;
                                                deviceAuthorizedReceiveNotifications.setChecked(true);
                                                DeviceManager.getInstance().setReceiveNotifications(device.getId(), true);
                                                deviceAuthorizedAutoFileIn.setChecked(true);
                                                DeviceManager.getInstance().setAutoFileIn(device.getId(), true);
                                                deviceAuthorizedReceivePhoneAndSMS.setChecked(true);
                                                DeviceManager.getInstance().setReceivePhoneAndSMS(device.getId(), true);
                                                // Clipboard receiving is enabled only up to API 28.
                                                // From API 29 it is left as it is, which is the same
                                                // range in which showClipboardQWarning would warn.
                                                if (Build.VERSION.SDK_INT <= 28) {
                                                    deviceAuthorizedReceiveClipboard.setChecked(true);
                                                    DeviceManager.getInstance().setReceiveClipboard(device.getId(), true);
                                                }
                                                // Sending phone/SMS, clipboard, status and remote
                                                // control are enabled only in the pro version, as in
                                                // their own handlers. After they are enabled, the
                                                // activity's permission request runs.
                                                if (VersionUtils.isProVersion(activity)) {
                                                    deviceAuthorizedSendPhoneAndSMS.setChecked(true);
                                                    DeviceManager.getInstance().setSendPhoneAndSMS(device.getId(), true);
                                                    if (Build.VERSION.SDK_INT <= 28) {
                                                        deviceAuthorizedSendClipboard.setChecked(true);
                                                        DeviceManager.getInstance().setSendClipboard(device.getId(), true);
                                                    }
                                                    deviceAuthorizedSendStatus.setChecked(true);
                                                    DeviceManager.getInstance().setSendStatus(device.getId(), true);
                                                    deviceAuthorizedRemoteControl.setChecked(true);
                                                    DeviceManager.getInstance().setRemoteControl(device.getId(), true);
                                                    ((DeviceActivity) getActivity()).obtainPermissions();
                                                }
                                                // Sending notifications is enabled only when
                                                // Utils.showNotificationActivationWarn returns
                                                // false, the same check setSendNotifications uses.
                                                // When it returns true, the switch is left
                                                // unchanged.
                                                if (!Utils.showNotificationActivationWarn(activity)) {
                                                    deviceAuthorizedSendNotifications.setChecked(true);
                                                    DeviceManager.getInstance().setSendNotifications(device.getId(), true);
                                                }
                                                autoSetting = false;
                                            } // onClick
                                        }) // setPositiveButton
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {}
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert);
                                builder.show();
                            } catch (Throwable ignored) {}
                        }
                    };
                    // Views and dialogs must be touched on the main thread, so the worker thread
                    // hands the dialog to runOnUiThread.
                    activity.runOnUiThread(runnable);
                }
            }
        })).start();
    }

    /**
     * Handles the result of the phone/SMS permission request. A null switch means the view was
     * never created, and the result is ignored. A denial stores send phone/SMS as off and unchecks
     * its switch. A grant on API 23 and above offers the send-notifications prompt once, if it was
     * flagged and is not already on.
     */
    public void permissionsEnd(boolean granted) {
        if (deviceAuthorizedSendPhoneAndSMS != null) {
            if (!granted) {
                DeviceManager.getInstance().setSendPhoneAndSMS(device.getId(), false);
                deviceAuthorizedSendPhoneAndSMS.setChecked(false);
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (showSendNotifications && !deviceAuthorizedSendNotifications.isChecked()) {
                        // The flag is cleared before the call so a later grant does not offer the
                        // prompt again. The switch is checked first because setSendNotifications
                        // reads isChecked() to choose its turn-on dialog.
                        showSendNotifications = false;
                        deviceAuthorizedSendNotifications.setChecked(true);
                        setSendNotifications(device.getId(), deviceAuthorizedSendNotifications);
                    }
                }
            }
        }
    }
}
