/*
 * Notification listener service that registers itself with Startup on creation and clears the
 * registration on destroy. It forwards posted and removed notifications to
 * NotificationListenerDigester only while the app is initialised.
 */
package net.telrovex.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import net.telrovex.autostart.Startup;

public class NotificationListener extends NotificationListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        Startup.getInstance().setNotificationListener(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isAppOn()) {
            NotificationListenerDigester.posted(sbn);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (isAppOn()) {
            NotificationListenerDigester.removed(sbn);
        }
    }

    /**
     * Besides reporting initialisation, it re-registers this service, and gives
     * NotificationManager the application context, when the app is initialised but Startup holds
     * no listener.
     */
    private boolean isAppOn() {
        boolean init = Startup.getInstance().isInit();
        if (init == true) {
            if (Startup.getInstance().getNotificationListener() == null) {
                // register this listener if it is missing
                Startup.getInstance().setNotificationListener(this);
                NotificationManager.getInstance().setContext(this.getApplicationContext());
            }
        }
        return init;
    }

    @Override
    public void onDestroy() {
        // Cleared before the superclass call, so Startup no longer refers to a service that is
        // being destroyed.
        Startup.getInstance().setNotificationListener(null);
        super.onDestroy();
    }

}
