/*
 * Runs the main screen. After init passes the expiry and store checks, it posts setLayout to the
 * UI thread, which builds a pager of message, trusted-device and other-device tabs and wires the
 * drawer, toolbar buttons and popup menu. Clicks are dispatched by the resource entry name of the
 * view's id. The selected tab drives the menu's visible items, the message actions bar, the back
 * key and the saved preference. Fragment fields can be replaced through setters, and getters reach
 * each fragment's model through them, returning null until both exist.
 */
package net.telrovex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.activity.MyModel;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.autostart.Startup;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.NetworkUtils;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.test.MainActivityFragmentTest;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.view.ViewPagerAdapter;

/**
 * Implements the popup menu listener itself, so createMenu registers this instance and
 * onMenuItemClick handles every toolbar menu choice.
 */
public final class MainActivityModel extends MyModel implements PopupMenu.OnMenuItemClickListener {
    /**
     * Created in init but initialised only at the end of setLayout, after the views it needs
     * exist.
     */
    private MainDrawerModel mainDrawerModel;
    private MainActivityFragmentMessages mainActivityFragmentMessages;
    private MainActivityFragmentDevicesTrusted mainActivityFragmentDevicesTrusted;
    private MainActivityFragmentDevicesOther mainActivityFragmentDevicesOther;
    private MainActivityFragmentTest mainActivityFragmentTest;
    /**
     * Built by createMenu; showMenu edits this menu's item visibility but displays it through
     * menuHelper.
     */
    private PopupMenu toolbarMenu;
    private MenuPopupHelper menuHelper;
    private MainActivity activity;
    /**
     * Log tag used when a button click throws.
     */
    private final String className = this.getClass().getName();
    /**
     * Looked up in init before setLayout has run, because setLayout is posted rather than called
     * directly.
     */
    private LinearLayout messageActionsContainer;
    /**
     * Null until setLayout runs, which is why the tab helpers and isMessagesVisible check it
     * first.
     */
    private TabLayout tabLayout;

