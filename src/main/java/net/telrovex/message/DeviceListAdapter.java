/*
 * Adapts a list of Device entries for a recipient spinner, choosing each row's look from the
 * device id alone. An id of "0" is the prompt, an empty id is a separator, an id shorter than five
 * characters is a group, and any other id is a single device drawn in a circle tinted by its
 * online state. getView renders the closed spinner and getDropDownView renders each open row, both
 * using setDeviceImage for the icon. Drawables and theme colors are loaded once in the
 * constructor. The selected id is kept here; selectDevice posts the matching index through
 * MessageManager, and setPromptVisible moves the spinner back to the prompt.
 */
package net.telrovex.message;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;

public final class DeviceListAdapter extends ArrayAdapter<Device> {

  /**
   * Used as the tag for error logging in selectDevice.
   */
  private final String className = DeviceListAdapter.class.getName();
  private Activity activity;
  private LayoutInflater inflater;
  private List<Device> devices;
  /**
   * Holds "0" while the prompt is selected, and null until something sets it.
   */
  private String selectedDeviceId;

  private Drawable deviceAndroid;
  private Drawable devicePc;
  private Drawable deviceAuthorizedAll;
  private Drawable deviceAuthorizedOnline;
  private Drawable deviceUnauthorizedAll;
  private Drawable deviceAll;
  private Drawable deviceAllOnline;
  private Drawable deviceMe;
  /**
   * Prefix text placed before a device name in the closed spinner.
   */
  private String to;

  private int deviceImgBG;
  private int separatorColor;

  /**
   * Theme colors painted behind a single device's circular image, chosen by its online flag.
   */
  private int deviceOnline;
  private int deviceOffline;

  public DeviceListAdapter(List<Device> devices, int resource, Activity activity) {
    super(activity, resource, devices);
    this.activity = activity;
    this.devices = devices;
    inflater = activity.getLayoutInflater();
    deviceAndroid = activity.getResources().getDrawable(MyResources.getDrawable("device_android", activity));
    devicePc = activity.getResources().getDrawable(MyResources.getDrawable("device_pc", activity));
    deviceAuthorizedAll = activity.getResources().getDrawable(MyResources.getDrawable("devices_trusted", activity));
    deviceAuthorizedOnline = activity.getResources().getDrawable(MyResources.getDrawable("devices_trusted_online", activity));
    deviceUnauthorizedAll = activity.getResources().getDrawable(MyResources.getDrawable("devices_temporary", activity));
    deviceAll = activity.getResources().getDrawable(MyResources.getDrawable("devices_all", activity));
    deviceAllOnline = activity.getResources().getDrawable(MyResources.getDrawable("devices_all_online", activity));
    deviceMe = activity.getResources().getDrawable(MyResources.getDrawable("device_me", activity));
    to = MyResources.getString("message_to", activity);
    // One TypedValue is reused for every lookup, so each result must be copied into its field
    // before the next resolveAttribute overwrites it.
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = activity.getTheme();
    theme.resolveAttribute(MyResources.getAttr("colorPrimary", activity), typedValue, true);
    deviceImgBG = typedValue.data;
    theme.resolveAttribute(MyResources.getAttr("listSeparatorColor", activity), typedValue, true);
    separatorColor = typedValue.data;
    theme.resolveAttribute(MyResources.getAttr("deviceOnline", this.activity), typedValue, true);
    deviceOnline = typedValue.data;
    theme.resolveAttribute(MyResources.getAttr("deviceOffline", this.activity), typedValue, true);
    deviceOffline = typedValue.data;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // A recycled view is only inflated when null, so visibility is set explicitly on every path to
    // undo state left by an earlier row.
    Device device = devices.get(position);
    if (view == null) {
      view = inflater.inflate(MyResources.getLayout("message_device_item", activity), parent, false);
    }

    ImageView deviceImg = (ImageView)view.findViewById(MyResources.getId("deviceImg", view.getContext()));
    CircleImageView deviceImgCircle = (CircleImageView) view.findViewById(MyResources.getId("deviceImgCircle", view.getContext()));
    // Ids shorter than five characters are groups and use the plain image; longer ids use the
    // circle and get an online or offline background.
    if (device.getId().length() < 5) {
      setDeviceImage(deviceImg, device);
      deviceImg.setVisibility(View.VISIBLE);
      deviceImgCircle.setVisibility(View.GONE);
    } else {
      setDeviceImage(deviceImgCircle, device);
      deviceImg.setVisibility(View.GONE);
      deviceImgCircle.setVisibility(View.VISIBLE);
      if (device.isOnline()) {
        deviceImgCircle.setCircleBackgroundColor(deviceOnline);
      } else {
        deviceImgCircle.setCircleBackgroundColor(deviceOffline);
      }
    }
    TextView deviceName = (TextView)view.findViewById(MyResources.getId("deviceName", view.getContext()));
    // The prompt id "0" has length 1, so the group branch above made the plain image visible; both
    // images are hidden again here so the prompt shows text only.
    if ("0".equals(device.getId())) {
      deviceName.setText(device.getName());
      deviceImg.setVisibility(View.GONE);
      deviceImgCircle.setVisibility(View.GONE);
    } else {
      deviceName.setText(to + " " + Utils.getDeviceName(device));
    }
    return view;
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    // A fresh layout is inflated for every row and the passed view is ignored, because the four
    // row kinds use different layouts and a recycled view could be the wrong kind.
    Device device = devices.get(position);
    if ("0".equals(device.getId())) {
      view = inflater.inflate(MyResources.getLayout("message_device_list_item_prompt", activity), parent, false);
      View separator = view.findViewById(MyResources.getId("separator", view.getContext()));
      separator.setBackgroundColor(separatorColor);
    } else if ("".equals(device.getId())) {
      // The separator right below the prompt at position 0 uses the variant with no line;
      // separators further down get a colored line.
      if (position == 1) {
        view = inflater.inflate(MyResources.getLayout("message_device_list_item_separator_none", activity), parent, false);
      } else {
        view = inflater.inflate(MyResources.getLayout("message_device_list_item_separator", activity), parent, false);
        View separator = view.findViewById(MyResources.getId("separator", view.getContext()));
        separator.setBackgroundColor(separatorColor);
      }
    } else if (device.getId().length() < 5) {
      view = inflater.inflate(MyResources.getLayout("message_device_list_item_group", activity), parent, false);
      ImageView deviceImg = (ImageView)view.findViewById(MyResources.getId("deviceImg", view.getContext()));
      setDeviceImage(deviceImg, device);
      TextView deviceName = (TextView)view.findViewById(MyResources.getId("deviceName", view.getContext()));
      deviceName.setText(device.getName());
    } else {
      view = inflater.inflate(MyResources.getLayout("message_device_list_item_default", activity), parent, false);
      CircleImageView deviceImgCircle = (CircleImageView) view.findViewById(MyResources.getId("deviceImgCircle", view.getContext()));
      setDeviceImage(deviceImgCircle, device);
      TextView deviceName = (TextView)view.findViewById(MyResources.getId("deviceName", view.getContext()));
      deviceName.setText(Utils.getDeviceName(device));
      if (device.isOnline()) {
        deviceImgCircle.setCircleBackgroundColor(deviceOnline);
      } else {
        deviceImgCircle.setCircleBackgroundColor(deviceOffline);
      }
    }
    // Padding and dividers of the dropdown list are cleared, so only the separator rows draw lines
    // between entries.
    if (parent != null && parent instanceof ListView) {
      parent.setPadding(0, 0, 0, 0);
      ListView list = null;
      try {
        list = (ListView)parent;
      } catch (Exception e) {
      }
      if (list != null) {
        list.setDividerHeight(0);
      }
    }
    return view;
  }

