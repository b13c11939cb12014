package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

public final class SMSDeleteXML implements XMLInterface {
    private Context context;
    private String receiverDeviceId;
    private List<String> smsIdList;
    private final static String XML = "<smsDelete><idList><?ID_LIST?></idList><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></smsDelete>";

    public SMSDeleteXML(List<String> smsIdList, String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.smsIdList = smsIdList;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();
        Map<String, Object> contents = new HashMap<String, Object>();
        contents.put("ID_LIST", ReplaceText.replace(Miscellaneous.arrayList2String((ArrayList<String>)smsIdList), "|", ","));
        contents.put("TIME", new Date().getTime());
        contents.put("DEVICE_ID", myDevice.getId());
        contents.put("DEVICE_NAME",URLEncoder.encode(myDevice.getName(), "UTF-8"));
        String xml = new Parser().substitute(XML, contents);
        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml.getBytes("UTF-8"), context);
    }
}
