/*
 * Supplies the system share sheet with one direct-share target per authorized device, each one
 * aimed at ShareListenerActivity and carrying that device's id. Targets are built only once
 * Startup reports that it is initialized, and the device list is read while holding the shared
 * sync1 lock. Before initialization the sheet gets an empty list; if anything throws, it gets
 * whatever targets were added before the error.
 */
package net.telrovex.share;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.MyResources;
import net.telrovex.activity.ShareListenerActivity;
import net.telrovex.autostart.Startup;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.VersionUtils;

public final class ShareChooserTargetService extends ChooserTargetService {

    private final String className=getClass().getName();
    /**
     * Key under which each target's extras carry the device id; the system adds these extras to
     * the intent that launches the chosen component.
     */
    public static final String EXTRAS_DEVICE_ID="shareDeviceId";

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        String deviceName;
        String deviceId;
        List<ChooserTarget> list=new ArrayList<>();
        try {
            if(Startup.getInstance().isInit()) {
                synchronized (Synchronize.getInstance().sync1()) {
                    Device device;
                    ArrayList<Device> devices = DeviceManager.getInstance().getAuthorized();
                    for (int i = 0; i < devices.size(); i++) {
                        device = devices.get(i);
                        // A name the user edited takes priority; the stored device name is used
                        // only when the edited one is empty.
                        deviceName = device.getEditedName();
                        if (Miscellaneous.isEmpty(deviceName)) {
                            deviceName = device.getName();
                        }
                        // Devices that VersionUtils identifies as Android by their id get the
                        // Android drawable; all others use the PC one.
                        String deviceIcon = "device_pc";
                        if (VersionUtils.isAndroid(device.getId())) {
                            deviceIcon = "device_android";
                        }

                        Icon icon = Icon.createWithResource(this.getApplicationContext(), MyResources.getDrawable(deviceIcon, this.getApplicationContext()));
                        ComponentName componentName = new ComponentName(this.getPackageName(), ShareListenerActivity.class.getCanonicalName());
                        Bundle bundle = new Bundle();
                        bundle.putString(EXTRAS_DEVICE_ID, device.getId());
                        // Every target gets the same score of 1.0, so no device is ranked above
                        // another.
                        list.add(new ChooserTarget(deviceName, icon, 1.0f, componentName, bundle));
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.e(className,"onGetChooserTargets",e);
        }
        return list;
    }
}
