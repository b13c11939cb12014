/*
 * Binds a list of authorized devices to cards in a RecyclerView and wires each card's buttons to
 * device actions. The constructor loads every icon, string and theme colour once. onBindViewHolder
 * then picks among them for each row: status, battery, up to six disks and temperature. Each
 * DeviceViewHolder finds its views and installs its click listeners once, in its constructor. The
 * listeners read the holder's device field when clicked, so they always act on whichever device
 * was bound last. Actions open other activities with a "deviceId" extra, show popup menus or
 * confirm dialogs, or call into DeviceManager and ClipboardManager.
 */
package net.telrovex.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.FileModel;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.MainActivityModel;
import net.telrovex.activity.RemoteControlActivity;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.utils.Constants;

/**
 * Every row uses the same layout and one view type, and rows are rebuilt entirely from the Device
 * each time they are bound.
 */
public final class DeviceAuthorizedAdapter extends RecyclerView.Adapter<DeviceAuthorizedAdapter.DeviceViewHolder> {
    private static final String className = DeviceAuthorizedAdapter.class.getName();
    /**
     * Held by reference and not copied, so getItemCount and onBindViewHolder always read its
     * current contents. The RecyclerView only redraws after the adapter is notified of a change.
     */
    private List<Device> devices;
    /**
     * Supplies resources, themes and the starting context for intents. Some handlers use
     * ActivityBroker's current activity instead.
     */
    private Activity activity;
    private Drawable deviceAndroid;
    private Drawable devicePc;
    private String offline;
    private String online;
    /**
     * Battery icons for a device that is not charging. setBattery chooses one by level band.
     */
    private Drawable batteryFull;
    private Drawable battery20;
    private Drawable battery30;
    private Drawable battery50;
    private Drawable battery60;
    private Drawable battery80;
    private Drawable battery90;

    /**
     * Same bands as the plain battery icons, used while isBatteryCharging is true.
     */
    private Drawable batteryFullCharging;
    private Drawable battery20Charging;
    private Drawable battery30Charging;
    private Drawable battery50Charging;
    private Drawable battery60Charging;
    private Drawable battery80Charging;
    private Drawable battery90Charging;

    /**
     * INT and SDC disks get their own icons; any other disk name uses hardDisk.
     */
    private Drawable internalStorage;
    private Drawable sdcard;
    private Drawable hardDisk;
    /**
     * Resolved colour values (ARGB data from the theme) and the pixel margin for the last card,
     * all set once in the constructor.
     */
    private int deviceOnline,deviceOffline,deviceOnlineTextColor,deviceOfflineTextColor,bottomMargin;

