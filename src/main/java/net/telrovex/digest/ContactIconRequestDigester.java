package net.telrovex.digest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.contact.ContactUtils;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.ContactIconXML;

public final class ContactIconRequestDigester implements MessageDigesterInterface {

    private static final ContactIconRequestDigester instance = new ContactIconRequestDigester();
    protected Context context;
    private final String className = ContactIconRequestDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private ContactIconRequestDigester(){}
    public static ContactIconRequestDigester getInstance() {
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
                if(received.contains("</contactIconRequest>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    if(device!=null && device.isSendPhoneAndSMS()) {
                        String contactId = TextUtils.getSubstring(received, "<id>", "</id>");
                        if (contactId != null) {
                            Bitmap bitmap = ContactUtils.getContactIcon(context,contactId);
                            if(bitmap!=null){
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] byteArray = stream.toByteArray();
                                ContactIconXML contactIconXML = new ContactIconXML(device.getId(),contactId, byteArray,context);
                                Utils.sendMessage(contactIconXML.get(), device.getIp());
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
