package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.file.MyFile;

public final class FileCanceledDigester implements MessageDigesterInterface {

    private static final FileCanceledDigester instance = new FileCanceledDigester();
    private final String className = FileCanceledDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private FileCanceledDigester(){}
    public static FileCanceledDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</fileCanceled>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    MyFile file = new MyFile();
                    file.setFileId(TextUtils.getSubstring(received, "<fileId>", "</fileId>"));
                    file.setDeviceId(deviceId);
                    file.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                    FileReceiverManager.getInstance().canceled(file);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }

}
