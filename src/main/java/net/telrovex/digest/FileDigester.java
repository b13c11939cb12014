package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.file.MyFile;

public final class FileDigester implements MessageDigesterInterface {

    private static final FileDigester instance = new FileDigester();
    private final String className = FileDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private FileDigester(){}
    public static FileDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("< /file>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    MyFile file = new MyFile();
                    file.setFileId(TextUtils.getSubstring(received, "<fileId>", "</fileId>"));
                    file.setPath(TextUtils.getSubstring(received, "<path>", "</path>"));
                    file.setFileName(TextUtils.getSubstring(received, "<fileName>", "</fileName>"));
                    file.setElements(Integer.parseInt(TextUtils.getSubstring(received, "<elements>", "</elements>")));
                    file.setSize(Double.parseDouble(TextUtils.getSubstring(received, "<size>", "</size>")));
                    file.setTotalSize(Double.parseDouble(TextUtils.getSubstring(received, "<totalSize>", "</totalSize>")));
                    file.setPhoneNumber(TextUtils.getSubstring(received, "<phoneNumber>", "</phoneNumber>"));
                    file.setDeviceId(deviceId);
                    file.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
                    FileReceiverManager.getInstance().request(file);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }
}
