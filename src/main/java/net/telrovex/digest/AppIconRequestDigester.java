package net.telrovex.digest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.AppIconXML;

public final class AppIconRequestDigester implements MessageDigesterInterface {

    private static final AppIconRequestDigester instance = new AppIconRequestDigester();
    protected Context context;
    private final String className = AppIconRequestDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private AppIconRequestDigester(){}
    public static AppIconRequestDigester getInstance() {
        return instance;
    }
    public void setContext(Context context){
        if(this.context==null)
            this.context =context;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</appIconRequest>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    if(device!=null && device.isSendNotifications()) {
                        String packageName = TextUtils.getSubstring(received, "<packageName>", "</packageName>");
                        if (packageName != null) {
                            PackageManager packageManager = context.getPackageManager();
                            Drawable icon=packageManager.getApplicationIcon(packageName);
                            if(icon!=null){
                                Bitmap bitmap;
                                if (icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0) {
                                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                                } else {
                                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                }
                                Canvas canvas = new Canvas(bitmap);
                                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                icon.draw(canvas);
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                AppIconXML appIconXML = new AppIconXML(device.getId(), packageName, byteArray, context);
                                Utils.sendMessage(appIconXML.get(), device.getIp());
                                bitmap.recycle();
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException nameNotFound){
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }
}