    @Override
    public void init(){
        super.init();
        // The cast assumes the broker currently holds the MainActivity instance.
        activity = (MainActivity) ActivityBroker.getInstance().getActivity();

        // Returning here skips keep-alive, drawer and layout, so later getters return null and tab
        // helpers do nothing.
        if(VersionUtils.hasExpired()) {
            VersionUtils.expiredMessage(activity);
            return;
        }
        if(VersionUtils.notFromStore(activity)) {
            VersionUtils.notFromStoreMessage(activity);
            return;
        }

        Startup.getInstance().startKeepAlive(activity);
        mainDrawerModel = new MainDrawerModel();

        // The thread only posts setLayout back to the UI thread, so the layout is built on a later
        // pass of the main loop, after init has returned.
        Thread t1 = new Thread(new Runnable() {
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
        t1.start();

        messageActionsContainer = activity.findViewById(MyResources.getId("messageActionsContainer", activity));
    }

    private void setLayout(){
        View rootView = activity.findViewById(MyResources.getId("rootLayout", activity));
        Startup.getInstance().setRootView(rootView);

        ViewPager pager = activity.findViewById(MyResources.getId("pager", activity));
        ViewPagerAdapter adapter = new ViewPagerAdapter(activity.getSupportFragmentManager());

        mainActivityFragmentMessages = new MainActivityFragmentMessages();
        mainActivityFragmentDevicesTrusted = new MainActivityFragmentDevicesTrusted();
        mainActivityFragmentDevicesOther = new MainActivityFragmentDevicesOther();

        // The order of addFragment fixes the tab positions 0, 1 and 2 that the icon setup,
        // isMessagesVisible, the listener and the showXxxTab helpers hard-code.
        adapter.addFragment(mainActivityFragmentMessages, MyResources.getString("message_title", activity));
        adapter.addFragment(mainActivityFragmentDevicesTrusted, MyResources.getString("device_authorized_devices_title", activity));
        adapter.addFragment(mainActivityFragmentDevicesOther, MyResources.getString("device_other_devices_title", activity));
        // Test builds gain a fourth tab, which gets no icon below.
        if(Utils.isTest) {
            mainActivityFragmentTest = new MainActivityFragmentTest();
            adapter.addFragment(mainActivityFragmentTest, "Test");
        }
        pager.setAdapter(adapter);


        tabLayout = activity.findViewById(MyResources.getId("tabs", activity));
        tabLayout.setupWithViewPager(pager);
        // Keeps every page alive off screen; with three tabs the limit is 3, so no fragment is
        // destroyed while swiping.
        pager.setOffscreenPageLimit(tabLayout.getTabCount());

        tabLayout.getTabAt(0).setIcon(MyResources.getDrawable("messages", activity));
        tabLayout.getTabAt(1).setIcon(MyResources.getDrawable("devices_trusted_white", activity));
        tabLayout.getTabAt(2).setIcon(MyResources.getDrawable("devices_temporary_white", activity));

        // Icons stay, only the titles are blanked, for every tab including the test tab.
        if(SettingManager.getInstance().get().isHideTabTitle()) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setText("");
            }
        }

        // With resolveRefs true, data holds the final colour int rather than a reference to
        // another attribute.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(MyResources.getAttr("tabSelectedTextColor", activity), typedValue, true);
        int tabSelectedTextColor = typedValue.data;


        // SRC_IN keeps each icon's shape and replaces its colour with the theme colour.
        tabLayout.getTabAt(0).getIcon().setColorFilter(tabSelectedTextColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(1).getIcon().setColorFilter(tabSelectedTextColor, PorterDuff.Mode.SRC_IN);
        tabLayout.getTabAt(2).getIcon().setColorFilter(tabSelectedTextColor, PorterDuff.Mode.SRC_IN);

        int selectedTab = PreferenceManager.getInstance().get().getSelectedTab();
        // Caps a saved index that no longer exists; a value of 3 saved from a four-tab test build
        // becomes min(3, 2) = 2 with three tabs.
        selectedTab = Math.min(selectedTab, tabLayout.getTabCount() - 1);

        tabLayout.getTabAt(selectedTab).select();
        // The listener is not attached yet, so selecting above fires no callback and the opacity
        // has to be set here directly.
        setTabIconsOpacity();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // By the time this runs the new tab is already selected, so isMessagesVisible
                // reflects the tab just chosen.
                if(isMessagesVisible()){
                    showMessageActionsContainer();
                }else{
                    hideMessageActionsContainer();
                    if(tab.getPosition() == 1 && mainActivityFragmentDevicesTrusted != null && mainActivityFragmentDevicesTrusted.getDeviceModel() != null){
                        mainActivityFragmentDevicesTrusted.getDeviceModel().showHelpQuote();
                    }
                }
                // Every selection is saved immediately, so the next launch reopens the same tab.
                PreferenceManager.getInstance().get().setSelectedTab(tabLayout.getSelectedTabPosition());
                PreferenceManager.getInstance().save();

                // Selected icons are fully opaque and unselected ones use 178 of 255, about 70
                // percent; the test tab has no icon, hence the null check.
                if(tab.getIcon() != null)tab.getIcon().setAlpha(255);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(tab.getIcon() != null)tab.getIcon().setAlpha(178);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // These ids must match the entry names tested in buttonClick, since dispatch goes by entry
        // name.
        View actionButton = activity.findViewById(MyResources.getId("action_main_drawer", activity));
        setOnButtonClick(actionButton);

        View actionContextualMenu = activity.findViewById(MyResources.getId("actionContextualMenu", activity));
        setOnButtonClick(actionContextualMenu);

        View actionRefresh = activity.findViewById(MyResources.getId("refreshDevicesButton", activity));
        setOnButtonClick(actionRefresh);

        View actionFileBrowser = activity.findViewById(MyResources.getId("fileBrowser", activity));
        setOnButtonClick(actionFileBrowser);

        mainDrawerModel.init();

        // The popup is anchored to the contextual menu button so it opens next to it.
        createMenu(actionContextualMenu);

        // With no authorized and no unauthorized devices, the screen jumps to the other-devices
        // tab and shows its help. The listener is attached by now, so this selection also hides
        // the message actions and saves tab 2.
        if( DeviceManager.getInstance().getAuthorized().size() == 0 &&  DeviceManager.getInstance().getUnauthorized().size() == 0 && mainActivityFragmentDevicesOther.getDeviceModel() != null) {
            mainActivityFragmentDevicesOther.getDeviceModel().showHelpQuote();
            showOtherDevicesTab();
        }
    }

    /**
     * Applies the same 255 and 178 alpha rule as the listener to all tabs at once, skipping tabs
     * without icons.
     */
    public void setTabIconsOpacity() {
        if(tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if(tabLayout.getTabAt(i) != null && tabLayout.getTabAt(i).getIcon() != null) {
                    if (tabLayout.getSelectedTabPosition() == i)
                        tabLayout.getTabAt(i).getIcon().setAlpha(255);
                    else tabLayout.getTabAt(i).getIcon().setAlpha(178);
                }
            }
        }
    }

