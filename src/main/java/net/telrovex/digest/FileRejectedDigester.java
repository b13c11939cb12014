package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.file.MyFile;

public final class FileRejectedDigester implements MessageDigesterInterface {

    private static final FileRejectedDigester instance = new FileRejectedDigester();
    private final String className = FileRejectedDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private FileRejectedDigester(){}
    public static FileRejectedDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</fileRejected>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    MyFile file = new MyFile();
                    file.setFileId(TextUtils.getSubstring(received, "<fileId>", "</fileId>"));
                    file.setDeviceId(deviceId);
                    file.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                    FileSenderManager.getInstance().rejected(file);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }

}
