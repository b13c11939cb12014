/*
 * Accessibility service used as a notification source only below API 18. It registers itself with
 * Startup when connected and unregisters when interrupted. It forwards events that carry a
 * Notification to AccessibilityListenerDigester, but only once the app is initialised.
 */
package net.telrovex.notification;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import net.telrovex.autostart.Startup;

public final class AccessibilityListener extends AccessibilityService {

    @Override
    final public void onAccessibilityEvent(AccessibilityEvent event) {
        // notifications are read this way only below API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // Null events, and events whose parcelable data is not a Notification, are dropped.
        if ((event == null) || !(event.getParcelableData() instanceof Notification)) {
            return;
        }
        if (Startup.getInstance().isInit()) {
            AccessibilityListenerDigester.posted(event, getApplicationContext());
        }
    }

    @Override
    final protected void onServiceConnected() {
        super.onServiceConnected();
        Startup.getInstance().setAccessibilityListener(this);
        // The service info is set up only below API 18, to receive notification-state changes no
        // more often than every 100 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
            info.notificationTimeout = 100L;
            this.setServiceInfo(info);
        }
    }

    @Override
    final public void onInterrupt() {
        // Clearing the reference stops Startup from using a service that has been interrupted.
        Startup.getInstance().setAccessibilityListener(null);
    }

}
