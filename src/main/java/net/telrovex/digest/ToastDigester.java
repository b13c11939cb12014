/*
 * Turns incoming toast messages into on-screen toasts. A message with the closing toast tag is
 * accepted unless it came from this device's own id or from a banned device. Its URL-encoded text
 * is decoded as UTF-8 and passed to MyInfo.showToast4Looper with the stored context. Calls are
 * serialized on toSynchronize, and failures are only logged.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;
import java.net.URLDecoder;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDeviceManager;

@SuppressWarnings({"unused"})
public final class ToastDigester implements MessageDigesterInterface
{
    private final String className = ToastDigester.class.getName();

    protected Context context;
    protected final StringBuilder toSynchronize = new StringBuilder();

    private final static ToastDigester instance = new ToastDigester();
    private ToastDigester()
    {
    }

    public static ToastDigester getInstance()
    {
        return instance;
    }

    public void setContext(Context context)
    {
        if (this.context == null)
            this.context = context;
    }

    @Override
    public void digest(String str, byte[] bytes, InetAddress socketAddress_address)
    {
        synchronized (toSynchronize)
        {
            String deviceId, text;

            try
            {
                if (str.contains("</toast>"))
                {
                    deviceId = TextUtils.getSubstring(str, "<deviceId>", "</deviceId>");
                    // Comparing against this device's own id keeps it from showing toasts it sent
                    // itself.
                    if (!deviceId.equals(MyDeviceManager.getInstance().get().getId()) &&
                    !DeviceManager.getInstance().isBanned(deviceId))
                    {
                        text = TextUtils.getSubstring(str, "<text>", "</text>");
                        text = URLDecoder.decode(text, "UTF-8");
                        // This uses the context set through setContext, so setContext should run
                        // before messages arrive.
                        MyInfo.showToast4Looper(text, context);
                    }
                }
            }
            catch (Throwable e)
            {
                MyLog.e(className, "digest", e);
            }
        }
    }
}
