/*
 * Shows a remote device's status and sends it control commands. onCreateView takes the Device from
 * the activity's model and registers this fragment there; onViewCreated then looks up each control
 * through the activity's view hierarchy, wires power actions to long clicks and media and volume
 * buttons to the inherited click handling, and decides which panels to show. Each command goes
 * through sendRemoteControl, which builds a RemoteControlXML payload and sends it to the device's
 * IP only in the pro version or for an Android device. The info panel shows battery, up to six
 * disks and temperature, each only when the device reports a positive value.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenletix.file.FileUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.xml.RemoteControlXML;

public final class DeviceActivityFragmentInfo extends MyFragment {

    /**
     * Set in onCreateView and read by every later method; onViewCreated relies on it being
     * non-null.
     */
    private Device device;
    private final String className = getClass().getName();

    private View actionVolumeDown;
    private View actionVolumeUp;
    private View actionVolumeOff;
    private View actionPlay;
    private View actionSkipPrevious;
    private View actionSkipNext;

    private View actionShutdown;
    private View actionSleep;
    private View actionHibernate;
    private View actionRestart;
    private View actionLock;

    /**
     * Made visible only by setBattery and setTemperature when their values are positive.
     */
    private ViewGroup batteryContainer;
    private ViewGroup temperatureContainer;

    /**
     * Loaded once in onViewCreated and shared by every disk slot filled in setDisk.
     */
    private Drawable storageIcon;
    private Drawable sdcardIcon;
    private Drawable hardDiskIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The activity's model must already hold the device when the view is created; the cast
        // ties this fragment to DeviceActivity.
        device = ((DeviceActivity) getActivity()).getDeviceActivityModel().getDevice();

        View rootView = inflater.inflate(MyResources.getLayout("activity_device_fragment_info", getActivity()), container, false);

        // A failure to register is ignored so the inflated view is still returned.
        try {
            DeviceActivityModel deviceActivityModel = ((DeviceActivity) getActivity()).getDeviceActivityModel();
            if (deviceActivityModel != null) {
                deviceActivityModel.setDeviceActivityFragmentInfo(this);
            }
        } catch (Throwable throwable) {
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Views are found through the activity rather than the fragment's root view, so these ids
        // must be unique across the whole activity layout.
        actionShutdown = getActivity().findViewById(MyResources.getId("actionShutdown", getActivity()));
        // Power-type commands fire only on a long click, so a short tap on these buttons sends
        // nothing.
        actionShutdown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendRemoteControl(Constants.RemoteControlTypes.Shutdown.get(), v);
                return true;
            }
        });
        actionSleep = getActivity().findViewById(MyResources.getId("actionSleep", getActivity()));
        actionSleep.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendRemoteControl(Constants.RemoteControlTypes.Sleep.get(), v);
                return true;
            }
        });
        actionHibernate = getActivity().findViewById(MyResources.getId("actionHibernate", getActivity()));
        actionHibernate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendRemoteControl(Constants.RemoteControlTypes.Hibernate.get(), v);
                return true;
            }
        });
        actionRestart = getActivity().findViewById(MyResources.getId("actionRestart", getActivity()));
        actionRestart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendRemoteControl(Constants.RemoteControlTypes.Restart.get(), v);
                return true;
            }
        });
        actionLock = getActivity().findViewById(MyResources.getId("actionLock", getActivity()));
        actionLock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sendRemoteControl(Constants.RemoteControlTypes.Lock.get(), v);
                return true;
            }
        });
        // Unlike the power actions, these use the inherited short-click wiring; buttonClick below
        // maps these same names to commands.
        actionVolumeDown = getActivity().findViewById(MyResources.getId("actionVolumeDown", getActivity()));
        setOnButtonClick(actionVolumeDown);
        actionVolumeOff = getActivity().findViewById(MyResources.getId("actionVolumeOff", getActivity()));
        setOnButtonClick(actionVolumeOff);
        actionVolumeUp = getActivity().findViewById(MyResources.getId("actionVolumeUp", getActivity()));
        setOnButtonClick(actionVolumeUp);
        actionPlay = getActivity().findViewById(MyResources.getId("actionPlay", getActivity()));
        setOnButtonClick(actionPlay);
        actionSkipPrevious = getActivity().findViewById(MyResources.getId("actionSkipPrevious", getActivity()));
        setOnButtonClick(actionSkipPrevious);
        actionSkipNext = getActivity().findViewById(MyResources.getId("actionSkipNext", getActivity()));
        setOnButtonClick(actionSkipNext);

        batteryContainer = getActivity().findViewById(MyResources.getId("batteryContainer", getActivity()));
        temperatureContainer = getActivity().findViewById(MyResources.getId("temperatureContainer", getActivity()));

        storageIcon = getActivity().getResources().getDrawable(MyResources.getDrawable("storage", getActivity()));
        sdcardIcon = getActivity().getResources().getDrawable(MyResources.getDrawable("sd_storage", getActivity()));
        hardDiskIcon = getActivity().getResources().getDrawable(MyResources.getDrawable("harddisk", getActivity()));

        // A device with remote input gets one button that opens RemoteControlActivity with its id,
        // one without gets the inline action buttons, and a device not enabled for remote control
        // gets neither.
        if (device.isEnabledToReceiveRemoteControl()) {
            if (Utils.hasRemoteInput(device)) {
                View remoteControl = getActivity().findViewById(MyResources.getId("remoteControl", getActivity()));
                remoteControl.setVisibility(View.VISIBLE);
                remoteControl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), RemoteControlActivity.class);
                        intent.putExtra("deviceId", device.getId());
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                setActions();
            }
        }

        // The panel is hidden only when nothing is reported: battery below 1, no disk names and
        // temperature below 1; otherwise each setter still checks its own value.
        if (device.getBatteryLevel() < 1 && (device.getDisksName() == null || device.getDisksName().isEmpty()) && device.getTemperature() < 1) {
            getActivity().findViewById(MyResources.getId("infoPanel", getActivity())).setVisibility(View.GONE);
        } else {
            setBattery();
            setDisks();
            setTemperature();
        }
    }

    /**
     * Volume buttons are always shown here; lock is hidden first, so for a device that is neither
     * Windows nor Linux it stays hidden and the other actions keep their layout visibility.
     */
    private void setActions() {

        getActivity().findViewById(MyResources.getId("actionsPanel", getActivity())).setVisibility(View.VISIBLE);
        getActivity().findViewById(MyResources.getId("actionsSeparator", getActivity())).setVisibility(View.VISIBLE);

        actionVolumeDown.setVisibility(View.VISIBLE);
        actionVolumeOff.setVisibility(View.VISIBLE);
        actionVolumeUp.setVisibility(View.VISIBLE);

        actionLock.setVisibility(View.GONE);

        if (VersionUtils.isWindows(device.getId())) {
            actionShutdown.setVisibility(View.VISIBLE);
            actionSleep.setVisibility(View.VISIBLE);
            actionHibernate.setVisibility(View.VISIBLE);
            actionRestart.setVisibility(View.VISIBLE);
            actionLock.setVisibility(View.VISIBLE);
            actionPlay.setVisibility(View.VISIBLE);
            actionSkipPrevious.setVisibility(View.VISIBLE);
            actionSkipNext.setVisibility(View.VISIBLE);
        } else if (VersionUtils.isLinux(device.getId())) {
            actionShutdown.setVisibility(View.VISIBLE);
            actionSleep.setVisibility(View.GONE);
            actionHibernate.setVisibility(View.GONE);
            actionRestart.setVisibility(View.VISIBLE);
            actionLock.setVisibility(View.VISIBLE);
            actionPlay.setVisibility(View.VISIBLE);
            actionSkipPrevious.setVisibility(View.VISIBLE);
            actionSkipNext.setVisibility(View.VISIBLE);
        }

    }

    private void setBattery() {
        if (device.getBatteryLevel() > 0) {

            batteryContainer.setVisibility(View.VISIBLE);

            ImageView batteryIcon = getActivity().findViewById(MyResources.getId("batteryIcon", getActivity()));
            if (!device.isBatteryCharging()) {
                // Icons use strict lower bounds: exactly 100 is full, above 90 gives 90, above 80
                // gives 80, above 60 gives 60, above 50 gives 50, above 30 gives 30, else 20; so a
                // level of exactly 90 shows battery_80 and exactly 50 shows battery_30.
                if (device.getBatteryLevel() == 100) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_full", getActivity())));
                } else if (device.getBatteryLevel() > 90) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_90", getActivity())));
                } else if (device.getBatteryLevel() > 80) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_80", getActivity())));
                } else if (device.getBatteryLevel() > 60) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_60", getActivity())));
                } else if (device.getBatteryLevel() > 50) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_50", getActivity())));
                } else if (device.getBatteryLevel() > 30) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_30", getActivity())));
                } else {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_20", getActivity())));
                }
            } else {
                if (device.getBatteryLevel() == 100) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_charging_full", getActivity())));
                } else if (device.getBatteryLevel() > 90) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_charging_90", getActivity())));
                } else if (device.getBatteryLevel() > 80) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_charging_80", getActivity())));
                } else if (device.getBatteryLevel() > 60) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_charging_60", getActivity())));
                } else if (device.getBatteryLevel() > 50) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_charging_50", getActivity())));
                } else if (device.getBatteryLevel() > 30) {
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_charging_30", getActivity())));
                } else {
                    // At 30 or below the charging state uses the same battery_20 icon as the
                    // discharging one.
                    batteryIcon.setImageDrawable(getActivity().getResources().getDrawable(MyResources.getDrawable("battery_20", getActivity())));
                }
            }
            ((TextView)getActivity().findViewById(MyResources.getId("batteryLevel", getActivity()))).setText(Math.round(device.getBatteryLevel()) + "%");

        }
    }

    private void setDisks() {
        if (device.getDisksName() != null && !device.getDisksName().isEmpty()) {
            // Index 6 breaks the loop, so at most six disks (indexes 0 to 5) reach slots 1 to 6; a
            // disk with fill 0 or less is skipped but keeps its slot number, so that slot is not
            // made visible.
            for (int i = 0; i < device.getDisksName().size(); i ++) {
                if (i != 6) {
                    if (device.getDisksFill().get(i) > 0) {
                        // The fill and free-size lists are read at the same index as the names; a
                        // failure for one disk is logged and the loop moves on.
                        try {
                            setDisk(i + 1, device.getDisksName().get(i), device.getDisksFill().get(i), device.getDisksFreeSize().get(i));
                        } catch (Throwable throwable) {
                            MyLog.notificationError(className, "setDisks", getContext(), "i=" + i, "i=" + i + ", device.getDisksName().get(i)=" + device.getDisksName().get(i));
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * i is the 1-based slot number used to build ids such as "disk3Container".
     */
    private void setDisk(int i, String name, int fillPercent, long freeSpaceSize) {
        ViewGroup diskContainer = getActivity().findViewById(MyResources.getId("disk" + i + "Container", getActivity()));
        ImageView diskIcon = getActivity().findViewById(MyResources.getId("disk" + i + "Icon", getActivity()));
        TextView diskName = getActivity().findViewById(MyResources.getId("disk" + i + "Name", getActivity()));
        TextView diskFreeSpaceSize = getActivity().findViewById(MyResources.getId("disk" + i + "FreeSpaceSize", getActivity()));
        TextView diskFreeSpaceLevel = getActivity().findViewById(MyResources.getId("disk" + i + "FreeSpaceLevel", getActivity()));
        diskContainer.setVisibility(View.VISIBLE);
        // "INT" and "SDC" get their own icons with the name hidden; any other name uses the
        // hard-disk icon and shows the name.
        if ("INT".equals(name)) {
            diskIcon.setImageDrawable(storageIcon);
            diskName.setVisibility(View.GONE);
        } else if ("SDC".equals(name)) {
            diskIcon.setImageDrawable(sdcardIcon);
            diskName.setVisibility(View.GONE);
        } else {
            diskIcon.setImageDrawable(hardDiskIcon);
            diskName.setText(name);
        }
        diskFreeSpaceSize.setText(FileUtils.getReadableSize(freeSpaceSize));
        // Shows the free share, e.g. a fill of 73 gives "27%".
        diskFreeSpaceLevel.setText((100 - fillPercent) + "%");
    }

    @Override
    protected void buttonClick(View v, final String buttonName) {

        // When called without a view, the view is looked up by the button name so
        // sendRemoteControl still gets the matching view.
        View view = v != null ? v : getActivity().findViewById(MyResources.getId(buttonName, getActivity()));

        // A name not listed here sends nothing.
        if ("actionVolumeDown".equals(buttonName)) {
            sendRemoteControl(Constants.RemoteControlTypes.VolumeDown.get(), view);
        } else if ("actionVolumeUp".equals(buttonName)) {
            sendRemoteControl(Constants.RemoteControlTypes.VolumeUp.get(), view);
        } else if ("actionVolumeOff".equals(buttonName)) {
            sendRemoteControl(Constants.RemoteControlTypes.VolumeOff.get(), view);
        } else if ("actionPlay".equals(buttonName)) {
            sendRemoteControl(Constants.RemoteControlTypes.PlayPause.get(), view);
        } else if ("actionSkipPrevious".equals(buttonName)) {
            sendRemoteControl(Constants.RemoteControlTypes.SkipPrev.get(), view);
        } else if ("actionSkipNext".equals(buttonName)) {
            sendRemoteControl(Constants.RemoteControlTypes.SkipNext.get(), view);
        }

    }

    /**
     * button is a command code from Constants.RemoteControlTypes; the view goes to
     * ViewUtils.viewClicked before the edition check, so that call runs even when nothing is sent.
     */
    private void sendRemoteControl(int button, View view) {

        try {

            ViewUtils.viewClicked(view, getActivity());

            // Commands are sent only in the pro version or to a device whose id VersionUtils
            // reports as Android; otherwise the premium dialog is shown on the UI thread.
            if (VersionUtils.isProVersion(getActivity()) || VersionUtils.isAndroid(device.getId())) {
                // The payload is built from the command code, the device id and the application
                // context, then sent as bytes to the device's IP.
                byte[] remoteControlXML = new RemoteControlXML(button, device.getId(), getActivity().getApplicationContext()).get();
                Utils.sendMessage(remoteControlXML, device.getIp());
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showSupportDialog4Premium(getActivity());
                    }
                });
            }
        } catch (Throwable throwable) {
            // Any failure in building or sending is logged and swallowed.
            MyLog.e(className, "sendRemoteControl", throwable);
        }
    }

    private void setTemperature() {
        // Shown only for a positive reading; the stored value is displayed as Celsius, or
        // converted with Utils.getFahrenheit when the unit setting is not Celsius, e.g. 40 shows
        // as "40°C".
        if (device.getTemperature() > 0) {

            temperatureContainer.setVisibility(View.VISIBLE);

            TextView diskName = getActivity().findViewById(MyResources.getId("temperature", getActivity()));
            diskName.setText(SettingManager.getInstance().get().getTemperatureUnit() == Constants.TEMPERATURE_CELSIUS ? Math.round(device.getTemperature()) + "°C" : Math.round(Utils.getFahrenheit(device.getTemperature())) + "°F");

        }
    }

}