  /**
   * The group constants are compared as strings because device ids are strings; only when none
   * matches does id length pick the icon.
   */
  private void setDeviceImage(ImageView imageView, Device device) {
    if (String.valueOf(Constants.Devices4Msg.AUTH.get()).equals(device.getId())) {
      imageView.setImageDrawable(deviceAuthorizedAll);
    } else if (String.valueOf(Constants.Devices4Msg.AUTH_ONLINE.get()).equals(device.getId())) {
      imageView.setImageDrawable(deviceAuthorizedOnline);
    } else if (String.valueOf(Constants.Devices4Msg.NOT_AUTH.get()).equals(device.getId())) {
      imageView.setImageDrawable(deviceUnauthorizedAll);
    } else if (String.valueOf(Constants.Devices4Msg.ME.get()).equals(device.getId())) {
      imageView.setImageDrawable(deviceMe);
    } else if (String.valueOf(Constants.Devices4Msg.ALL.get()).equals(device.getId())) {
      imageView.setImageDrawable(deviceAll);
    } else if (String.valueOf(Constants.Devices4Msg.ONLINE.get()).equals(device.getId())) {
      imageView.setImageDrawable(deviceAllOnline);
    } else {
      // Ids under 32 characters get the Android icon; an id of 32 or more, for example a
      // 32-character id, gets the PC icon.
      if (device.getId().length() < 32) {
        imageView.setImageDrawable(deviceAndroid);
      } else {
        imageView.setImageDrawable(devicePc);
      }
    }
  }

  public String getSelectedDeviceId() {
    return selectedDeviceId;
  }

  public void setSelectedDeviceId(String selectedDeviceId) {
    this.selectedDeviceId = selectedDeviceId;
  }

  /**
   * Scans linearly and stops at the first device whose id matches; the index sent with
   * MSG_SELECT_DEVICE is that row's position. With no match, the selection and spinner are left
   * unchanged. A device with a null id throws inside the loop, and that is caught and logged.
   */
  public void selectDevice(String deviceId) {
    try {
      for (int i = 0; i < devices.size(); i++) {
        if (devices.get(i).getId().equals(deviceId)) {
          setSelectedDeviceId(deviceId);
          MessageManager.getInstance().sendUpdate("MSG_SELECT_DEVICE", i);
          break;
        }
      }
    } catch (Throwable t) {
      MyLog.e(className, "selectDevice", t);
    }
  }

  // Moves the spinner back to the prompt entry at position 0
  public void setPromptVisible() {
    // Skipped when the prompt is already selected; a null selection is not "0", so the first call
    // proceeds.
    if (!"0".equals(getSelectedDeviceId())) {
      Spinner deviceCbo = MessageViewController.getDeviceSpinner();
      // The selected id is reset only when a spinner exists, so without one the stored selection
      // stays as it was.
      if (deviceCbo != null) {
        deviceCbo.setSelection(0);
        selectedDeviceId = "0";
      }
    }
  }


}
