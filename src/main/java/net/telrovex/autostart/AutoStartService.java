/*
 * Keeps the app starting in the background through a foreground service that shows a
 * minimal-importance notification. Callers go through doIt, which starts the service for the show
 * action and plain-starts it for the close action. onStartCommand then either posts the
 * notification and schedules Startup's init, or removes the notification. doIt and
 * showNotification act only on Android O and later.
 */
package net.telrovex.autostart;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import net.fenletix.utils.MyLog;
import net.fenletix.various.NotificationUtils;
import net.telrovex.activity.MainActivity;

public final class AutoStartService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flag, int startId){
        try{
            if (intent!=null && intent.getAction() != null) {
                if (intent.getAction().equals("auto_start_show")) {
                    showNotification();
                } else if (intent.getAction().equals("auto_start_close")) {
                    // Removes the notification and leaves the foreground state, but the service
                    // itself is not stopped.
                    stopForeground(true);
                }
            }
        }catch (Throwable e) {
            MyLog.e(AutoStartService.class.getName(), "onStartCommand", e);
        }
        // START_STICKY lets the system recreate the service after killing it; it then delivers a
        // null intent, which the check above turns into a no-op.
        return START_STICKY;
    }

    private void showNotification() {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = NotificationUtils.createBuilder(MainActivity.class, getApplicationContext(),
                        "notification", "notification_bw", "", "Auto-start foreground service", "");
                builder.setOngoing(true);
                builder.setAutoCancel(true);
                NotificationChannel notificationChannel = new NotificationChannel("telrovex_auto_start_2", "start on boot service", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                final NotificationManager notificationService = ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
                notificationService.createNotificationChannel(notificationChannel);
                builder.setChannelId(notificationChannel.getId());
                final Notification notification = builder.build();
                // Must follow startForegroundService within the system's time limit. The fixed id
                // means a repeated show updates the same notification.
                startForeground(998789887, notification);
                // Startup's init runs about five seconds later on a separate thread. An
                // interrupted sleep is ignored, so init still runs.
                new Thread(new Runnable() {
                    public void run() {
                        try{
                            Thread.sleep(5000L);
                        }catch (Throwable t){}
                        Startup.getInstance().init(getApplicationContext());
                    }
                }).start();
            }
        }catch (Throwable e){
            MyLog.e(AutoStartService.class.getName(), "showNotification", e);
        }
    }

    /**
     * Below Android O neither start call is made, so nothing happens; an unknown action also does
     * nothing, and any exception is dropped without logging.
     */
    public static final void doIt(String action, Context context){
        try{
            Intent intent;
            intent = new Intent(context, AutoStartService.class);
            intent.setAction(action);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if ("auto_start_show".equals(action)) {
                    // The show action uses startForegroundService because onStartCommand then
                    // calls startForeground. Close uses startService since that path never goes
                    // foreground.
                    context.startForegroundService(intent);
                }else if ("auto_start_close".equals(action)) {
                    context.startService(intent);
                }
            }
        } catch (Throwable e) {
        }
    }

    public void onCreate() {
    }

    public IBinder onBind(Intent i) {
        return null;
    }

}
