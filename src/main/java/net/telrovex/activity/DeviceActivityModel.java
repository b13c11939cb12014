/*
 * Drives the screen for a single device. It reads the device id and a requested tab from the
 * launching Intent, then builds a ViewPager holding a messages tab, optional SMS and info tabs,
 * and a settings tab. Back, toolbar and popup-menu actions are routed to the fragments' models.
 * init must run first: it looks up the device synchronously and posts setLayout to the UI thread,
 * so the fragment fields and tabLayout stay null until that runs. visibleTabIndex is set by the
 * tab listener and read by every index-based check, which depends on the tab order fixed in
 * setLayout.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.autostart.Startup;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.view.ViewPagerAdapter;

/**
 * Registered as the PopupMenu's item listener in createMenu, so onMenuItemClick receives every
 * popup selection.
 */
public final class DeviceActivityModel implements PopupMenu.OnMenuItemClickListener
{
    /**
     * Used as the log tag in every MyLog call here.
     */
    private final String className = getClass().getName();
    private DeviceActivity activity;
    /**
     * Stays null when the Intent has no id or the lookup fails; setLayout then shows the
     * noDeviceFound view instead of the tabs.
     */
    private Device device;
    private View actionContextualMenu;
    private PopupMenu toolbarMenu;
    private MenuPopupHelper menuHelper;
    private DeviceActivityFragmentMessages deviceActivityFragmentMessages;
    private DeviceActivityFragmentSMS deviceActivityFragmentSMS;
    private DeviceActivityFragmentSettings deviceActivityFragmentSettings;
    private DeviceActivityFragmentInfo deviceActivityFragmentInfo;
    private TabLayout tabLayout;
    /**
     * Value of the SHOW_TAB_KEY extra, compared only against SHOW_TAB_SETTINGS_ON_ADD and
     * SHOW_TAB_SETTINGS; any other value leaves tab 0 selected.
     */
    private String tab2Show;
    public static final String SHOW_TAB_KEY = "show_tab_key";
    public static final String SHOW_TAB_SETTINGS_ON_ADD = "show_tab_settings_on_add";
    public static final String SHOW_TAB_SETTINGS = "show_tab_settings";
    /**
     * Holds a number only when the SMS model was not ready to take it; consumeSelectedPhoneNumber
     * hands it out once.
     */
    private String selectedPhoneNumber;
    /**
     * Starts at 0 to match tab 0, which TabLayout selects when the tabs are first attached.
     */
    private int visibleTabIndex = 0;
    private LinearLayout messageActionsContainer;
    private LinearLayout smsActionsContainer;
    /**
     * When true, the SMS and info tabs are forced on and the device is filled with sample values;
     * false here, so only the device's own flags decide.
     */
    private boolean isTest = false;

