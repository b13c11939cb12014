/*
 * Shows devices and group entries as selectable rows in a RecyclerView for choosing share targets.
 * The selection lives in one comma-delimited string of ids held by the adapter and read by every
 * row, e.g. ",a1,b2,"; a tap toggles one id, and a long press makes one id the sole choice or
 * clears all. After each change the string goes to ShareListenerActivityModel and the whole list
 * is rebound, so onBindViewHolder recolours each row by testing for ",id,". Theme colours and
 * icons are resolved once in the constructor and reused for every bind.
 */
package net.telrovex.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.fenletix.text.ReplaceText;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.ShareListenerActivityModel;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

public final class Device4ShareAdapter extends RecyclerView.Adapter<Device4ShareAdapter.DeviceViewHolder> {

    /**
     * Tag passed to MyLog when the holder constructor fails.
     */
    private static final String className = Device4ShareAdapter.class.getName();

    private List<Device> devices;
    private ShareListenerActivityModel shareListenerActivityModel;
    private Context context;

    /**
     * Inner (non-static) class so its handlers can read and rewrite the adapter's
     * selectedDeviceIds and call notifyDataSetChanged directly.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        TextView deviceNameText;
        CardView deviceCard;
        View deviceContainer;
        ImageView deviceImg;
        CircleImageView deviceImgCircle;

        /**
         * Set in onBindViewHolder on each bind; the click handlers read it, so it is null until
         * the row is first bound.
         */
        Device device;
        Context context;

