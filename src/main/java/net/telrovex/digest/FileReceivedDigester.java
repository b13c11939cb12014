package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.file.MyFile;

public final class FileReceivedDigester implements MessageDigesterInterface {

    private static final FileReceivedDigester instance = new FileReceivedDigester();
    private final String className = FileReceivedDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private FileReceivedDigester(){}
    public static FileReceivedDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</fileReceived>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    MyFile file = new MyFile();
                    file.setFileId(TextUtils.getSubstring(received, "<fileId>", "</fileId>"));
                    file.setPart(Long.parseLong(TextUtils.getSubstring(received, "<part>", "</part>")));
                    file.setDeviceId(deviceId);
                    file.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                    FileSenderManager.getInstance().receiverAlive(file);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }
}
