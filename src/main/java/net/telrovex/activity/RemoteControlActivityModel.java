/*
 * Runs a remote-input screen: it wires the activity's buttons, picks a target device from the
 * authorized devices, and sends text, key and pointer events to it over a Sender connection. init
 * posts setLayout to the UI thread, and setLayout builds the device popup, selects a device and,
 * in pro or test mode, creates the touchpad, keypad and motion sub-models, handing each this
 * model. Each send runs on its own thread and holds forSynchronize, so sends, reconnects and
 * closing happen one at a time. The Sender is opened lazily by connect and dropped on any failure,
 * and exiting closes it and saves preferences once.
 */
package net.telrovex.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.Date;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.autostart.Startup;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.Sender;
import net.telrovex.setting.Preference;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.RemoteInputEventXML;
import net.telrovex.xml.RemoteInputXML;

public final class RemoteControlActivityModel {
    /**
     * Used as the tag for MyLog entries.
     */
    private final String className = getClass().getName();
    /**
     * Only ever used as a lock object, never as a string buffer; it guards sender and orders
     * sends, reconnects and closes.
     */
    private final StringBuilder forSynchronize = new StringBuilder(0);

    private RemoteControlActivity activity;
    private PopupMenu devicesPopupMenu;
    private MenuPopupHelper devicesPopupMenuHelper;
    private Drawable devicesPopupIcon;

    /**
     * The device events go to; it can be set from the launching intent before setDevices runs and
     * is then kept.
     */
    private Device device;
    private boolean isExiting;
    private Date lastHideKeyboardTime;
    private boolean isKeyboardVisible;

    /**
     * Null whenever no connection is open; created by connect and cleared by closeSender.
     */
    private Sender sender;

    private RemoteControlTouchpadModel touchpadModel;
    private RemoteControlKeypadModel keypadModel;
    private RemoteControlMotionModel remoteControlMotionModel;

    private boolean isTest = false;

    static final int VIBRATION = 20;