    /**
     * Loads all resources up front, so binding a row does no resource lookups. The same Drawable
     * objects are then shared by every row that shows them. Resource ids are resolved by name
     * through MyResources, so these names must exist in the app's resources.
     */
    public DeviceAuthorizedAdapter(List<Device> devices, Activity activity) {
        super();
        this.devices = devices;
        this.activity = activity;

        deviceAndroid = this.activity.getResources().getDrawable(MyResources.getDrawable("device_android",this.activity));
        devicePc = this.activity.getResources().getDrawable(MyResources.getDrawable("device_pc",this.activity));
        offline = MyResources.getString("offline",this.activity);
        online = MyResources.getString("online",this.activity);
        batteryFull = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_full",this.activity));
        battery20 = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_20",this.activity));
        battery30 = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_30",this.activity));
        battery50 = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_50",this.activity));
        battery60 = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_60",this.activity));
        battery80 = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_80",this.activity));
        battery90 = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_90",this.activity));

        batteryFullCharging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_full",this.activity));
        battery20Charging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_20",this.activity));
        battery30Charging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_30",this.activity));
        battery50Charging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_50",this.activity));
        battery60Charging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_60",this.activity));
        battery80Charging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_80",this.activity));
        battery90Charging = this.activity.getResources().getDrawable(MyResources.getDrawable("battery_charging_90",this.activity));

        internalStorage = this.activity.getResources().getDrawable(MyResources.getDrawable("storage",this.activity));
        sdcard = this.activity.getResources().getDrawable(MyResources.getDrawable("sd_storage",this.activity));
        hardDisk = this.activity.getResources().getDrawable(MyResources.getDrawable("harddisk",this.activity));
        // One TypedValue is reused for the four lookups below. Each resolveAttribute call
        // overwrites it, so each colour must be copied into its field before the next lookup.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.activity.getTheme();

        theme.resolveAttribute(MyResources.getAttr("deviceOnline",this.activity), typedValue, true);
        deviceOnline =  typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("deviceOffline",this.activity), typedValue, true);
        deviceOffline =  typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("listItemTextColor2",this.activity), typedValue, true);
        deviceOnlineTextColor =  typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("listItemTextColor3",this.activity), typedValue, true);
        deviceOfflineTextColor =  typedValue.data;
        // 8dp extra margin below the last card
        float dp = activity.getResources().getDisplayMetrics().density;
        // With density 2.0 the margin is 16 px; with density 3.0 it is 24 px. The value
        // is computed once, so it is not updated for a later change in display metrics.
        bottomMargin = Math.round(dp * 8.0F);
    }

    /**
     * The list size is read on every call, so the row count always follows the shared list.
     */
    @Override
    public int getItemCount() {
        return devices.size();
    }


    /**
     * The view type argument is ignored, because getItemViewType keeps the default single type.
     * Passing false for attachToRoot leaves attaching the view to the RecyclerView.
     */
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(MyResources.getLayout("devices_authorized", activity), viewGroup, false);
        return new DeviceViewHolder(v,this);
    }

    /**
     * Holders are recycled, so every visual property set for one state is also reset in the
     * opposite branch. Otherwise a recycled card would keep the margin, visibility or colour of
     * the device it showed before.
     */
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int i) {
        Device device = devices.get(i);
        // The holder's listeners read this field when clicked, so it must be set before any click
        // can reach the row.
        holder.device = device;
        // Only the final position gets the extra space; every other row is set back to 0. Example:
        // with 5 devices, only position 4 gets the margin. A recycled former-last card loses its
        // margin when bound to an earlier position.
        int bottomMargin = 0;
        if(i==devices.size()-1){
            bottomMargin = this.bottomMargin;
        }
        ((RecyclerView.LayoutParams) holder.deviceAuthorizedCard.getLayoutParams()).bottomMargin = bottomMargin;
        // The icon depends only on what VersionUtils.isAndroid says about the device id,
        // independent of online state. The circle colour set below carries the status.
        if(VersionUtils.isAndroid(device.getId())){
            holder.deviceStatusImage.setImageDrawable(deviceAndroid);
        }else{
            holder.deviceStatusImage.setImageDrawable(devicePc);
        }
        if(device.isOnline()){
            holder.deviceStatusImage.setCircleBackgroundColor(deviceOnline);
            // An online device with a known IP shows the IP in place of the generic "online" text.
            if(Miscellaneous.isEmpty(device.getIp()))holder.deviceAuthorizedStatusString.setText(online);
            else holder.deviceAuthorizedStatusString.setText(device.getIp());
            holder.deviceAuthorizedStatusString.setTextColor(deviceOnlineTextColor);
            // INVISIBLE, not GONE, for the buttons, so the card keeps its layout whether they show
            // or not. Only the info panel collapses, when offline.
            holder.deviceAuthorizedSendFile.setVisibility(View.VISIBLE);
            holder.deviceAuthorizedSendClipboard.setVisibility(View.VISIBLE);
            // The remote-control button is shown only when the device is online and
            // Utils.hasRemoteInput accepts it. So an online device can still have it hidden.
            if(Utils.hasRemoteInput(device))holder.deviceAuthorizedRC.setVisibility(View.VISIBLE);
            else holder.deviceAuthorizedRC.setVisibility(View.INVISIBLE);
            holder.deviceAuthorizedInfoPanel.setVisibility(View.VISIBLE);
        }else{
            holder.deviceStatusImage.setCircleBackgroundColor(deviceOffline);
            holder.deviceAuthorizedStatusString.setText(offline);
            holder.deviceAuthorizedStatusString.setTextColor(deviceOfflineTextColor);
            holder.deviceAuthorizedSendFile.setVisibility(View.INVISIBLE);
            holder.deviceAuthorizedSendClipboard.setVisibility(View.INVISIBLE);
            holder.deviceAuthorizedRC.setVisibility(View.INVISIBLE);
            // Hiding the info panel also hides battery, disk and temperature. The setters below
            // still update its children, so they are ready when the device comes back online.
            holder.deviceAuthorizedInfoPanel.setVisibility(View.GONE);
        }
        holder.deviceAuthorizedName.setText(Utils.getDeviceName(device));
        // The expanded or collapsed state comes from the Device, which the arrow handlers update
        // through DeviceManager. This keeps the state across recycling.
        if(!device.isShowActions()){
            holder.deviceAuthorizedActionsPanel.setVisibility(View.GONE);
            holder.deviceAuthorizedDots.setVisibility(View.GONE);
            holder.deviceAuthorizedArrowDown.setVisibility(View.VISIBLE);
        }else{
            holder.deviceAuthorizedActionsPanel.setVisibility(View.VISIBLE);
            holder.deviceAuthorizedDots.setVisibility(View.VISIBLE);
            holder.deviceAuthorizedArrowDown.setVisibility(View.GONE);
        }

        // These three calls only fill the info panel's children, so their order does not matter.
        setBattery(device,holder);

        setDisks(device, holder);

        setTemperature(device, holder);

        // Removes the card's top margin on API levels below 21. On 21 and above the margin from
        // the layout is left as it is.
        if(Build.VERSION.SDK_INT<21){
            ((RecyclerView.LayoutParams) holder.deviceAuthorizedCard.getLayoutParams()).topMargin = 0;
        }
    }

    /**
     * Hides the panel when the level is below 1, otherwise shows the level as a rounded
     * percentage. It then picks an icon from the same bands for both charging states.
     */
    private void setBattery(Device device, DeviceViewHolder holder) {
        // A level of 0 or any negative value hides the panel; the level is not checked against an
        // upper limit.
        if(device.getBatteryLevel()<1){
            holder.deviceAuthorizedBatteryPanel.setVisibility(View.GONE);
        }else{
            holder.deviceAuthorizedBatteryPanel.setVisibility(View.VISIBLE);
            // If the level is fractional, the rounded text and the icon can differ. For example,
            // 99.6 reads "100%" but is not exactly 100, so it falls in the 90 band.
            holder.deviceAuthorizedBatteryText.setText(Math.round(device.getBatteryLevel())+"%");
            if(!device.isBatteryCharging()) {
                // Bands use strict greater-than, so boundary values drop a band. Examples: 100
                // gives the full icon, 95 gives 90, exactly 90 gives 80, 70 gives 60, 55 gives 50,
                // 40 gives 30, and anything from 1 to 30 gives the 20 icon.
                if (device.getBatteryLevel() == 100)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(batteryFull);
                else if (device.getBatteryLevel() > 90)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery90);
                else if (device.getBatteryLevel() > 80)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery80);
                else if (device.getBatteryLevel() > 60)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery60);
                else if (device.getBatteryLevel() > 50)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery50);
                else if (device.getBatteryLevel() > 30)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery30);
                else
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery20);
            }else{
                // Mirrors the non-charging bands exactly, swapping in the charging icons; the
                // worked boundaries above apply unchanged.
                if (device.getBatteryLevel() == 100)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(batteryFullCharging);
                else if (device.getBatteryLevel() > 90)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery90Charging);
                else if (device.getBatteryLevel() > 80)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery80Charging);
                else if (device.getBatteryLevel() > 60)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery60Charging);
                else if (device.getBatteryLevel() > 50)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery50Charging);
                else if (device.getBatteryLevel() > 30)
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery30Charging);
                else
                    holder.deviceAuthorizedBatteryIcon.setImageDrawable(battery20Charging);
            }
        }
    }

    /**
     * Fills disk slots from position 0 in list order, up to six. Every slot beyond the list size
     * is hidden so a recycled card does not show the previous device's disks.
     */
    private void setDisks(Device device, DeviceViewHolder holder){
        // A null or empty name list hides all six slots, and the fill list is not read at all.
        if(device.getDisksName()==null||device.getDisksName().isEmpty()){
            holder.deviceAuthorizedDisk1Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk2Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk3Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk4Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk5Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk6Panel.setVisibility(View.GONE);
            return;
        }
        // The branches differ only in how many slots they fill. Example: 3 names fill slots 1 to 3
        // with indexes 0 to 2, and slots 4 to 6 are hidden.
        if(device.getDisksName().size() ==1){
            setDiskInfo(device, holder.deviceAuthorizedDisk1Panel, holder.deviceAuthorizedDisk1Icon,
                    holder.deviceAuthorizedDisk1Text, 0);
            holder.deviceAuthorizedDisk2Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk3Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk4Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk5Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk6Panel.setVisibility(View.GONE);
        }else if(device.getDisksName().size() ==2){
            setDiskInfo(device, holder.deviceAuthorizedDisk1Panel, holder.deviceAuthorizedDisk1Icon,
                    holder.deviceAuthorizedDisk1Text, 0);
            setDiskInfo(device, holder.deviceAuthorizedDisk2Panel, holder.deviceAuthorizedDisk2Icon,
                    holder.deviceAuthorizedDisk2Text, 1);
            holder.deviceAuthorizedDisk3Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk4Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk5Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk6Panel.setVisibility(View.GONE);
        }else if(device.getDisksName().size() ==3){
            setDiskInfo(device, holder.deviceAuthorizedDisk1Panel, holder.deviceAuthorizedDisk1Icon,
                    holder.deviceAuthorizedDisk1Text, 0);
            setDiskInfo(device, holder.deviceAuthorizedDisk2Panel, holder.deviceAuthorizedDisk2Icon,
                    holder.deviceAuthorizedDisk2Text, 1);
            setDiskInfo(device, holder.deviceAuthorizedDisk3Panel, holder.deviceAuthorizedDisk3Icon,
                    holder.deviceAuthorizedDisk3Text, 2);
            holder.deviceAuthorizedDisk4Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk5Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk6Panel.setVisibility(View.GONE);
        }else if(device.getDisksName().size() ==4){
            setDiskInfo(device, holder.deviceAuthorizedDisk1Panel, holder.deviceAuthorizedDisk1Icon,
                    holder.deviceAuthorizedDisk1Text, 0);
            setDiskInfo(device, holder.deviceAuthorizedDisk2Panel, holder.deviceAuthorizedDisk2Icon,
                    holder.deviceAuthorizedDisk2Text, 1);
            setDiskInfo(device, holder.deviceAuthorizedDisk3Panel, holder.deviceAuthorizedDisk3Icon,
                    holder.deviceAuthorizedDisk3Text, 2);
            setDiskInfo(device, holder.deviceAuthorizedDisk4Panel, holder.deviceAuthorizedDisk4Icon,
                    holder.deviceAuthorizedDisk4Text, 3);
            holder.deviceAuthorizedDisk5Panel.setVisibility(View.GONE);
            holder.deviceAuthorizedDisk6Panel.setVisibility(View.GONE);
        }else if(device.getDisksName().size() ==5){
            setDiskInfo(device, holder.deviceAuthorizedDisk1Panel, holder.deviceAuthorizedDisk1Icon,
                    holder.deviceAuthorizedDisk1Text, 0);
            setDiskInfo(device, holder.deviceAuthorizedDisk2Panel, holder.deviceAuthorizedDisk2Icon,
                    holder.deviceAuthorizedDisk2Text, 1);
            setDiskInfo(device, holder.deviceAuthorizedDisk3Panel, holder.deviceAuthorizedDisk3Icon,
                    holder.deviceAuthorizedDisk3Text, 2);
            setDiskInfo(device, holder.deviceAuthorizedDisk4Panel, holder.deviceAuthorizedDisk4Icon,
                    holder.deviceAuthorizedDisk4Text, 3);
            setDiskInfo(device, holder.deviceAuthorizedDisk5Panel, holder.deviceAuthorizedDisk5Icon,
                    holder.deviceAuthorizedDisk5Text, 4);
            holder.deviceAuthorizedDisk6Panel.setVisibility(View.GONE);
        }else if(device.getDisksName().size() >=6){
            setDiskInfo(device, holder.deviceAuthorizedDisk1Panel, holder.deviceAuthorizedDisk1Icon,
                    holder.deviceAuthorizedDisk1Text, 0);
            setDiskInfo(device, holder.deviceAuthorizedDisk2Panel, holder.deviceAuthorizedDisk2Icon,
                    holder.deviceAuthorizedDisk2Text, 1);
            setDiskInfo(device, holder.deviceAuthorizedDisk3Panel, holder.deviceAuthorizedDisk3Icon,
                    holder.deviceAuthorizedDisk3Text, 2);
            setDiskInfo(device, holder.deviceAuthorizedDisk4Panel, holder.deviceAuthorizedDisk4Icon,
                    holder.deviceAuthorizedDisk4Text, 3);
            setDiskInfo(device, holder.deviceAuthorizedDisk5Panel, holder.deviceAuthorizedDisk5Icon,
                    holder.deviceAuthorizedDisk5Text, 4);
            setDiskInfo(device, holder.deviceAuthorizedDisk6Panel, holder.deviceAuthorizedDisk6Icon,
                    holder.deviceAuthorizedDisk6Text, 5);
        }

    }

    /**
     * Draws one disk slot from index i of the device's parallel name and fill lists. The fill list
     * must have an entry at every index the name list has, since get(i) is called on it first.
     */
    private void setDiskInfo(Device device, ViewGroup panel, ImageView icon,
                             TextView text, int i) {
        // A fill of -1 hides the slot even though a name exists at that index, so fewer slots can
        // show than names.
        if(device.getDisksFill().get(i)==-1){
            panel.setVisibility(View.GONE);
        }else {
            panel.setVisibility(View.VISIBLE);
            String name = device.getDisksName().get(i);
            // INT and SDC show only the percentage, because the icon already tells them apart.
            // Example: INT at 45 shows "45%" with the internal storage icon.
            if("INT".equals(name)||"SDC".equals(name)){
                text.setText(device.getDisksFill().get(i) + "%");
                if("INT".equals(name))icon.setImageDrawable(internalStorage);
                else if("SDC".equals(name))icon.setImageDrawable(sdcard);
            }else{
                // Any other name is shown before its percentage, e.g. a disk named "D:" at 70
                // shows "D: 70%" with the hard disk icon.
                text.setText(name+" " +device.getDisksFill().get(i) + "%");
                icon.setImageDrawable(hardDisk);
            }
        }
    }

    /**
     * Reads the unit setting on every bind, so a change in the setting shows once rows are
     * rebound. Any exception is logged and the panel is left in whatever state it reached.
     */
    private void setTemperature(Device device, DeviceViewHolder holder) {
        try{
            // -1 means no reading and hides the panel; any other value, zero included, is shown.
            if(device.getTemperature()==-1){
                holder.deviceAuthorizedTemperaturePanel.setVisibility(View.GONE);
            }else {
                holder.deviceAuthorizedTemperaturePanel.setVisibility(View.VISIBLE);
                // Celsius is rounded as is, e.g. 36.6 gives "37°C"; the other unit is converted by
                // Utils.getFahrenheit before rounding.
                String temp;
                // unit 0 is Celsius, anything else Fahrenheit
                if(SettingManager.getInstance().get().getTemperatureUnit()==Constants.TEMPERATURE_CELSIUS) temp = Math.round(device.getTemperature())+"°C";
                else temp = Math.round(Utils.getFahrenheit(device.getTemperature()))+"°F";
                holder.deviceAuthorizedTemperatureText.setText(temp);
            }
        }catch(Throwable e){
            MyLog.e(className, "setTemperature", e);
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Returns the base default, so all rows share one view type and one layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * The PopupMenu is used only to inflate the menu and register the click listener. The menu is
     * shown through MenuPopupHelper, which allows icons to be forced on. The helper displays the
     * same MenuBuilder, so item clicks still reach the listener. Both classes are
     * library-restricted, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    private void showPopupMenu(View view, Device device) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MyResources.getMenu("device_authorized_menu",activity), popup.getMenu());

        // A new listener holds the device passed in, so a later rebind of the holder does not
        // change which device an open menu acts on.
        popup.setOnMenuItemClickListener(new AuthorizedMenuClickListener(device));

        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), view);
        menuHelper.setForceShowIcon(true);

        menuHelper.show();
    }

    @SuppressLint("RestrictedApi")
    private void showFilesPopupMenu(View view, Device device) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MyResources.getMenu("device_send_file_menu",activity), popup.getMenu());

        popup.setOnMenuItemClickListener(new FilesMenuClickListener(device));

        MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), view);
        menuHelper.setForceShowIcon(true);

        menuHelper.show();
    }

    /**
     * Handles the overflow menu shown by the dots button: device screen on the settings tab,
     * unauthorize, or poke.
     */
    class AuthorizedMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        private Device device;
        public AuthorizedMenuClickListener(Device device) {
            this.device = device;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Item ids are looked up by resource name on each click, so the names must match the
            // ids in the menu resource.
            if(item.getItemId()==MyResources.getId("menuActionDevice",activity)){
                openDeviceActivity(device,true);
            }else if(item.getItemId()==MyResources.getId("menuActionRemoveFromAuthorized",activity)){
                unauthorizeDevice(device);
            }else if(item.getItemId()==MyResources.getId("menuActionPoke",activity)){
                sendPoke(device);
            }else{
                // Unknown items return false so the click is left unhandled; every matched item
                // returns true.
                return false;
            }
            return true;
        }
    }

    /**
     * Starts the file screen filtered to one content category chosen from the long-press send
     * menu.
     */
    class FilesMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        private Device device;
        public FilesMenuClickListener(Device device) {
            this.device = device;
        }
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each menu item maps to a category string passed as the "type" extra. An item outside
            // the six leaves the method before any intent is built.
            String type;
            if(item.getItemId()==MyResources.getId("menuActionSendPhoto",activity)){
                type = "photo";
            }else if(item.getItemId()==MyResources.getId("menuActionSendMusic",activity)){
                type = "music";
            }else if(item.getItemId()==MyResources.getId("menuActionSendMovie",activity)){
                type = "video";
            }else if(item.getItemId()==MyResources.getId("menuActionSendDocument",activity)){
                type = "document";
            }else if(item.getItemId()==MyResources.getId("menuActionSendDownloads",activity)){
                type = "downloads";
            }else if(item.getItemId()==MyResources.getId("menuActionSendApk",activity)){
                type = "apps";
            }else{
                return false;
            }
            Intent intent = new Intent(activity, FilesActivity.class);
            intent.putExtra("type",type);
            intent.putExtra("deviceId",device.getId());
            // An empty edited name falls back to the device's own name, the same rule the
            // send-file button uses.
            String deviceName = device.getEditedName();
            if(Miscellaneous.isEmpty(deviceName))deviceName = device.getName();
            intent.putExtra("deviceName",deviceName);
            activity.startActivity(intent);
            return true;
        }
    }

    /**
     * Asks for confirmation before DeviceManager removes the device from the authorized set. The
     * dialog is built on ActivityBroker's current activity, while its strings come from the
     * adapter's activity. If there is no current activity, nothing happens, and any exception is
     * swallowed.
     */
    private void unauthorizeDevice(final Device device){
        try{
            Activity activity = ActivityBroker.getInstance().getActivity();
            if(activity!=null) {
                // Builds the dialog on the local activity, which shadows the field. This local
                // must not be null for the dialog to show.
                new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                        .setTitle(MyResources.getString("device_unauthorize_device_title",this.activity))
                        .setMessage(MyResources.getString("device_unauthorize_device_question",this.activity))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // Removal goes through DeviceManager only; this adapter does not edit
                            // its list or notify itself here.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DeviceManager.getInstance().removeAuthorized(device);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Dismisses with no action; the dialog closes on its own.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }catch(Throwable e){}
    }

    /**
     * Caches every row view, found by resource name, and installs all listeners once per holder.
     * Listeners read the device field at click time rather than capturing a device, so they follow
     * each rebind.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onBindViewHolder; null until the first bind.
         */
        Device device;
        DeviceAuthorizedAdapter adapter;
        View itemView;
        CircleImageView deviceStatusImage;
        TextView deviceAuthorizedStatusString;
        TextView deviceAuthorizedName;
        ImageButton deviceAuthorizedRC,deviceAuthorizedSendFile,deviceAuthorizedSendMessage,deviceAuthorizedSendClipboard;
        View deviceAuthorizedActionsPanel;
        ImageView deviceAuthorizedArrowDown;
        ImageView deviceAuthorizedArrowUp;
        CardView deviceAuthorizedCard;
        ImageView deviceAuthorizedDots;
        ViewGroup deviceAuthorizedInfoPanel;
        ViewGroup deviceAuthorizedBatteryPanel;
        ImageView deviceAuthorizedBatteryIcon;
        TextView deviceAuthorizedBatteryText;
        ViewGroup deviceAuthorizedDisk1Panel;
        ImageView deviceAuthorizedDisk1Icon;
        TextView deviceAuthorizedDisk1Text;
        ViewGroup deviceAuthorizedDisk2Panel;
        ImageView deviceAuthorizedDisk2Icon;
        TextView deviceAuthorizedDisk2Text;
        ViewGroup deviceAuthorizedDisk3Panel;
        ImageView deviceAuthorizedDisk3Icon;
        TextView deviceAuthorizedDisk3Text;
        ViewGroup deviceAuthorizedDisk4Panel;
        ImageView deviceAuthorizedDisk4Icon;
        TextView deviceAuthorizedDisk4Text;
        ViewGroup deviceAuthorizedDisk5Panel;
        ImageView deviceAuthorizedDisk5Icon;
        TextView deviceAuthorizedDisk5Text;
        ViewGroup deviceAuthorizedDisk6Panel;
        ImageView deviceAuthorizedDisk6Icon;
        TextView deviceAuthorizedDisk6Text;
        ViewGroup deviceAuthorizedTemperaturePanel;
        TextView deviceAuthorizedTemperatureText;
        /**
         * All lookups and listener setup run in a single try. If a view is missing, the fields
         * after it stay null and their listeners are never installed. The error is then reported
         * through MyLog.notification.
         */
        DeviceViewHolder(View itemView, DeviceAuthorizedAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            try {
                this.itemView = itemView;
                deviceStatusImage = (CircleImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedStatus", activity));
                deviceAuthorizedStatusString = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedStatusString", activity));
                deviceAuthorizedName = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedName", activity));
                deviceAuthorizedRC = (ImageButton) itemView.findViewById(MyResources.getId("deviceAuthorizedRC", activity));
                deviceAuthorizedSendFile = (ImageButton) itemView.findViewById(MyResources.getId("deviceAuthorizedSendFile", activity));
                deviceAuthorizedActionsPanel = itemView.findViewById(MyResources.getId("deviceAuthorizedActionsPanel", activity));
                deviceAuthorizedArrowDown = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedArrowDown", activity));
                deviceAuthorizedArrowUp = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedArrowUp", activity));
                deviceAuthorizedSendMessage = (ImageButton) itemView.findViewById(MyResources.getId("deviceAuthorizedSendMessage", activity));
                deviceAuthorizedCard = (CardView) itemView.findViewById(MyResources.getId("deviceAuthorizedCard", activity));
                deviceAuthorizedDots = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDots", activity));
                deviceAuthorizedSendClipboard = (ImageButton) itemView.findViewById(MyResources.getId("deviceAuthorizedSendClipboard", activity));
                deviceAuthorizedInfoPanel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedInfoPanel", activity));

                deviceAuthorizedBatteryPanel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedBatteryPanel", activity));
                deviceAuthorizedBatteryIcon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedBatteryIcon", activity));
                deviceAuthorizedBatteryText = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedBatteryText", activity));
                deviceAuthorizedDisk1Panel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk1Panel", activity));
                deviceAuthorizedDisk1Icon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk1Icon", activity));
                deviceAuthorizedDisk1Text = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk1Text", activity));
                deviceAuthorizedDisk2Panel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk2Panel", activity));
                deviceAuthorizedDisk2Icon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk2Icon", activity));
                deviceAuthorizedDisk2Text = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk2Text", activity));
                deviceAuthorizedDisk3Panel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk3Panel", activity));
                deviceAuthorizedDisk3Icon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk3Icon", activity));
                deviceAuthorizedDisk3Text = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk3Text", activity));
                deviceAuthorizedDisk4Panel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk4Panel", activity));
                deviceAuthorizedDisk4Icon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk4Icon", activity));
                deviceAuthorizedDisk4Text = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk4Text", activity));
                deviceAuthorizedDisk5Panel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk5Panel", activity));
                deviceAuthorizedDisk5Icon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk5Icon", activity));
                deviceAuthorizedDisk5Text = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk5Text", activity));
                deviceAuthorizedDisk6Panel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk6Panel", activity));
                deviceAuthorizedDisk6Icon = (ImageView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk6Icon", activity));
                deviceAuthorizedDisk6Text = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedDisk6Text", activity));
                deviceAuthorizedTemperaturePanel = (ViewGroup) itemView.findViewById(MyResources.getId("deviceAuthorizedTemperaturePanel", activity));
                deviceAuthorizedTemperatureText = (TextView) itemView.findViewById(MyResources.getId("deviceAuthorizedTemperatureText", activity));


                // Passes the holder's current device to the adapter's popup, which then keeps that
                // device for the life of the menu.
                deviceAuthorizedDots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.showPopupMenu(v, device);
                    }
                });

                // No online check here; binding hides this button unless the device is online and
                // has remote input.
                deviceAuthorizedRC.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, RemoteControlActivity.class);
                        intent.putExtra("deviceId", device.getId());
                        activity.startActivity(intent);
                    }
                });

                deviceAuthorizedSendFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Online state is checked again at click time, because it can change
                        // between binding and the click.
                        if (device.isOnline()) {
                            // The file browser opens from ActivityBroker's current activity, not
                            // the adapter's activity field.
                            Activity activity = ActivityBroker.getInstance().getActivity();
                            String deviceName = device.getEditedName();
                            if (Miscellaneous.isEmpty(deviceName)) deviceName = device.getName();
                            FileModel.openFileBrowser(device.getId(), deviceName, activity);
                        } else {
                            MyInfo.showToast(MyResources.getString("device_send_file_offline", activity), activity);
                        }
                    }
                });

                // A long press offers a category menu, where a plain click opens the full file
                // browser.
                deviceAuthorizedSendFile.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (device.isOnline()) {
                            showFilesPopupMenu(view, device);
                        } else {
                            MyInfo.showToast(MyResources.getString("device_send_file_offline", activity), activity);
                        }
                        // Returns true to consume the long press, so the plain click handler does
                        // not fire after it.
                        return true;
                    }
                });

                // This button's visibility is not set during binding. The handler does nothing
                // unless the broker's current model is a MainActivityModel with a message model.
                // The cast would throw if the broker returned a different model type.
                deviceAuthorizedSendMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
                        if (mainActivityModel != null && mainActivityModel.getMessageModel() != null)
                            mainActivityModel.getMessageModel().messageFromDevice(device, true);
                    }
                });

                // Expands the card at once for instant feedback, then stores the flag so later
                // binds of this device also show it expanded.
                deviceAuthorizedArrowDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceAuthorizedActionsPanel.setVisibility(LinearLayout.VISIBLE);
                        deviceAuthorizedDots.setVisibility(LinearLayout.VISIBLE);
                        deviceAuthorizedArrowDown.setVisibility(View.GONE);
                        DeviceManager.getInstance().setShowActions(device.getId(), true);
                    }
                });

                // The reverse of the expand handler: collapses the card and stores false for the
                // device id.
                deviceAuthorizedArrowUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceAuthorizedActionsPanel.setVisibility(LinearLayout.GONE);
                        deviceAuthorizedDots.setVisibility(LinearLayout.GONE);
                        deviceAuthorizedArrowDown.setVisibility(View.VISIBLE);
                        DeviceManager.getInstance().setShowActions(device.getId(), false);
                    }
                });

                deviceAuthorizedName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDeviceActivity(device, false);
                    }
                });

                // Online devices get the send-file category menu; offline ones fall back to the
                // device screen, the same as a plain click.
                deviceAuthorizedName.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (device.isOnline()) showFilesPopupMenu(view, device);
                        else openDeviceActivity(device, false);
                        return true;
                    }
                });

                // The status icon, status text and name all lead to the same device screen without
                // the settings tab.
                deviceStatusImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDeviceActivity(device, false);
                    }
                });

                deviceAuthorizedStatusString.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDeviceActivity(device, false);
                    }
                });

                // Online state is checked again at click time; offline shows a toast and sends
                // nothing.
                deviceAuthorizedSendClipboard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (device.isOnline()) {
                            ClipboardManager.getInstance().send(device, activity);
                        } else {
                            MyInfo.showToast(MyResources.getString("clipboard_send_offline", activity), activity);
                        }
                    }
                });
            } catch (Throwable e) {
                // The holder is still returned after a failure, so a partly set-up card can be
                // bound.
                MyLog.notification(className, "onStartCommand", itemView.getContext(), e);
            }
        }
    }

    /**
     * The settings-tab extra is added only when requested. Without it, the device screen gets only
     * "deviceId" and picks its own starting tab.
     */
    private void openDeviceActivity(Device device, boolean showTabSettings){
        Intent intent = new Intent(activity, DeviceActivity.class);
        intent.putExtra("deviceId",device.getId());
        if(showTabSettings)intent.putExtra("show_tab_key","show_tab_settings");
        activity.startActivity(intent);
    }


    /**
     * The "delivered" toast is shown before DeviceManager.sendPoke is called, so it does not
     * reflect the result of the send. Offline devices get a different toast and nothing is sent.
     */
    private void sendPoke(Device device) {
        if(device.isOnline()) {
            // Example: a device named Laptop gives "\"Laptop\" " followed by the poke_delivered
            // string.
            MyInfo.showToastShort("\"" + Utils.getDeviceName(device) + "\" " + MyResources.getString("poke_delivered",activity),activity);
            DeviceManager.getInstance().sendPoke(device);
        }else{
            MyInfo.showToast(MyResources.getString("device_poke_offline",activity),activity);
        }
    }
}