    @Override
    public void setOnButtonClick(View button){
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        buttonClick(v, v.getResources().getResourceEntryName(v.getId()));
                    } catch (Throwable t) {
                        MyLog.e(className, "setOnButtonClick", t);
                    }
                }
            });
        }
    }

    /**
     * Entry names not listed below are ignored. Drawer items reach this method as well, and those
     * branches close the drawer before opening another activity.
     */
    @Override
    public void buttonClick(View view, String idEntryName){
        if(view == null) view = activity.findViewById(MyResources.getId(idEntryName, activity));

        if("action_main_drawer".equals(idEntryName)){
            mainDrawerModel.showDrawer();
        }else if("actionContextualMenu".equals(idEntryName)){
            showMenu();
        }else if("refreshDevicesButton".equals(idEntryName)){
            DeviceTrustedModel.refresh(activity);
        }else if("fileBrowser".equals(idEntryName)){
            // If the first start fails, the activity component is enabled by its class name and
            // the start is tried once more; a second failure is ignored.
            try {
                mainDrawerModel.hideDrawer();
                Intent openActivity = new Intent(activity, FileBrowserActivity.class);
                activity.startActivity(openActivity);
            }catch (Throwable t){
                Utils.enableActivity("net.telrovex.activity.FileBrowserActivity", activity);
                try {
                    Intent openActivity = new Intent(activity, FileBrowserActivity.class);
                    activity.startActivity(openActivity);
                } catch (Throwable t2) {
                }
            }

        }else if("action_settings".equals(idEntryName)){
            mainDrawerModel.hideDrawer();
            Intent openActivity = new Intent(activity, SettingActivity.class);
            activity.startActivity(openActivity);
        }else if("action_remote_control".equals(idEntryName)){
            mainDrawerModel.hideDrawer();
            Intent openActivity = new Intent(activity, RemoteControlActivity.class);
            activity.startActivity(openActivity);
        }else if("action_in_notifications_settings".equals(idEntryName)){
            mainDrawerModel.hideDrawer();
            Intent openActivity = new Intent(activity, NotificationActivity.class);
            activity.startActivity(openActivity);
        }else if("action_browse_photos".equals(idEntryName)) {
            openFilesActivity("photo");
        }else if("action_browse_music".equals(idEntryName)) {
            openFilesActivity("music");
        }else if("action_browse_videos".equals(idEntryName)) {
            openFilesActivity("video");
        }else if("action_browse_documents".equals(idEntryName)) {
            openFilesActivity("document");
        }else if("action_browse_downloads".equals(idEntryName)) {
            openFilesActivity("downloads");
        }else if("action_browse_apk".equals(idEntryName)) {
            openFilesActivity("apps");
        }
    }

    /**
     * The "type" extra tells FilesActivity which collection to browse; the values used are photo,
     * music, video, document, downloads and apps.
     */
    private void openFilesActivity(String type) {
        Intent openActivity = new Intent(activity, FilesActivity.class);
        openActivity.putExtra("type", type);
        activity.startActivity(openActivity);
    }

    /**
     * Menu ids are resolved by name on each click. Handled items return true, and any other item
     * returns false so default handling continues.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if(item.getItemId() == MyResources.getId("menuActionRefreshDevices", activity)) {
            // Refresh runs only once the trusted-devices fragment has its model.
            if(mainActivityFragmentDevicesTrusted.getDeviceModel() != null) {
                DeviceTrustedModel.refresh(activity);
            }
        }else if(item.getItemId() == MyResources.getId("menuActionPingIP", activity)) {
            getIp2Ping();
        }else if(item.getItemId() == MyResources.getId("menuActionDeleteAllMessages", activity)) {
            if(mainActivityFragmentMessages.getMessageModel() != null) {
                mainActivityFragmentMessages.getMessageModel().deleteAllMessages();
            }
        }else if(item.getItemId() == MyResources.getId("menuActionDeleteAllNonTextMessages", activity)) {
            if(mainActivityFragmentMessages.getMessageModel() != null) {
                mainActivityFragmentMessages.getMessageModel().deleteAllNonTextMessages();
            }
        }else if(item.getItemId() == MyResources.getId("menuActionDeleteNotificationsMessages", activity)) {
            if(mainActivityFragmentMessages.getMessageModel() != null) {
                mainActivityFragmentMessages.getMessageModel().deleteAllNotificationsMessages();
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog pre-filled with the last pinged address. Go saves the text as the new ping
     * address and pings it, whatever was typed.
     */
    private void getIp2Ping(){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(MyResources.getAttr("textColor", activity), typedValue, true);
        int textColor = typedValue.data;

        LinearLayout editLayout = new LinearLayout(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Passing editLayout as parent with attachToRoot false lets the inflated root get layout
        // params without being added to it.
        View dialogView = inflater.inflate(MyResources.getLayout("dialog_edit", activity), editLayout,false);
        final EditText input = dialogView.findViewById(MyResources.getId("editText", activity));
        input.setTextColor(textColor);

        if(!Miscellaneous.isEmpty(Startup.getInstance().getPingIp())) {
            input.setText(Startup.getInstance().getPingIp());
        }

        new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                .setMessage("IP")
                .setPositiveButton(android.R.string.search_go,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String ip = input.getText().toString();

                                if(SettingManager.getInstance().get().isSoundNotifications()) {
                                    // The sonar sound plays only when sound notifications are on
                                    // and the text is a valid IP or a wildcard such as
                                    // "192.168.1.*".
                                    if(ip.endsWith(".*") || NetworkUtils.isValidIP(ip)) {
                                        Utils.playSonarSound(activity);
                                    }
                                }

                                Startup.getInstance().setPingIp(ip);
                                ScanNetworkManager.getInstance().ping(ip);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(dialogView)
                .show();
    }

    /**
     * Returns null until the fragment exists and has created its model.
     */
    public DeviceTrustedModel getDeviceTrustedModel(){
        if(mainActivityFragmentDevicesTrusted == null) return null;
        return mainActivityFragmentDevicesTrusted.getDeviceModel();
    }

    /**
     * The setters overwrite the fragment references that the getters and menu handlers read.
     */
    public void setFragmentDevicesTrusted(MainActivityFragmentDevicesTrusted mainActivityFragmentDevicesTrusted){
        this.mainActivityFragmentDevicesTrusted = mainActivityFragmentDevicesTrusted;
    }

    public DeviceOtherModel getDeviceOtherModel(){
        if(mainActivityFragmentDevicesOther == null || mainActivityFragmentDevicesOther.getDeviceModel() == null) return null;
        return mainActivityFragmentDevicesOther.getDeviceModel();
    }

    public void setFragmentDevicesOther(MainActivityFragmentDevicesOther mainActivityFragmentDevicesOther){
        this.mainActivityFragmentDevicesOther = mainActivityFragmentDevicesOther;
    }


    public MessageModel getMessageModel(){
        if(mainActivityFragmentMessages == null || mainActivityFragmentMessages.getMessageModel() == null) return null;
        return mainActivityFragmentMessages.getMessageModel();
    }

    public void setFragmentMessages(MainActivityFragmentMessages mainActivityFragmentMessages){
        this.mainActivityFragmentMessages = mainActivityFragmentMessages;
    }

    public void setFragmentTest(MainActivityFragmentTest mainActivityFragmentTest){
        this.mainActivityFragmentTest = mainActivityFragmentTest;
    }

    public MainDrawerModel getMainDrawerModel(){
        return mainDrawerModel;
    }

    /**
     * The back key first closes an open drawer, then clears any message selection on the messages
     * tab, and only then falls back to the base behaviour. Any throwable yields false.
     */
    @Override
    public boolean previousPage(int keyCode, KeyEvent event){
        try {

            if (mainDrawerModel != null && mainDrawerModel.isDrawerOpen()) {
                mainDrawerModel.hideDrawer();
                return true;
            }else if(isMessagesVisible() && getMessageModel() != null && getMessageModel().getSelectedMessage().size() > 0) {
                getMessageModel().hideShare();
                getMessageModel().hideCopy();
                getMessageModel().inputHint4Text();
                getMessageModel().resetSelectedMessage();
                return true;
            }else{
                return super.previousPage(keyCode, event);
            }
        }catch(Throwable t){
            return false;
        }
    }

    /**
     * False before the layout exists; otherwise true only when tab 0 is selected.
     */
    public boolean isMessagesVisible(){
        if(tabLayout == null) return false;
        return tabLayout.getSelectedTabPosition() == 0;
    }

    /**
     * The PopupMenu inflates the menu and receives clicks, while a MenuPopupHelper over the same
     * menu does the showing so icons are forced visible.
     */
    private void createMenu(View view){
        toolbarMenu = new PopupMenu(ActivityBroker.getInstance().getActivity(), view);
        MenuInflater inflater = toolbarMenu.getMenuInflater();
        inflater.inflate(MyResources.getMenu("main_activity_menu", activity), toolbarMenu.getMenu());
        toolbarMenu.setOnMenuItemClickListener(this);

        menuHelper = new MenuPopupHelper(activity, (MenuBuilder) toolbarMenu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
    }

    /**
     * The message tab shows the three delete actions and hides refresh and ping; any other tab
     * shows the reverse.
     */
    public void showMenu(){
        if(isMessagesVisible()) {
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllMessages", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllNonTextMessages", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteNotificationsMessages", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionRefreshDevices", activity)).setVisible(false);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionPingIP", activity)).setVisible(false);
        }else {
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionRefreshDevices", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionPingIP", activity)).setVisible(true);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllMessages", activity)).setVisible(false);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteAllNonTextMessages", activity)).setVisible(false);
            toolbarMenu.getMenu().findItem(MyResources.getId("menuActionDeleteNotificationsMessages", activity)).setVisible(false);
        }
        menuHelper.show();
    }

    @Override
    protected boolean showConnectionError(){
        return false;
    }

    private void hideMessageActionsContainer(){
        if(messageActionsContainer != null) messageActionsContainer.setVisibility(View.GONE);
    }
    private void showMessageActionsContainer(){
        if(messageActionsContainer != null) messageActionsContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Selecting a tab fires the listener, so these also save the tab and toggle the message
     * actions bar.
     */
    public void showMessagesTab(){
        if(tabLayout != null) tabLayout.getTabAt(0).select();
    }

    public void showAuthorizedDevicesTab(){
        if(tabLayout != null) tabLayout.getTabAt(1).select();
    }

    public void showOtherDevicesTab(){
        if(tabLayout != null) tabLayout.getTabAt(2).select();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public MainActivityFragmentTest getMainActivityFragmentTest() {
        return mainActivityFragmentTest;
    }
}