    /**
     * getIntent runs before the layout is built because setLayout branches on device and tab2Show.
     * The background thread only posts to the UI thread, so setLayout runs later on the main
     * thread, after init has returned.
     */
    public void init(DeviceActivity deviceActivity) {
        activity = deviceActivity;
        getIntent();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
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
        Startup.getInstance().setRootView(activity.findViewById(MyResources.getId("deviceMainLayout", activity)));
        View view = activity.findViewById(MyResources.getId("action_device_back", activity));
        // The back button is wired before the device check so the screen can still be closed when
        // no device was found.
        setOnButtonClick(view);
        if(device == null)
        {
            activity.findViewById(MyResources.getId("deviceTabContainer", activity)).setVisibility(View.GONE);
            activity.findViewById(MyResources.getId("noDeviceFound", activity)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((TextView)activity.findViewById(MyResources.getId("titleText", activity))).setText(Utils.getDeviceName(device));
            ViewPager viewPager = activity.findViewById(MyResources.getId("pager", activity));
            ViewPagerAdapter adapter = new ViewPagerAdapter(activity.getSupportFragmentManager());
            deviceActivityFragmentMessages = new DeviceActivityFragmentMessages();
            // The SMS tab needs the device to be both enabled for and set to receive phone and
            // SMS.
            if((device.isEnabledToReceivePhoneAndSMS() && device.isReceivePhoneAndSMS()) || isTest)
            {
                deviceActivityFragmentSMS = new DeviceActivityFragmentSMS();
            }
            // The info tab needs the device online plus at least one of: battery above 0, a
            // non-empty disk list, remote control enabled, or temperature above 0. For example, an
            // online device with battery 0, no disks, no remote control and temperature 0 gets no
            // info tab.
            if((device.isOnline() || isTest) &&
                    (device.getBatteryLevel() > 0 || (device.getDisksName() != null && !device.getDisksName().isEmpty()) || device.isEnabledToReceiveRemoteControl() || device.getTemperature() > 0 || isTest))
            {
                deviceActivityFragmentInfo = new DeviceActivityFragmentInfo();
                if(isTest)
                {
                    // Writes sample values straight onto the shared device object.
                    setDeviceTestInfo();
                }
            }
            deviceActivityFragmentSettings = new DeviceActivityFragmentSettings();
            // The order of addFragment fixes the tab indices: messages 0, SMS 1 when present, info
            // just before settings, settings last. The icon code, isSMSVisible and
            // isSettingsVisible all rely on this order.
            adapter.addFragment(deviceActivityFragmentMessages, MyResources.getString( "device_activity_tab_messages",activity));
            if(deviceActivityFragmentSMS != null)
            {
                adapter.addFragment(deviceActivityFragmentSMS, MyResources.getString( "device_activity_tab_sms",activity));
            }
            if(deviceActivityFragmentInfo != null)
            {
                adapter.addFragment(deviceActivityFragmentInfo, MyResources.getString( "device_activity_tab_info",activity));
            }
            adapter.addFragment(deviceActivityFragmentSettings, MyResources.getString( "device_activity_tab_settings",activity));
            viewPager.setAdapter(adapter);
            tabLayout = activity.findViewById(MyResources.getId("tabs", activity));
            tabLayout.setupWithViewPager(viewPager);
            // A limit equal to the tab count keeps every page instantiated, so no fragment is
            // destroyed when the user moves between distant tabs.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
            // colore bianco per icone...
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(MyResources.getAttr("tabSelectedTextColor", activity), typedValue, true);
            // typedValue.data is the resolved colour. SRC_IN then repaints each icon's opaque
            // pixels in that colour.
            int whiteColor = typedValue.data;
            tabLayout.getTabAt(0).setIcon(MyResources.getDrawable( "messages", activity));
            tabLayout.getTabAt(0).getIcon().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            if(deviceActivityFragmentSMS != null)
            {
                tabLayout.getTabAt(1).setIcon(MyResources.getDrawable( "textsms_white", activity));
                tabLayout.getTabAt(1).getIcon().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            }
            if(deviceActivityFragmentInfo != null)
            {
                // Settings is always last, so info, when present, is always second to last. For
                // example, messages, SMS, info and settings give a count of 4, with info at index
                // 2.
                tabLayout.getTabAt(tabLayout.getTabCount() - 2).setIcon(MyResources.getDrawable( "device_remote_control_white",activity));
                tabLayout.getTabAt(tabLayout.getTabCount() - 2).getIcon().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            }
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).setIcon(MyResources.getDrawable( "settings_white", activity));
            tabLayout.getTabAt(tabLayout.getTabCount() - 1).getIcon().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
            if(SettingManager.getInstance().get().isHideTabTitle())
            {
                for(int i = 0; i < tabLayout.getTabCount(); i++)
                {
                    // Only the text is cleared, so the icons set above remain as the sole tab
                    // labels.
                    tabLayout.getTabAt(i).setText("");
                }
            }
            // Tab 0 is the one selected at start, so it is fully opaque. The others get 178, about
            // 70% of 255. The listener below keeps this rule when the selection changes.
            for(int i = 0; i < tabLayout.getTabCount(); i++)
            {
                if(tabLayout.getTabAt(i).getIcon() != null)
                {
                    if(i == 0)
                    {
                        tabLayout.getTabAt(i).getIcon().setAlpha(255);
                    }
                    else
                    {
                        tabLayout.getTabAt(i).getIcon().setAlpha(178); // 70%
                    }
                }
            }
            messageActionsContainer = activity.findViewById(MyResources.getId("messageActionsContainer", activity));
            smsActionsContainer = activity.findViewById(MyResources.getId("smsActionsContainer", activity));
            actionContextualMenu = activity.findViewById(MyResources.getId("actionContextualMenu", activity));
            // The same view both receives clicks through buttonClick and anchors the popup built
            // in createMenu.
            setOnButtonClick(actionContextualMenu);
            createMenu(actionContextualMenu);
            // The listener is added before the select() below, so jumping to settings updates
            // visibleTabIndex and hides the action containers and menu icon.
            setTabListener();
            if(SHOW_TAB_SETTINGS_ON_ADD.equals(tab2Show) || SHOW_TAB_SETTINGS.equals(tab2Show))
            {
                tabLayout.getTabAt(tabLayout.getTabCount() - 1).select();
                if(SHOW_TAB_SETTINGS_ON_ADD.equals(tab2Show))
                {
                    // askEnableAll runs on its own thread, not the UI thread, and only for
                    // SHOW_TAB_SETTINGS_ON_ADD.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deviceActivityFragmentSettings.askEnableAll(activity);
                        }
                    });
                    thread.start();
                }
            }
        }
    }

    private void setTabListener()
    {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Must be set first, because isMessagesVisible and isSMSVisible read it.
                visibleTabIndex = tab.getPosition();
                if(isMessagesVisible())
                {
                    hideSMSActionsContainer();
                    showMessageActionsContainer();
                    showToolbarMenuIcon();
                }
                else if(isSMSVisible())
                {
                    hideMessageActionsContainer();
                    showSMSActionsContainer();
                    showToolbarMenuIcon();
                }
                else
                {
                    hideMessageActionsContainer();
                    hideSMSActionsContainer();
                    // Info and settings hide both action containers and the menu icon, since the
                    // popup only holds messages and SMS actions.
                    hideToolbarMenuIcon();
                }
                if(tab.getIcon() != null)
                {
                    tab.getIcon().setAlpha(255);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                if(tab.getIcon() != null)
                {
                    tab.getIcon().setAlpha(178); // 70%
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });
    }

    /**
     * The clicked view's resource entry name becomes the button name passed to buttonClick. Any
     * exception is logged, not rethrown, so a failed click never crashes the activity.
     */
    public void setOnButtonClick(View view)
    {
        if(view != null)
        {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        buttonClick(view, view.getResources().getResourceEntryName(view.getId()));
                    } catch (Throwable e) {
                        MyLog.e(className, "setOnButtonClick", e);
                    }
                }
            });
        }
    }

    /**
     * Dispatches on the resource entry name; names other than the two checked do nothing.
     */
    public void buttonClick(View view, String buttonName)
    {
        if(view == null)
        {
            view = activity.findViewById(MyResources.getId(buttonName, activity));
        }
        if ("action_device_back".equals(buttonName))
        {
            closeActivity();
        }
        else if ("actionContextualMenu".equals(buttonName))
        {
            showMenu();
        }
    }

    private void createMenu(View view)
    {
        toolbarMenu = new PopupMenu(activity, view);
        // The menu resource is inflated into the PopupMenu's own menu, which the MenuPopupHelper
        // below shares.
        toolbarMenu.getMenuInflater().inflate(MyResources.getMenu("device_activity_menu", activity), toolbarMenu.getMenu());
        toolbarMenu.setOnMenuItemClickListener(this);
        // MenuPopupHelper wraps the same menu so that icons are forced to show. showMenu shows
        // this helper.
        menuHelper = new MenuPopupHelper(activity, (MenuBuilder) toolbarMenu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Each branch compares the item id with an id resolved by name. It returns true for any
        // recognised id, even when the model is null and nothing is done, and false for other
        // items so they fall through to other handlers.
        if (item.getItemId() == MyResources.getId("menuActionRefreshSMS", activity))
        {
            if (deviceActivityFragmentSMS.getSMSModel() != null)
            {
                deviceActivityFragmentSMS.getSMSModel().refresh(true);
            }
        }
        else if (item.getItemId() == MyResources.getId("menuActionDeleteAllMessages", activity))
        {
            if (deviceActivityFragmentMessages.getMessageModel() != null)
            {
                deviceActivityFragmentMessages.getMessageModel().deleteAllMessages();
            }
        }
        else if (item.getItemId() == MyResources.getId("menuActionDeleteAllNonTextMessages", activity))
        {
            if (deviceActivityFragmentMessages.getMessageModel() != null)
            {
                deviceActivityFragmentMessages.getMessageModel().deleteAllNonTextMessages();
            }
        }
        else if (item.getItemId() == MyResources.getId("menuActionDeleteNotificationsMessages", activity))
        {
            if (deviceActivityFragmentMessages.getMessageModel() != null)
            {
                deviceActivityFragmentMessages.getMessageModel().deleteAllNotificationsMessages();
            }
        }
        else if (item.getItemId() == MyResources.getId("menuActionDeleteAllSMS", activity))
        {
            if (deviceActivityFragmentSMS.getSMSModel() != null)
            {
                deviceActivityFragmentSMS.getSMSModel().deleteAll();
            }
        }
        else if (item.getItemId() == MyResources.getId("menuActionFilterSMS", activity))
        {
            if (deviceActivityFragmentSMS.getSMSModel() != null)
            {
                deviceActivityFragmentSMS.getSMSModel().showHideFilter();
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * On the messages tab the three delete-message items are shown and the SMS refresh and filter
     * items are hidden; otherwise it is the reverse. menuActionDeleteAllSMS is never toggled here,
     * so it keeps whatever visibility the menu resource gives it.
     */
    public void showMenu()
    {
        if(isMessagesVisible())
        {
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllMessages", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllNonTextMessages", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteNotificationsMessages", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionRefreshSMS", activity)).setVisible(false);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionFilterSMS", activity)).setVisible(false);
        }
        else
        {
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionRefreshSMS", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionFilterSMS", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllMessages", activity)).setVisible(false);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllNonTextMessages", activity)).setVisible(false);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteNotificationsMessages", activity)).setVisible(false);
        }
        // The helper, not toolbarMenu, is shown so icons appear; the two share the same menu, so
        // the visibility set above applies.
        menuHelper.show();
    }

    private void showToolbarMenuIcon()
    {
        actionContextualMenu.setVisibility(View.VISIBLE);
    }

    private void hideToolbarMenuIcon()
    {
        actionContextualMenu.setVisibility(View.GONE);
    }

    /**
     * Looks the device up only among authorized devices; an empty or missing id leaves device
     * null. Any failure is logged and also raised as a notification, and device stays null, so
     * setLayout falls back to the no-device view.
     */
    private void getIntent()
    {
        try
        {
            Intent intent = activity.getIntent();
            if(intent != null)
            {
                String deviceId = intent.getStringExtra("deviceId");
                if(!Miscellaneous.isEmpty(deviceId))
                {
                    device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                }
                tab2Show = intent.getStringExtra(SHOW_TAB_KEY);
            }
        }
        catch(Throwable e)
        {
            MyLog.e(className, "getIntent", e);
            MyLog.notification(className, "getIntent", activity, e);
        }
    }

    /**
     * Saves the name and internal IP from the settings fragment, then pings that IP. Errors there
     * are swallowed, so clearing the broker's second activity and finishing always happen.
     */
    void closeActivity()
    {
        try
        {
            if(deviceActivityFragmentSettings != null)
            {
                deviceActivityFragmentSettings.setName();
                deviceActivityFragmentSettings.setInternalIP();
                ScanNetworkManager.getInstance().ping(deviceActivityFragmentSettings.getInternalIP());
            }
        }
        catch(Throwable e)
        {
        }
        ActivityBroker.getInstance().setActivitySecond(null);
        activity.finish();
    }

    public DeviceActivityFragmentMessages getDeviceActivityFragmentMessages()
    {
        return deviceActivityFragmentMessages;
    }

    public void setDeviceActivityFragmentMessages(DeviceActivityFragmentMessages deviceActivityFragmentMessages)
    {
        this.deviceActivityFragmentMessages = deviceActivityFragmentMessages;
    }

    public DeviceActivityFragmentSMS getDeviceActivityFragmentSMS()
    {
        return deviceActivityFragmentSMS;
    }

    public void setDeviceActivityFragmentSMS(DeviceActivityFragmentSMS deviceActivityFragmentSMS)
    {
        this.deviceActivityFragmentSMS = deviceActivityFragmentSMS;
    }

    public DeviceActivityFragmentSettings getDeviceActivityFragmentSettings()
    {
        return deviceActivityFragmentSettings;
    }

    public void setDeviceActivityFragmentSettings(DeviceActivityFragmentSettings deviceActivityFragmentSettings)
    {
        this.deviceActivityFragmentSettings = deviceActivityFragmentSettings;
    }

    public void setDeviceActivityFragmentInfo(DeviceActivityFragmentInfo deviceActivityFragmentInfo) {
        this.deviceActivityFragmentInfo = deviceActivityFragmentInfo;
    }

    public Device getDevice()
    {
        return device;
    }

    /**
     * Index 0 is always the messages tab, whatever optional tabs exist.
     */
    public boolean isMessagesVisible() {
        return visibleTabIndex == 0;
    }

    public boolean isSMSVisible() {
        if(deviceActivityFragmentSMS == null)
        {
            return false;
        }
        // SMS sits at index 1 only when its fragment exists. The activity must also report itself
        // visible.
        return visibleTabIndex == 1 && activity.isVisible;
    }

    /**
     * The settings index equals 1 plus one for each optional tab present. For example, with both
     * SMS and info it is 1 + 1 + 1 = 3; with neither it is 1.
     */
    public boolean isSettingsVisible() {
        if(deviceActivityFragmentSMS == null)
        {
            return visibleTabIndex == (deviceActivityFragmentInfo == null ? 1 : 2);
        }
        else
        {
            return visibleTabIndex == (deviceActivityFragmentInfo == null ? 2 : 3);
        }
    }

    private void hideMessageActionsContainer() {
        messageActionsContainer.setVisibility(View.GONE);
    }

    private void showMessageActionsContainer() {
        messageActionsContainer.setVisibility(View.VISIBLE);
    }

    private void hideSMSActionsContainer() {
        smsActionsContainer.setVisibility(View.GONE);
    }

    private void showSMSActionsContainer() {
        smsActionsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * If the SMS model is ready, the number goes to it at once and the field is cleared; otherwise
     * it is kept until consumeSelectedPhoneNumber reads it.
     */
    public void setSelectedPhoneNumber(String selectedPhoneNumber, boolean showSMSTab)
    {
        this.selectedPhoneNumber = selectedPhoneNumber;
        if(deviceActivityFragmentSMS != null && deviceActivityFragmentSMS.getSMSModel() != null)
        {
            deviceActivityFragmentSMS.getSMSModel().setPhoneNumber(this.selectedPhoneNumber, showSMSTab);
            this.selectedPhoneNumber = null;
        }
    }

    /**
     * Reading clears the field, so a number is returned at most once; later calls return null
     * until a new one is set.
     */
    public String consumeSelectedPhoneNumber()
    {
        String phoneNumber = selectedPhoneNumber;
        selectedPhoneNumber = null;
        return phoneNumber;
    }

    public void hideSMSRefreshProgress()
    {
        if (deviceActivityFragmentSMS != null && deviceActivityFragmentSMS.getSMSModel() != null)
        {
            deviceActivityFragmentSMS.getSMSModel().hideRefreshProgress();
        }
    }

    /**
     * Fills three parallel lists, where one index describes one disk. For example, index 1 is
     * "SDC", 82% full, with 20,000,000 free.
     */
    private void setDeviceTestInfo()
    {
        device.setEnabledToReceiveRemoteControl(true);
        device.setBatteryLevel(100);
        device.setBatteryCharging(true);
        List<String> disksName = new ArrayList<>();
        device.setDisksName(disksName);
        disksName.add("INT");
        disksName.add("SDC");
        disksName.add("C");
        List<Integer> disksFill = new ArrayList<>();
        device.setDisksFill(disksFill);
        disksFill.add(35);
        disksFill.add(82);
        disksFill.add(78);
        List<Long> disksFreeSize = new ArrayList<>();
        device.setDisksFreeSize(disksFreeSize);
        disksFreeSize.add(10_000_000L);
        disksFreeSize.add(20_000_000L);
        disksFreeSize.add(30_000_000L);
    }
}
