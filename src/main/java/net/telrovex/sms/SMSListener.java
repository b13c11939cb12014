/*
 * Reacts to broadcasts by first making sure the app core is started, then, for an incoming-SMS
 * action, waiting a second and forwarding news of the message. When the notification listener is
 * enabled, it only asks SMSManager to send an update. Otherwise it builds a notification for the
 * newest received message, records the message id in SMSUtils.elaboratedId so it is handled once,
 * and sends the notification through NotificationManager before the update. All work runs off the
 * broadcast thread.
 */
package net.telrovex.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.autostart.Startup;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;

public final class SMSListener extends BroadcastReceiver {

    private final String className=SMSListener.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            public void run() {
                // If the core isn't initialized yet, settings are loaded and a full init happens
                // only when start-on-boot is enabled; otherwise the check below fails and the
                // broadcast is dropped.
                if(!Startup.getInstance().isInit()){
                    Startup.getInstance().settings(context);
                    SettingManager settingManager=SettingManager.getInstance();
                    if(settingManager!=null) {
                        Setting setting = settingManager.get();
                        if(setting!=null && setting.isStartOnBoot()==true){
                            Startup.getInstance().init(context.getApplicationContext());
                        }
                    }
                }
                if(Startup.getInstance().isInit()) {
                    if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())){
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Waits one second on its own thread before reading messages;
                                    // an interruption is ignored and the update still runs.
                                    Thread.sleep(1000);
                                }catch(Throwable e){
                                    //ignore
                                }
                                sendUpdatedData(context);
                            }
                        }).start();
                    }
                }
            }
        }).start();
    }

    private void sendUpdatedData(Context context ){
        try{
            // The update is sent only when sendNotification reports true; failures are both logged
            // and surfaced as a notification.
            if(sendNotification(context)) {
                SMSManager.getInstance().sendUpdate();
            }
        }catch(Throwable e){
            MyLog.e(className,"sendUpdatedData",e);
            MyLog.notification(className, "sendUpdatedData", context,e);
        }
    }

    private boolean sendNotification(Context context){
        boolean enabledNotification=false;
        try {
            // With the notification listener active, no SMS notification is built here and the
            // method simply returns true.
            if(Utils.isNotificationListenerEnabled(context)){
                enabledNotification=true;
            }else {
                List<MySMS> smsList = SMSManager.getInstance().getReceived();
                if (smsList == null) {
                    return false;
                }
                // A null or empty list returns false, so no update is sent. Since i starts at size
                // minus one, the loop body runs for the final entry only; with five messages it
                // visits index 4.
                int i = smsList.size() - 1;
                if (i < 0) {
                    return false;
                }
                // starts at the last received message and walks forward to the end of the list
                for (; i < smsList.size(); i++) {
                    MySMS sms = smsList.get(i);
                    // Ids already in elaboratedId are skipped, so a repeated broadcast for the
                    // same message leaves the result false and suppresses the update.
                    if (SMSUtils.elaboratedId.get(sms.getId()) == null) {
                        MyNotification notification = new MyNotification();
                        notification.setSMS(true);
                        notification.setPackageName("phone.sms");
                        // A non-numeric id makes parseInt throw; the catch below logs it and the
                        // method returns false, since the flag is set only after this point.
                        notification.setId(Integer.parseInt(sms.getId()));
                        notification.setAppName("SMS");
                        notification.setTime(sms.getDate());
                        if (!Miscellaneous.isEmpty(sms.getSubject())) {
                            notification.setTitle(sms.getSubject());
                        }
                        notification.setTickerText(sms.getBody());
                        notification.setCallerNumber(sms.getAddress());
                        notification.setCallerName(sms.getContactName());
                        enabledNotification = true;
                        if (SMSUtils.elaboratedId.get(sms.getId()) == null) {
                            SMSUtils.elaboratedId.put(sms.getId(), "");
                            NotificationManager.getInstance().setContext(context.getApplicationContext());
                            NotificationManager.getInstance().send(notification, true);
                        }
                    }
                }
            }
        }catch(Throwable e){
            MyLog.e(className,"sendNotification",e);
        }
        return enabledNotification;
    }


}
