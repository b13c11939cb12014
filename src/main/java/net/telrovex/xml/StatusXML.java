package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.status.Status;
import net.telrovex.utils.Utils;

public final class StatusXML implements XMLInterface {
    private Status status;
    private Context context;
    private String receiverDeviceId;
    private final static String XML = "<status><batteryCharging><?BATTERY_CHARGING?></batteryCharging><batteryLevel><?BATTERY_LEVEL?></batteryLevel><batteryLevelDecimal><?BATTERY_LEVEL_DECIMAL?></batteryLevelDecimal><temperature><?TEMPERATURE?></temperature><temperatureDecimal><?TEMPERATURE_DECIMAL?></temperatureDecimal><disksName><?DISKS_NAME?></disksName><disksFill><?DISKS_FILL?></disksFill><disksFreeSize><?DISKS_FREE_SIZE?></disksFreeSize><disksTotalSize><?DISKS_TOTAL_SIZE?></disksTotalSize><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></status>";

    public StatusXML(String receiverDeviceId, Status status, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.status = status;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();
        Map<String, Object> contents = new HashMap<String, Object>();
        contents.put("BATTERY_CHARGING", "" + status.isBatteryCharging());
        contents.put("BATTERY_LEVEL", "" + (int) status.getBatteryLevel());
        contents.put("BATTERY_LEVEL_DECIMAL", getDecimal(status.getBatteryLevel()));
        contents.put("TEMPERATURE", "" + (int) status.getTemperature());
        contents.put("TEMPERATURE_DECIMAL", getDecimal(status.getTemperature()));
        contents.put("DISKS_NAME", URLEncoder.encode(Utils.list2String(status.getDisksName()), "UTF-8"));
        contents.put("DISKS_FILL", Utils.list2String(status.getDisksFill()));
        contents.put("DISKS_FREE_SIZE", Utils.list2String(status.getDisksFreeSize()));
        contents.put("DISKS_TOTAL_SIZE", Utils.list2String(status.getDisksTotalSize()));
        contents.put("TIME", new Date().getTime());
        contents.put("DEVICE_ID", myDevice.getId());
        contents.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(), "UTF-8"));
        String xml = new Parser().substitute(XML, contents);
        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml.getBytes("UTF-8"), context);
    }

    private String getDecimal(float data) {
        String temp = ""+data;
        if (temp.indexOf(".") != -1) {
            return temp.substring(temp.indexOf(".")+1);
        } else {
            return "";
        }
    }

}
