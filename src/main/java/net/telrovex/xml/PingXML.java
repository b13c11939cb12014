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
 * Ping describing this device; unlike PingReplyXML the result is not passed through
 * XmlUtils.container.
 */
final public class PingXML extends Object implements XMLInterface {

    private final static String XML = "<ping>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<deviceType><?DEVICE_TYPE?></deviceType>"
            + "<appVersion><?APP_VERSION?></appVersion>"
            + "<time><?TIME?></time>"
            + "<deviceIdEnc><?DEVICE_ID_ENCRYPTED?></deviceIdEnc>"
            + "</ping>";

    private Context context;
    private String receiverDeviceId;

    public PingXML(String receiverDeviceId, Context context) {
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        // URL-encoded so characters such as '<' or '&' in the name stay out of the markup.
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        m.put("DEVICE_TYPE", Utils.getDeviceType());
        m.put("APP_VERSION", Utils.getAppVersionNumber());

        // Only a non-empty receiver id leads to a key lookup and a DEVICE_ID_ENCRYPTED value.
        if (!Miscellaneous.isEmpty(receiverDeviceId)) {
            // Encrypts this device's own id with the receiver's Keys and Base64-encodes it without
            // line breaks.
            m.put("DEVICE_ID_ENCRYPTED", Base64.encodeToString(
                EncryptTools.encrypt(myDevice.getKeys().get(receiverDeviceId), myDevice.getId().getBytes("UTF-8")),
                Base64.NO_WRAP
            ));
        }

        return new Parser().substitute(XML, m).getBytes("UTF-8");
    }

}
