package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.phone.PhoneUtils;
import net.telrovex.utils.Utils;

/**
 * Reply to a ping that describes this device; the built XML is wrapped for receiverDeviceId by
 * XmlUtils.container before it is returned.
 */
final public class PingReplyXML implements XMLInterface {

    private final static String XML = "<pingReply>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<deviceType><?DEVICE_TYPE?></deviceType>"
            + "<appVersion><?APP_VERSION?></appVersion>"
            + "<deviceHasSmsPerm><?DEVICE_HAS_SMS_PERM?></deviceHasSmsPerm>"
            + "<time><?TIME?></time>"
            + "</pingReply>";

    private Context context;
    private String receiverDeviceId;

    public PingReplyXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        // URLEncoder escapes characters such as '<' and '&' so the name cannot break the markup;
        // "My Phone" becomes "My+Phone".
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        m.put("DEVICE_TYPE", Utils.getDeviceType());
        m.put("APP_VERSION", Utils.getAppVersionNumber());
        // The flag is read on each get() call and sent as "1" or "0".
        m.put("DEVICE_HAS_SMS_PERM", PhoneUtils.HAS_SMS_PERM ? "1" : "0");

        byte[] xml = new Parser().substitute(XML,m).getBytes("UTF-8");

        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml, context);
    }

}
