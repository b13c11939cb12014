package net.telrovex.xml;

import android.util.Base64;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.Utils;

/**
 * Sends this device's key material from the given Keys; it has no receiver and is returned without
 * XmlUtils.container.
 */
final public class PublicKeyXML extends Object implements XMLInterface {

    private final static String XML = "<publicKey>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<deviceType><?DEVICE_TYPE?></deviceType>"
            + "<appVersion><?APP_VERSION?></appVersion>"
            + "<time><?TIME?></time>"
            + "<key><?KEY?></key>"
            + "<secretKey><?SECRET_KEY?></secretKey>"
            + "<secretKeyIV><?SECRET_KEY_IV?></secretKeyIV>"
            + "</publicKey>";

    private Keys keys;

    public PublicKeyXML(Keys keys) {
        this.keys = keys;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        m.put("DEVICE_TYPE", Utils.getDeviceType());
        m.put("APP_VERSION", Utils.getAppVersionNumber());
        // KEY goes in exactly as getMyKey() returns it; the secret key and IV are byte arrays and
        // so go through Base64.
        m.put("KEY", keys.getMyKey());
        // NO_WRAP keeps each Base64 value on a single line inside its element.
        m.put("SECRET_KEY", Base64.encodeToString(
                keys.getMySecretKey(), Base64.NO_WRAP));
        m.put("SECRET_KEY_IV", Base64.encodeToString(
                keys.getMySecretKeyIV(), Base64.NO_WRAP));

        byte[] xml = new Parser().substitute(XML, m).getBytes("UTF-8");

        return xml;
    }

}
