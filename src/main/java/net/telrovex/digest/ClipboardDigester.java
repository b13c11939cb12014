package net.telrovex.digest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.InetAddress;
import java.net.URLDecoder;

import net.fenletix.text.ReplaceText;
import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.MainActivity;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

public final class ClipboardDigester implements MessageDigesterInterface {
    private static final ClipboardDigester instance = new ClipboardDigester();
    protected Context context;
    private final String className = ClipboardDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private ClipboardDigester(){}
    public static ClipboardDigester getInstance() {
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
                if (!received.contains("</clipboard>"))
                    return;
                String deviceId = TextUtils.getSubstring(received, "<deviceId>", "</deviceId>");
                if (deviceId.equals(MyDeviceManager.getInstance().get().getId()))
                    return;
                if(DeviceManager.getInstance().isBanned(deviceId))
                    return;
                final String clipboardText = URLDecoder.decode(TextUtils.getSubstring(received, "<text>", "</text>"), "UTF-8");
                if(clipboardText.equals(ClipboardManager.getInstance().get()))
                    return;
                boolean clipboardAlwaysRejectUnauthorized = SettingManager.getInstance().get().isClipboardAlwaysRejectUnauthorized();
                boolean authorized = DeviceManager.getInstance().isAuthorized(deviceId);
                if(!authorized){
                    if(clipboardAlwaysRejectUnauthorized || authorized)
                        return;
                }
                boolean allowed = false;
                if(authorized) {
                   allowed = DeviceManager.getInstance().isAutoClipboardIn(deviceId);
                }
                if(allowed){
                    ClipboardManager.getInstance().setFromOther(clipboardText);
                    return;
                }
                final String title = MyResources.getString("settings_clipboard_title", context);
                final String deviceName = DeviceManager.getInstance().getDeviceName(deviceId);
                String question = MyResources.getString("clipboard_receive_question", context);
                question = ReplaceText.replace(question,"$1",deviceName);
                String text2Use = clipboardText;
                if(text2Use.length()>25)
                    text2Use = text2Use.substring(0,25)+" ...";
                question = ReplaceText.replace(question, "$2", text2Use);
                final String text2Use1 = question;
                MainActivity mainActivity = Utils.getMainActivity();
                if(mainActivity!=null && mainActivity.isVisible ){
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity, ViewUtils.getAlertTheme(context)).setTitle(title).setMessage(text2Use1)
                                    .setPositiveButton(MyResources.getString("accept", context), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ClipboardManager.getInstance().setFromOther(clipboardText);
                                        }
                                    })
                                    .setNegativeButton(MyResources.getString("reject", context), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info);
                            dialog.show();
                        }
                    });
                } else {
                    Utils.showAcceptClipboardNotification(context,title, title,text2Use1,clipboardText);
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }
}