        DeviceViewHolder(View itemView, Context context) {
            super(itemView);

            // Any failure while finding views or wiring listeners is logged rather than thrown,
            // leaving the fields after the failing step null.
            try {
                this.itemView = itemView;
                this.context = context;

                // Access every child item from the layout by the findViewById() method
                deviceNameText = itemView.findViewById(MyResources.getId("deviceName", context));
                deviceContainer = itemView.findViewById(MyResources.getId("deviceContainer", context));
                deviceCard = itemView.findViewById(MyResources.getId("deviceCard", context));
                deviceImg = itemView.findViewById(MyResources.getId("deviceImg", context));
                deviceImgCircle = itemView.findViewById(MyResources.getId("deviceImgCircle", context));

                deviceContainer.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectDevice();
                            }
                        }
                );

                // Returning true consumes the long press so the plain click listener does not also
                // fire.
                deviceContainer.setOnLongClickListener(view -> {
                    this.selectDeviceLongClick();
                    return true;
                });
            }
            catch (Throwable t) {
                MyLog.notification(className, "constructor", itemView.getContext(), t);
            }
        }

        /**
         * Toggles this row's id: ",a,b," with b tapped becomes ",a," by replacing ",b," with ",",
         * and ",a," with c tapped becomes ",a,c," by appending "c,", which needs the string to
         * already end in a comma.
         */
        public void selectDevice() {

            String deviceId = device.getId();
            String deviceIdWithComma = deviceId + ",";

            // Matching ",id," rather than "id" stops id 1 from matching inside ",12,".
            if (selectedDeviceIds.contains("," + deviceIdWithComma)) {
                selectedDeviceIds = ReplaceText.replace(selectedDeviceIds, "," + deviceIdWithComma, ",");
            }
            else {
                selectedDeviceIds += deviceIdWithComma;
            }

            // An empty selection is stored as a lone comma, the same form a long press uses for
            // nothing selected.
            if (selectedDeviceIds.length() == 0) {
                selectedDeviceIds = ",";
            }

            shareListenerActivityModel.setSelectedDeviceIds(selectedDeviceIds);

            // Rebinds every row so backgrounds and text colours follow the new selection string.
            notifyDataSetChanged();
        }

        /**
         * Long press replaces the whole selection: if this id was selected the result is ","
         * (nothing), otherwise it becomes ",id," alone, e.g. ",a,b," long-pressed on c gives
         * ",c,".
         */
        public void selectDeviceLongClick() {

            String deviceId = device.getId();
            String deviceIdWithComma = deviceId + ",";

            if (selectedDeviceIds.contains("," + deviceIdWithComma)) {
                selectedDeviceIds = ",";
            }
            else {
                selectedDeviceIds = "," + deviceIdWithComma;
            }

            shareListenerActivityModel.setSelectedDeviceIds(selectedDeviceIds);

            notifyDataSetChanged();
        }
    }

    /**
     * Shared selection state for all rows in the form ",id1,id2,"; the bind and click code only
     * ever look for ",id," inside it.
     */
    private String selectedDeviceIds;
    private Drawable deviceAndroid, devicePc;
    private Drawable deviceAuthorizedAll, deviceAuthorizedOnline;
    private Drawable deviceUnauthorizedAll, deviceAll, deviceAllOnline;
    private int background, backgroundSelected, deviceImgBG;
    private int textColor, textColorSelected;
    private int deviceOnline, deviceOffline;

    /**
     * Pixels for the last row's bottom margin: density * 8, e.g. density 3.0 gives 24 px.
     */
    private int bottomMargin;

    public Device4ShareAdapter(List<Device> devices, String selectedDeviceIds, ShareListenerActivityModel shareListenerActivityModel, Context context) {
        this.devices = devices;
        this.shareListenerActivityModel = shareListenerActivityModel;
        this.context = context;
        this.selectedDeviceIds = selectedDeviceIds;

        deviceAndroid = context.getResources().getDrawable(MyResources.getDrawable("device_android", context));
        devicePc = context.getResources().getDrawable(MyResources.getDrawable("device_pc", context));
        deviceAuthorizedAll = context.getResources().getDrawable(MyResources.getDrawable("devices_trusted", context));
        deviceAuthorizedOnline = context.getResources().getDrawable(MyResources.getDrawable("devices_trusted_online", context));
        deviceUnauthorizedAll = context.getResources().getDrawable(MyResources.getDrawable("devices_temporary", context));
        deviceAll = context.getResources().getDrawable(MyResources.getDrawable("devices_all", context));
        deviceAllOnline = context.getResources().getDrawable(MyResources.getDrawable("devices_all_online", context));

        // One TypedValue is reused for every lookup, so each colour is copied out of data right
        // after its resolveAttribute call, before the next lookup overwrites it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(MyResources.getAttr("listItemBG", context), typedValue, true);
        background = typedValue.data;

        theme.resolveAttribute(MyResources.getAttr("colorAccent", context), typedValue, true);
        backgroundSelected = typedValue.data;

        theme.resolveAttribute(MyResources.getAttr("colorPrimary", context), typedValue, true);
        deviceImgBG = typedValue.data;

        theme.resolveAttribute(MyResources.getAttr("textColor", context), typedValue, true);
        textColor = typedValue.data;

        theme.resolveAttribute(MyResources.getAttr("tabSelectedTextColor", context), typedValue, true);
        textColorSelected = typedValue.data;

        theme.resolveAttribute(MyResources.getAttr("deviceOnline", context), typedValue, true);
        deviceOnline = typedValue.data;

        theme.resolveAttribute(MyResources.getAttr("deviceOffline", context), typedValue, true);
        deviceOffline = typedValue.data;

        // 8dp bottom margin for the last item
        this.bottomMargin = Math.round (context.getResources().getDisplayMetrics().density * 8.0F);
    }

    // This method is in charge of inflating the layout
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself; the
        // layout is looked up through the adapter's context.
        View v = LayoutInflater.from(parent.getContext()).inflate(MyResources.getLayout("devices_for_share", context), parent, false);
        return new DeviceViewHolder(v, context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    // In this method, we set the data of each item to its corresponding component
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {

        int realBottomMargin;
        Device theDevice;
        String deviceId;
        CardView card;
        ViewGroup.LayoutParams layoutParameters;

        theDevice = devices.get(position);

        deviceId = "," + theDevice.getId() + ",";

        holder.device = theDevice;
        holder.deviceNameText.setText(Utils.getDeviceName(theDevice));

        card = holder.deviceCard;
        layoutParameters = card.getLayoutParams();

        // Views are recycled, so the margin is reset to 0 on every bind; otherwise a row that was
        // once last would keep the extra space after scrolling.
        realBottomMargin = 0;

        if (position == devices.size() - 1) {
            realBottomMargin = bottomMargin;
        }

        ((RecyclerView.LayoutParams) layoutParameters).bottomMargin = realBottomMargin;

        // The id is wrapped in commas to match whole entries, e.g. selection ",12,34," and id 2
        // gives ",2,", which is not found, so the row gets the normal colours.
        if (selectedDeviceIds.contains(deviceId)) {
            holder.deviceContainer.setBackgroundColor(backgroundSelected);
            holder.deviceNameText.setTextColor(textColorSelected);
        }
        else {
            holder.deviceContainer.setBackgroundColor(background);
            holder.deviceNameText.setTextColor(textColor);
        }

        // Short ids are the group entries (all, online, trusted...)
        if (theDevice.getId().length() < 5) {
            // Group entries use the square image; device rows use the circle, whose background
            // shows online or offline state.
            holder.deviceImg.setVisibility(View.VISIBLE);
            holder.deviceImgCircle.setVisibility(View.GONE);

            setDeviceImage(holder.deviceImg, theDevice);
        }
        else {
            holder.deviceImg.setVisibility(View.GONE);
            holder.deviceImgCircle.setVisibility(View.VISIBLE);

            setDeviceImage(holder.deviceImgCircle, theDevice);

            if (theDevice.isOnline()) {
                holder.deviceImgCircle.setCircleBackgroundColor(deviceOnline);
            }
            else {
                holder.deviceImgCircle.setCircleBackgroundColor(deviceOffline);
            }
        }

        // Below API 21 the top margin is forced to 0 on every bind.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((RecyclerView.LayoutParams) layoutParameters).topMargin = 0;
        }
    }

    /**
     * Picks the icon by checking the id against each group constant in turn, then falls back on id
     * length: under 32 characters gets the Android icon, 32 or more the PC icon.
     */
    private void setDeviceImage(ImageView imageView, Device device) {

        if (String.valueOf(Constants.Devices4Msg.AUTH.get()).equals(device.getId())) {
            imageView.setImageDrawable(deviceAuthorizedAll);
        }
        else
        if (String.valueOf(Constants.Devices4Msg.AUTH_ONLINE.get()).equals(device.getId())) {
            imageView.setImageDrawable(deviceAuthorizedOnline);
        }
        else
        if (String.valueOf(Constants.Devices4Msg.NOT_AUTH.get()).equals(device.getId())) {
            imageView.setImageDrawable(deviceUnauthorizedAll);
        }
        else
        if (String.valueOf(Constants.Devices4Msg.ALL.get()).equals(device.getId())) {
            imageView.setImageDrawable(deviceAll);
        }
        else
        if (String.valueOf(Constants.Devices4Msg.ONLINE.get()).equals(device.getId())) {
            imageView.setImageDrawable(deviceAllOnline);
        }
        else
        if (device.getId().length() < 32) {
            imageView.setImageDrawable(deviceAndroid);
        }
        else {
            imageView.setImageDrawable(devicePc);
        }
    }

    // Return the size of your data (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts every entry in the list as given, group entries included; the list is not copied,
        // so changes to it need a notify call before they show.
        return devices.size();
    }
}