    public void init(RemoteControlActivity activity) {
        this.activity = activity;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The new thread only posts setLayout back to the UI thread, so the layout is set
                // up after init has returned.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLayout();
                    }
                });
            }
        });
        thread.start();
    }

    private void setLayout() {
        Preference preference = PreferenceManager.getInstance().get();
        Startup.getInstance().setRootView(activity.findViewById(MyResources.getId("remoteInputMainLayout", activity)));
        ImageButton touchPad = activity.findViewById(MyResources.getId("touchPad", activity));
        touchPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTouchPad();
            }
        });
        ImageButton remoteControls = activity.findViewById(MyResources.getId("remoteControls", activity));
        remoteControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeypad();
            }
        });

        // Runs before setDevices so a device id passed in the intent wins over the automatic
        // choice there.
        getIntent();

        ImageButton selectDevice = activity.findViewById(MyResources.getId("selectDevice", activity));
        // The popup must exist before setDevices, because setDevices adds menu items to it.
        setDevicesPopupMenu(selectDevice);
        setDevices();
        selectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevicesPopupMenu();
            }
        });

        // Without the pro version or test mode, this returns before the three sub-models are
        // created. They stay null, so exiting() only closes the sender and skips the rest of its
        // cleanup and save, and
        // hideMoreKeysInKeypad() returns false.
        if (!VersionUtils.isProVersion(activity) && !isTest) {
            Utils.showSupportDialog4Premium(activity);
            activity.findViewById(MyResources.getId("keyboard", activity)).setVisibility(View.GONE);
            activity.findViewById(MyResources.getId("textContainer", activity)).setVisibility(View.GONE);
            showKeypad();
            return;
        }
        // Each sub-model gets this model; they exist only on this path, which is why other methods
        // null-check them.
        touchpadModel = new RemoteControlTouchpadModel(activity, this);
        touchpadModel.init();
        keypadModel = new RemoteControlKeypadModel(activity, this);
        keypadModel.init();
        remoteControlMotionModel = new RemoteControlMotionModel(activity, this);
        remoteControlMotionModel.init();

        // Restores the view recorded by lastUsedViewType on a previous run.
        if (preference.isShowRemoteRC()) {
            showKeypad();
        } else {
            showTouchPad();
        }

        View airMouse = activity.findViewById(MyResources.getId("airMouse", activity));
        View airMouseOff = activity.findViewById(MyResources.getId("airMouseOff", activity));
        // The two air-mouse buttons act as one toggle: only one is visible at a time, and the
        // motion model is started or stopped to match.
        airMouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airMouse.setVisibility(View.GONE);
                airMouseOff.setVisibility(View.VISIBLE);
                remoteControlMotionModel.startAirMouse();
            }
        });

        airMouseOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airMouseOff.setVisibility(View.GONE);
                airMouse.setVisibility(View.VISIBLE);
                remoteControlMotionModel.stopAirMouse();
            }
        });
    }

    private void setDevices() {
        // Held for the whole scan, so the device list is read and the selection made under the
        // shared sync1 lock.
        synchronized (Synchronize.getInstance().sync1()) {
            ArrayList<Device> list = DeviceManager.getInstance().getAuthorized();
            Preference preference = PreferenceManager.getInstance().get();
            int selectedDeviceIndex = -1;
            int menuIndex = 0;
            for (int i = 0; i < list.size(); i++) {
                Device device_ = list.get(i);
                // Only W_P devices go in the popup, each at the next free index, so menu positions
                // run 0, 1, 2 without gaps.
                if (Constants.DeviceTypes.W_P.get().equals(device_.getDeviceType())) {
                    addDeviceInPopup(menuIndex, device_);
                    menuIndex++;
                }
                // Selection is separate from the popup: the first online device with remote input
                // is taken, and a later one matching the last used id replaces it. With A online,
                // B online and last used, C online, the index goes 0, then 1, and stays 1 at C.
                if (device_.isOnline() && Utils.hasRemoteInput(device_)) {
                    if (selectedDeviceIndex == -1 || device_.getId().equals(preference.getLastUsedDevice4RC())) {
                        selectedDeviceIndex = i;
                    }
                }
            }
            // A device from the intent is kept, but it is still passed to setSelectedDevice so its
            // name is shown, it is saved and a connection is opened. With no device and no
            // candidate, nothing is selected.
            if (device == null && selectedDeviceIndex != -1) {
                setSelectedDevice(list.get(selectedDeviceIndex));
            }
            else if (device != null) {
                setSelectedDevice(device);
            }
        }
    }

    private void setDevicesPopupMenu(View view) {
        TypedValue tv = new TypedValue();
        // Resolves the theme's iconTint attribute so one tinted icon can be shared by every popup
        // item.
        activity.getTheme().resolveAttribute(MyResources.getAttr("iconTint", activity), tv, true);
        int iconTint = tv.data;
        devicesPopupIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, MyResources.getDrawable("devices_pc", activity)));
        DrawableCompat.setTint(devicesPopupIcon, iconTint);
        devicesPopupMenu = new PopupMenu(activity, view);
        // The helper shows the popup instead of PopupMenu itself, because only the helper can
        // force icons to show.
        devicesPopupMenuHelper = new MenuPopupHelper(activity, (MenuBuilder) devicesPopupMenu.getMenu(), view);
        devicesPopupMenuHelper.setForceShowIcon(true);
    }

    private void addDeviceInPopup(int menuIndex, Device device) {
        // Group 1, with id and order both set to menuIndex; the leading space pads the name away
        // from the icon.
        devicesPopupMenu.getMenu().add(1, menuIndex, menuIndex, " " + Utils.getDeviceName(device));
        // getItem takes a position, which matches menuIndex only because items are added in order
        // starting at 0.
        devicesPopupMenu.getMenu().getItem(menuIndex).setIcon(devicesPopupIcon);
        devicesPopupMenu.getMenu().getItem(menuIndex).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Picking an entry reselects the device, which reconnects and saves it as last
                // used.
                setSelectedDevice(device);
                return false;
            }
        });
    }

    private void showDevicesPopupMenu() {
        // An empty menu shows a toast instead of an empty popup.
        if (devicesPopupMenu.getMenu().hasVisibleItems()) {
            devicesPopupMenuHelper.show();
        }
        else {
            MyInfo.showToast4Looper(MyResources.getString("share_listener_no_suitable_device_found", activity), activity);
        }
    }

    void sendText(String text, boolean isChange) {
        // Text goes as a plain event; isChange is passed through and no coordinates are used.
        send(text, false, isChange, 0, 0, false);
    }

    void sendKey(String key) {
        // Keys go as special events with zero coordinates; sendMouse is the same but carries x and
        // y.
        send(key, true, false, 0, 0, false);
    }

    void sendMouse(String key, int x, int y) {
        send(key, true, false, x, y, false);
    }

    private void send(String event, boolean isSpecial, boolean isChange, int x, int y, boolean isRetry) {
        // Each event gets its own thread, and the lock below makes them run one at a time on one
        // connection.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (forSynchronize) {
                    // With no device or an offline one, the event is dropped and the user is asked
                    // to pick a device.
                    if (device != null && device.isOnline()) {
                        Date sentDate = new Date();
                        try {
                            // connect swallows its own errors; if it failed, sender is null and
                            // the call below throws into the catch.
                            connect();
                            RemoteInputEventXML remoteInputEventXML = new RemoteInputEventXML(event, isSpecial, isChange, x, y, device.getId(), activity.getApplicationContext());
                            sender.sendSync(remoteInputEventXML.get());
                            // Reads from the connection while the lock is still held, so the next
                            // event waits until this read ends.
                            sender.readSync(1);
                        } catch (Throwable e) {
                            // closeSender takes the same lock again, which Java allows because the
                            // thread already holds it.
                            closeSender();
                            // retry once with a fresh connection if the failure came quickly
                            if (!isRetry) {
                                Date now = new Date();
                                long delay = now.getTime() - sentDate.getTime();
                                // A retry starts a new send thread, which waits for this lock. A
                                // failure 120 ms after sending retries once; one at 800 ms, or any
                                // failure of a retry, drops the event.
                                if (delay < 500) {
                                    send(event, isSpecial, isChange, x, y, true);
                                }
                            }
                        }
                    } else {
                        showSelectDevice();
                    }
                }
            }
        });
        thread.start();
    }

    private void connect() {
        try {
            // Opens a connection only when none exists; its first message names the device, and
            // later events reuse the open connection.
            if (sender == null) {
                sender = new Sender(device.getIp());
                RemoteInputXML remoteInputXML = new RemoteInputXML(device.getId(), activity.getApplicationContext());
                sender.sendSync(remoteInputXML.get());
            }
        } catch (Throwable e) {
            MyLog.e(className, "connect", e);
            closeSender();
        }
    }

    void showSelectDevice() {
        // Shows a toast asking the user to choose a device.
        MyInfo.showToast4Looper(MyResources.getString("message_device_select_one", activity), activity);
    }

    private void closeSender() {
        synchronized (forSynchronize) {
            // Safe to call repeatedly: with no sender it does nothing.
            if (sender != null) {
                sender.close();
                sender = null;
            }
        }
    }

    /**
     * Guarded by isExiting, so only the first call does anything. The touchpadModel check limits
     * the remaining cleanup and the save to the path where the sub-models were created.
     */
    synchronized void exiting() {
        if (!isExiting) {
            isExiting = true;
            // closeSender waits for a send in progress, so it runs off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    closeSender();
                }
            }).start();
            if (touchpadModel != null) {
                remoteControlMotionModel.exiting();
                Date today = new Date();
                // The keyboard state is saved only if it was last hidden more than 1500 ms before
                // exiting. Hidden 3000 ms earlier it is saved; hidden 1000 ms earlier, or never
                // hidden, the old setting stays.
                if (lastHideKeyboardTime != null && today.getTime() - lastHideKeyboardTime.getTime() > 1500) {
                    PreferenceManager preferenceManager = PreferenceManager.getInstance();
                    Preference preference = preferenceManager.get();
                    preference.setShowKeyboardRC(isKeyboardVisible);
                }
                // Also writes the last used device and view type set earlier in memory.
                PreferenceManager.getInstance().save();
            }
        }
    }

    private void setSelectedDevice(Device device) {
        // The field, label and saved preference change at once on the calling thread; only the
        // reconnect is moved to a background thread.
        this.device = device;
        showSelectedDeviceName();
        saveSelectedDevice();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits for any send in progress, then drops the old connection and opens one to
                // the new device, unless the screen is exiting.
                synchronized (forSynchronize) {
                    closeSender();
                    if (!isExiting) connect();
                }
            }
        });
        thread.start();
    }

    private void showSelectedDeviceName() {
        TextView selectedDeviceName = activity.findViewById(MyResources.getId("selectedDeviceName", activity));
        // With no device the label prompts the user to pick one.
        if (device == null) {
            selectedDeviceName.setText(MyResources.getString("message_select_device", activity));
        }
        else {
            selectedDeviceName.setText(Utils.getDeviceName(device));
        }
    }

    private void saveSelectedDevice() {
        // A null device is not saved, so the previous last used id stays.
        if (device != null) {
            PreferenceManager.getInstance().get().setLastUsedDevice4RC(device.getId());
        }
    }

    private void lastUsedViewType(boolean isShowRCInput) {
        // true means the keypad view and false the touchpad; setLayout reads this back to pick the
        // starting view.
        PreferenceManager.getInstance().get().setShowRemoteRC(isShowRCInput);
    }

    private void getIntent() {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                // Only a non-empty deviceId extra changes the device; otherwise it stays unset and
                // setDevices chooses.
                String deviceId = intent.getStringExtra("deviceId");
                if (!Miscellaneous.isEmpty(deviceId)) {
                    device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "getIntent", e);
            MyLog.notification(className, "getIntent", activity, e);
        }
    }

    private void showTouchPad() {
        // Hides the keypad and the touchPad button, and shows the remoteControls button so the
        // user can switch back.
        activity.findViewById(MyResources.getId("remoteControlsContainer", activity)).setVisibility(View.GONE);
        activity.findViewById(MyResources.getId("touchPad", activity)).setVisibility(View.GONE);
        activity.findViewById(MyResources.getId("airMouse", activity)).setVisibility(View.GONE);
        activity.findViewById(MyResources.getId("airMouseOff", activity)).setVisibility(View.GONE);
        activity.findViewById(MyResources.getId("touchPadContainer", activity)).setVisibility(View.VISIBLE);
        activity.findViewById(MyResources.getId("remoteControls", activity)).setVisibility(View.VISIBLE);
        View keyboard = activity.findViewById(MyResources.getId("keyboard", activity));
        KeyguardManager myKM = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyboard button is hidden while the keyguard restricts input, and shown otherwise.
        if (myKM.inKeyguardRestrictedInputMode()) {
            keyboard.setVisibility(View.GONE);
        }
        else  {
            keyboard.setVisibility(View.VISIBLE);
        }
        // Reopens the soft keyboard if it was open when this view was last left.
        if (isKeyboardVisible) {
            touchpadModel.openKeyboard();
        }
        lastUsedViewType(false);
    }

    private void showKeypad() {
        // Mirrors showTouchPad: hides the touchpad side and soft keyboard, then shows the keypad
        // and the touchPad switch button.
        activity.findViewById(MyResources.getId("touchPadContainer", activity)).setVisibility(View.GONE);
        activity.findViewById(MyResources.getId("remoteControls", activity)).setVisibility(View.GONE);
        activity.findViewById(MyResources.getId("keyboard", activity)).setVisibility(View.GONE);
        Utils.hideKeyboard(activity, activity.findViewById(MyResources.getId("rcInputText", activity)));
        activity.findViewById(MyResources.getId("touchPad", activity)).setVisibility(View.VISIBLE);
        activity.findViewById(MyResources.getId("remoteControlsContainer", activity)).setVisibility(View.VISIBLE);
        final View airMouse = activity.findViewById(MyResources.getId("airMouse", activity));
        final View airMouseOff = activity.findViewById(MyResources.getId("airMouseOff", activity));
        // Outside test mode both air-mouse buttons stay hidden; in test mode only the one matching
        // the current state shows, so airMouseOff appears while the air mouse runs.
        if (remoteControlMotionModel != null && remoteControlMotionModel.isAirMouse()) {
            airMouse.setVisibility(View.GONE);
            if (isTest) airMouseOff.setVisibility(View.VISIBLE);
            else airMouseOff.setVisibility(View.GONE);
        }
        else {
            airMouseOff.setVisibility(View.GONE);
            if (isTest) airMouse.setVisibility(View.VISIBLE);
            else airMouse.setVisibility(View.GONE);
        }

        lastUsedViewType(true);
    }

    Device getDevice() {
        return device;
    }

    /**
     * Set from outside this model; showTouchPad reads it and exiting may save it.
     */
    void setKeyboardVisible(boolean visible) {
        isKeyboardVisible = visible;
    }

    void setLastHideKeyboardTime() {
        // Records when the keyboard was hidden, used by the 1500 ms check in exiting.
        lastHideKeyboardTime = new Date();
    }

    boolean hideMoreKeysInKeypad() {
        // Returns the keypad's result only while its power actions are visible; otherwise,
        // including when no keypad model exists, returns false.
        if (keypadModel != null && keypadModel.isPowerActionsVisible()) {
            return keypadModel.showHidePowerActions();
        }
        return false;
    }

}
