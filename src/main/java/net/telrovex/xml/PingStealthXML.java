package net.telrovex.xml;

import android.content.Context;
import android.util.Base64;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.Parser;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.EncryptTools;
import net.telrovex.utils.Utils;

/**
 * Same fields as PingXML under a pingStealth root; the bytes are returned as is, without
 * XmlUtils.container.
 */
final public class PingStealthXML extends Object implements XMLInterface {

    private final static String XML = "<pingStealth>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<deviceType><?DEVICE_TYPE?></deviceType>"
            + "<appVersion><?APP_VERSION?></appVersion>"
            + "<time><?TIME?></time>"
            + "<deviceIdEnc><?DEVICE_ID_ENCRYPTED?></deviceIdEnc>"
            + "</pingStealth>";

    private Context context;
    private String receiverDeviceId;

    public PingStealthXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {

        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        // Milliseconds since the epoch at the moment the message is built.
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        m.put("DEVICE_TYPE", Utils.getDeviceType());
        m.put("APP_VERSION", Utils.getAppVersionNumber());

        // With an empty receiver id no DEVICE_ID_ENCRYPTED value is supplied, and no per-receiver
        // key is looked up.
        if (!Miscellaneous.isEmpty(receiverDeviceId)) {
            // This device's id, encrypted with the Keys stored for the receiver; NO_WRAP keeps the
            // Base64 text free of line breaks inside the element.
            m.put("DEVICE_ID_ENCRYPTED", Base64.encodeToString(
                EncryptTools.encrypt(myDevice.getKeys().get(receiverDeviceId), myDevice.getId().getBytes("UTF-8")),
                Base64.NO_WRAP
            ));
        }

        return new Parser().substitute(XML, m).getBytes("UTF-8");
    }

}
