/*
 * Binds a list of Device objects into RecyclerView rows for devices that are not yet authorized,
 * and routes taps on a row to device actions. The constructor resolves drawables, strings, theme
 * colors and a pixel margin once. onCreateViewHolder inflates a row, whose holder wires its
 * listeners a single time; onBindViewHolder then sets the holder's current device and redraws the
 * icon, status and action panel from it. The dots menu and the long-press menus are built by
 * showPopupMenu and showFilesPopupMenu, and their listener classes block, unblock, authorize or
 * open FilesActivity. Block and unblock change the Device and then call notifyDataSetChanged, so
 * every row is redrawn from the updated objects.
 */
package net.telrovex.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

public final class DeviceUnauthorizedAdapter extends RecyclerView.Adapter<DeviceUnauthorizedAdapter.DeviceViewHolder> {

    /**
     * Used only as the log tag for MyLog.e in the menu listener and the authorize path.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final String className = getClass().getName();
    /**
     * The activity given to the constructor serves both for resource lookups by name through
     * MyResources and as the Context for popups and the FilesActivity launch.
     */
    private Activity context;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly, so any
     * change to the list must be followed by a notify call on this adapter.
     */
    private List<Device> devices;
    /**
     * These drawables and the strings below are loaded once in the constructor and shared by every
     * bound row.
     */
    private Drawable deviceAndroid;
    private Drawable devicePc;
    private Drawable deviceBlocked;
    private String offline;
    private String online;
    private String blocked;
    /**
     * Colors resolved from theme attributes in the constructor: deviceOnline and deviceOffline
     * fill the status circle, and the two text colors tint the status line.
     */
    private int deviceOffline;
    private int deviceOnline;
    private int deviceOnlineTextColor;
    private int deviceOfflineTextColor;
    /**
     * Pixel margin placed under the last row only.
     */
    private int bottomMargin;

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind, and every listener reads it at click time, so a recycled holder acts
         * on the device it currently shows rather than the one it first showed.
         */
        Device device;
        View itemView;
        /**
         * Lets the listeners reach the adapter's private popup and authorize methods.
         */
        DeviceUnauthorizedAdapter adapter;
        ImageView deviceUnauthorizedDots;
        ImageView deviceUnauthorizedArrowDown;
        ImageView deviceUnauthorizedArrowUp;
        CircleImageView deviceStatusImage;
        ImageButton deviceUnauthorizedPoke;
        ImageButton deviceUnauthorizedSendFile;
        ImageButton deviceUnauthorizedSendMessage;
        View deviceUnauthorizedActionsPanel;
        TextView deviceUnauthorizedStatusString;
        TextView deviceUnauthorizedName;
        ViewGroup deviceUnauthorizedContainer;
        CardView deviceUnauthorizedCard;
        ImageView deviceUnauthorizedSendClipboard;

