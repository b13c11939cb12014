package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.file.MyFile;

public final class FileAcceptedDigester implements MessageDigesterInterface {

    private static final FileAcceptedDigester instance = new FileAcceptedDigester();
    private final String className = FileAcceptedDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private FileAcceptedDigester(){}
    public static FileAcceptedDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</fileAccepted>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    MyFile file = new MyFile();
                    file.setFileId(TextUtils.getSubstring(received, "<fileId>", "</fileId>"));
                    file.setDeviceId(deviceId);
                    file.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                    FileSenderManager.getInstance().accepted(file);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }

}
