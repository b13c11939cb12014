package net.telrovex.xml;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.fenletix.utils.Parser;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.EncryptTools;

public final class XmlUtils {
    private final static String XML = "<container><deviceId><?DEVICE_ID?></deviceId><dataSize><?DATA_SIZE?></dataSize></container>";

    private final static String className = XmlUtils.class.getName();

    public static byte[] container(String senderDeviceId, String receiverDeviceId, byte[] data,Context context) throws Exception {
        byte[] encryptedData = encrypt(receiverDeviceId, data,context);
        Map<String, Object> containerContents = new HashMap<String, Object>();
        containerContents.put("DEVICE_ID",senderDeviceId);
        containerContents.put("DATA_SIZE","" + encryptedData.length);
        String containerXML = new Parser().substitute(XML,containerContents);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(containerXML.getBytes("UTF-8"));
        bos.write(encryptedData);
        bos.flush();
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

    public static byte[] encrypt(String deviceId, byte[] data,Context context) throws Exception {
        Keys keys = MyDeviceManager.getInstance().get().getKeys().get(deviceId);
        return EncryptTools.encrypt(keys, data);
    }

    public static String decrypt(String deviceId, byte[] data,Context context) {
        String decryptedData = null;
        if (data != null) {
            try {
                Keys keys = MyDeviceManager.getInstance().get().getKeys().get(deviceId);
                decryptedData = EncryptTools.decrypt(keys, data);
            } catch (Throwable e) {
            }
        }
        return decryptedData;
    }
}
