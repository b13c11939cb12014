package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class SMSDeleteAllXML implements XMLInterface {
    private Context context;
    private String receiverDeviceId;
    private final static String XML = "<smsDeleteAll><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></smsDeleteAll>";

    public SMSDeleteAllXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();
        Map<String, Object> contents = new HashMap<String, Object>();
        contents.put("TIME", new Date().getTime());
        contents.put("DEVICE_ID", myDevice.getId());
        contents.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(), "UTF-8"));
        String xml = new Parser().substitute(XML, contents);
        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml.getBytes("UTF-8"), context);
    }
}