        /**
         * Looks up each child view by resource name through the outer adapter's context, then
         * attaches the handlers once; because the handlers read the device field only when
         * clicked, rebinding needs no new listeners.
         */
        DeviceViewHolder(View itemView, final DeviceUnauthorizedAdapter adapter) {
            super(itemView);
            this.itemView = itemView;
            this.adapter = adapter;
            deviceStatusImage = (CircleImageView) itemView.findViewById(MyResources.getId("deviceUnauthorizedStatus", context));
            deviceUnauthorizedStatusString = (TextView) itemView.findViewById(MyResources.getId("deviceUnauthorizedStatusString", context));
            deviceUnauthorizedName = (TextView) itemView.findViewById(MyResources.getId("deviceUnauthorizedName", context));
            deviceUnauthorizedPoke = (ImageButton) itemView.findViewById(MyResources.getId("deviceUnauthorizedPoke", context));
            deviceUnauthorizedSendFile = (ImageButton) itemView.findViewById(MyResources.getId("deviceUnauthorizedSendFile", context));
            deviceUnauthorizedActionsPanel = itemView.findViewById(MyResources.getId("deviceUnauthorizedActionsPanel", context));
            deviceUnauthorizedArrowDown = (ImageView) itemView.findViewById(MyResources.getId("deviceUnauthorizedArrowDown", context));
            deviceUnauthorizedArrowUp = (ImageView) itemView.findViewById(MyResources.getId("deviceUnauthorizedArrowUp", context));
            deviceUnauthorizedSendMessage = (ImageButton) itemView.findViewById(MyResources.getId("deviceUnauthorizedSendMessage", context));
            deviceUnauthorizedCard = (CardView) itemView.findViewById(MyResources.getId("deviceUnauthorizedCard", context));
            deviceUnauthorizedContainer = (ViewGroup) itemView.findViewById(MyResources.getId("deviceUnauthorizedContainer", context));
            deviceUnauthorizedDots = (ImageView) itemView.findViewById(MyResources.getId("deviceUnauthorizedDots", context));
            deviceUnauthorizedSendClipboard = (ImageView) itemView.findViewById(MyResources.getId("deviceUnauthorizedSendClipboard", context));

            // The dots open the authorize, block and unblock menu built in showPopupMenu.
            deviceUnauthorizedDots.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    adapter.showPopupMenu(v, device);
                }
            });

            // The toast is shown before sendPoke is called, so it appears whatever the send does.
            deviceUnauthorizedPoke.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MyInfo.showToastShort("\"" + Utils.getDeviceName(device) + "\" " + MyResources.getString("poke_delivered", context), context);
                    DeviceManager.getInstance().sendPoke(device);
                }
            });

            deviceUnauthorizedSendFile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The file browser opens on the activity from ActivityBroker, not the
                    // adapter's context, and is labelled with the edited name when one is set,
                    // else with the device's own name.
                    Activity activity = ActivityBroker.getInstance().getActivity();
                    String editedName = device.getEditedName();
                    String name = (Miscellaneous.isEmpty(editedName) ? device.getName() : editedName);
                    FileModel.openFileBrowser(device.getId(), name, activity);
                }
            });

            deviceUnauthorizedSendFile.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    adapter.showFilesPopupMenu(v, device);
                    return true;
                }
            });

            deviceUnauthorizedSendMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Does nothing when there is no activity model or it has no message model yet.
                    MainActivityModel activityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
                    if (activityModel != null && activityModel.getMessageModel() != null) {
                        activityModel.getMessageModel().messageFromDevice(device, false);
                    }
                }
            });

            // Expanding shows the panel and dots, hides the down arrow, and records the choice on
            // the Device so onBindViewHolder restores it after the row is recycled.
            deviceUnauthorizedArrowDown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deviceUnauthorizedActionsPanel.setVisibility(View.VISIBLE);
                    deviceUnauthorizedDots.setVisibility(View.VISIBLE);
                    deviceUnauthorizedArrowDown.setVisibility(View.GONE);
                    device.setShowActions(true);
                }
            });

            // Collapsing undoes the down-arrow handler and clears the flag stored on the Device.
            deviceUnauthorizedArrowUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deviceUnauthorizedActionsPanel.setVisibility(View.GONE);
                    deviceUnauthorizedDots.setVisibility(View.GONE);
                    deviceUnauthorizedArrowDown.setVisibility(View.VISIBLE);
                    device.setShowActions(false);
                }
            });

            // A tap on the name asks to authorize the device; a long press opens the same
            // send-file menu as a long press on the send-file button.
            deviceUnauthorizedName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    adapter.authorizeDevice(device);
                }
            });

            deviceUnauthorizedName.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    adapter.showFilesPopupMenu(v, device);
                    return true;
                }
            });

            // Passes the device and the adapter's activity to this package's clipboard manager.
            deviceUnauthorizedSendClipboard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    net.telrovex.clipboard.ClipboardManager.getInstance().send(device, context);
                }
            });
        }

    }

    /**
     * Resolves every per-row resource up front so onBindViewHolder only assigns ready values.
     */
    public DeviceUnauthorizedAdapter(List<Device> list, Activity context) {
        devices = list;
        this.context = context;
        deviceAndroid = this.context.getResources().getDrawable(MyResources.getDrawable("device_android", this.context));
        devicePc = this.context.getResources().getDrawable(MyResources.getDrawable("device_pc", this.context));
        deviceBlocked = this.context.getResources().getDrawable(MyResources.getDrawable("block_white", this.context));
        offline = MyResources.getString("offline", this.context);
        online = MyResources.getString("online", this.context);
        blocked = MyResources.getString("blocked", this.context);
        // One TypedValue is reused for all four attributes, so each data value has to be read
        // right after its resolveAttribute call, before the next call overwrites it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.context.getTheme();
        theme.resolveAttribute(MyResources.getAttr("deviceOnline", this.context), typedValue, true);
        deviceOnline = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("deviceOffline", this.context), typedValue, true);
        deviceOffline = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("listItemTextColor2", this.context), typedValue, true);
        deviceOnlineTextColor = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("listItemTextColor3", this.context), typedValue, true);
        deviceOfflineTextColor = typedValue.data;
        // The 8-unit bottom margin is scaled by densityDpi / 160. For example, densityDpi 320 gives
        // 16 px and densityDpi 160 gives 8 px.
        float densityDpi = this.context.getResources().getDisplayMetrics().densityDpi;
        bottomMargin = Math.round((densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 8);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public DeviceUnauthorizedAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still lets the row's layout params be created for it.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(MyResources.getLayout("devices_unauthorized", context), viewGroup, false);
        return new DeviceViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(DeviceUnauthorizedAdapter.DeviceViewHolder holder, int position) {
        Device device = devices.get(position);
        // Assigned first because the holder's listeners act on whatever device is stored here.
        holder.device = device;
        // Only the last position gets the extra margin, and the others are reset to 0 because
        // holders are recycled: with 5 devices, position 4 gets bottomMargin and positions 0 to 3
        // get 0.
        int margin = (position == (devices.size() - 1) ? bottomMargin : 0);
        ((RecyclerView.LayoutParams) holder.deviceUnauthorizedCard.getLayoutParams()).bottomMargin = margin;
        // A banned device loses the poke, send-file and message buttons, shows the blocked icon
        // and keeps only the dots, which lead to the Unblock menu; its showActions flag is cleared
        // as well.
        if (device.isBanned()) {
            device.setShowActions(false);
            holder.deviceUnauthorizedPoke.setVisibility(View.GONE);
            holder.deviceUnauthorizedSendFile.setVisibility(View.GONE);
            holder.deviceUnauthorizedSendMessage.setVisibility(View.GONE);
            holder.deviceStatusImage.setImageDrawable(deviceBlocked);
            holder.deviceUnauthorizedActionsPanel.setVisibility(View.GONE);
            holder.deviceUnauthorizedDots.setVisibility(View.VISIBLE);
            holder.deviceUnauthorizedArrowDown.setVisibility(View.GONE);
        } else {
            // The buttons are shown again because this holder may last have displayed a banned
            // device.
            holder.deviceUnauthorizedPoke.setVisibility(View.VISIBLE);
            holder.deviceUnauthorizedSendFile.setVisibility(View.VISIBLE);
            holder.deviceUnauthorizedSendMessage.setVisibility(View.VISIBLE);
            holder.deviceUnauthorizedActionsPanel.setVisibility(View.VISIBLE);
            // Ids shorter than 32 characters get the Android icon and all others the PC icon, so a
            // 16-character id shows the Android icon and a 32-character id the PC icon.
            if (device.getId().length() < 32) {
                holder.deviceStatusImage.setImageDrawable(deviceAndroid);
            } else {
                holder.deviceStatusImage.setImageDrawable(devicePc);
            }
            // Panel, dots and down arrow follow the flag stored on the Device by the arrow
            // handlers.
            if (!device.isShowActions()) {
                holder.deviceUnauthorizedActionsPanel.setVisibility(View.GONE);
                holder.deviceUnauthorizedDots.setVisibility(View.GONE);
                holder.deviceUnauthorizedArrowDown.setVisibility(View.VISIBLE);
            } else {
                holder.deviceUnauthorizedActionsPanel.setVisibility(View.VISIBLE);
                holder.deviceUnauthorizedDots.setVisibility(View.VISIBLE);
                holder.deviceUnauthorizedArrowDown.setVisibility(View.GONE);
            }
        }
        // Online rows show the IP, or the online string when the IP is empty, with the blocked
        // string and a space in front for a banned device, so a banned device with no IP reads
        // blocked + " " + online; offline rows show only the offline string, banned or not.
        if (device.isOnline()) {
            holder.deviceStatusImage.setCircleBackgroundColor(deviceOnline);
            String ip = (Miscellaneous.isEmpty(device.getIp()) ? online : device.getIp());
            if (device.isBanned()) {
                ip = blocked + " " + ip;
            }
            holder.deviceUnauthorizedStatusString.setText(ip);
            holder.deviceUnauthorizedStatusString.setTextColor(deviceOnlineTextColor);
        } else {
            holder.deviceStatusImage.setCircleBackgroundColor(deviceOffline);
            holder.deviceUnauthorizedStatusString.setText(offline);
            holder.deviceUnauthorizedStatusString.setTextColor(deviceOfflineTextColor);
        }
        // The name comes from Utils.getDeviceName, the same text used in the poke toast.
        holder.deviceUnauthorizedName.setText(Utils.getDeviceName(device));
        if (Build.VERSION.SDK_INT < 21) {
            ((RecyclerView.LayoutParams) holder.deviceUnauthorizedCard.getLayoutParams()).topMargin = 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Shows the row menu with icons forced visible through MenuPopupHelper, so only
     * menuHelper.show is called. A blocked device sees only Unblock. Any other device sees
     * Authorize and Block but not Unblock.
     */
    private void showPopupMenu(View v, Device device) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MyResources.getMenu("device_unauthorized_menu", context), popup.getMenu());
        popup.setOnMenuItemClickListener(new UnauthorizedMenuClickListener(device));
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        if (device.isBanned()) {
            popup.getMenu().findItem(MyResources.getId("menuActionAddToAuthorized", context)).setVisible(false);
            popup.getMenu().findItem(MyResources.getId("menuActionBlock", context)).setVisible(false);
            popup.getMenu().findItem(MyResources.getId("menuActionUnblock", context)).setVisible(true);
        } else {
            popup.getMenu().findItem(MyResources.getId("menuActionAddToAuthorized", context)).setVisible(true);
            popup.getMenu().findItem(MyResources.getId("menuActionBlock", context)).setVisible(true);
            popup.getMenu().findItem(MyResources.getId("menuActionUnblock", context)).setVisible(false);
        }
        menuHelper.show();
    }

    /**
     * Handles the items of device_unauthorized_menu for the device captured when the menu was
     * built.
     */
    class UnauthorizedMenuClickListener implements PopupMenu.OnMenuItemClickListener {

        private Device device;

        public UnauthorizedMenuClickListener(Device device) {
            this.device = device;
        }

        /**
         * Item ids are looked up by name on each click; an unmatched id returns false so the click
         * is not consumed, and a matched item returns true even when its action threw and was
         * logged.
         */
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == MyResources.getId("menuActionAddToAuthorized", context)) {
                authorizeDevice(device);
            } else if (item.getItemId() == MyResources.getId("menuActionBlock", context)) {
                try {
                    // The Device is updated before DeviceManager and before notifyDataSetChanged,
                    // so the full redraw picks up the blocked icon and hidden actions from
                    // onBindViewHolder.
                    device.setShowActions(false);
                    device.setBanned(true);
                    DeviceManager.getInstance().addBanned(device);
                    notifyDataSetChanged();
                } catch (Throwable t) {
                    MyLog.e(className, "onMenuItemClick", t);
                }
            } else if (item.getItemId() == MyResources.getId("menuActionUnblock", context)) {
                try {
                    // Unblocking opens the action panel again and removes the ban by id rather
                    // than by Device object.
                    device.setShowActions(true);
                    device.setBanned(false);
                    DeviceManager.getInstance().removeBanned(device.getId());
                    notifyDataSetChanged();
                } catch (Throwable t) {
                    MyLog.e(className, "onMenuItemClick", t);
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Asks for a yes or no on the activity from ActivityBroker; with no activity, or if building
     * the dialog throws, nothing happens and nothing is logged.
     */
    private void authorizeDevice(final Device device) {
        try {
            final Activity activity = ActivityBroker.getInstance().getActivity();
            if (activity != null) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // On yes, a failure in addAuthorized is ignored and the device
                                // page still opens.
                                try {
                                    DeviceManager.getInstance().addAuthorized(device);
                                } catch (Throwable t) {
                                }
                                try {
                                    // The thread only posts back to the UI thread, where
                                    // DeviceActivity is started with the device id and the
                                    // show_tab_settings_on_add tab key and the main model then
                                    // switches to its authorized devices tab.
                                    Thread thread = new Thread(new Runnable() {
                                        public void run() {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Intent intent = new Intent(activity, DeviceActivity.class);
                                                    intent.putExtra("deviceId", device.getId());
                                                    intent.putExtra("show_tab_key", "show_tab_settings_on_add");
                                                    activity.startActivity(intent);
                                                    ((MainActivityModel) ActivityBroker.getInstance().getActivityModel()).showAuthorizedDevicesTab();
                                                }
                                            });
                                        }
                                    });
                                    thread.start();
                                } catch (Throwable t) {
                                    MyLog.e(className, "authorizeDevice", t);
                                }
                                break;
                            // No does nothing further; the dialog just closes.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                        .setTitle(MyResources.getString("device_authorize_device_title", context))
                        .setMessage(MyResources.getString("device_authorize_device_question", context))
                        .setPositiveButton(android.R.string.yes, dialogClickListener)
                        .setNegativeButton(android.R.string.no, dialogClickListener)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Maps a send-file menu item to the type string that FilesActivity receives.
     */
    class FilesMenuClickListener implements PopupMenu.OnMenuItemClickListener {

        private Device device;

        public FilesMenuClickListener(Device device) {
            this.device = device;
        }

        /**
         * Photo gives "photo", music "music", movie "video", document "document" and downloads
         * "downloads"; any other id returns false with no launch. The extras carry the type, the
         * device id and the edited name when it is not empty, else the device's name.
         */
        public boolean onMenuItemClick(MenuItem item) {
            String filesType;
            if (item.getItemId() == MyResources.getId("menuActionSendPhoto", context)) {
                filesType = "photo";
            } else if (item.getItemId() == MyResources.getId("menuActionSendMusic", context)) {
                filesType = "music";
            } else if (item.getItemId() == MyResources.getId("menuActionSendMovie", context)) {
                filesType = "video";
            } else if (item.getItemId() == MyResources.getId("menuActionSendDocument", context)) {
                filesType = "document";
            } else if (item.getItemId() == MyResources.getId("menuActionSendDownloads", context)) {
                filesType = "downloads";
            } else {
                return false;
            }
            Intent intent = new Intent(context, FilesActivity.class);
            intent.putExtra("type", filesType);
            intent.putExtra("deviceId", device.getId());
            String editedName = device.getEditedName();
            intent.putExtra("deviceName", (Miscellaneous.isEmpty(editedName) ? device.getName() : editedName));
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Builds the send-file menu with icons forced visible in the same way as showPopupMenu, with
     * every item left visible; long presses on the send-file button and on the device name open
     * it.
     */
    private void showFilesPopupMenu(View v, Device device) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MyResources.getMenu("device_send_file_menu", context), popup.getMenu());
        popup.setOnMenuItemClickListener(new FilesMenuClickListener(device));
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
    }

}
