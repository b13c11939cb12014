package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.message.MessageManager;

public final class AuthorizedDigester implements MessageDigesterInterface {
    private static final AuthorizedDigester instance = new AuthorizedDigester();
    private final String className = AuthorizedDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private AuthorizedDigester(){}
    public static AuthorizedDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</authorized>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    MessageManager.getInstance().sendWait(deviceId);
                }
            } catch (Throwable exc){
                MyLog.e(className,"digest",exc);
            }
        }
    }
}
