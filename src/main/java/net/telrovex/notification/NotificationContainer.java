/*
 * Serializable holder for the list of stored notifications; the fixed serialVersionUID keeps the
 * saved form readable while the fields stay the same.
 */
package net.telrovex.notification;

import java.io.Serializable;
import java.util.ArrayList;

public final class NotificationContainer implements Serializable {
    private static final long serialVersionUID = 1;
    // stored notifications
    private ArrayList<MyNotification> logList;

    public ArrayList<MyNotification> getLogList() {
        return logList;
    }

    public void setLogList(ArrayList<MyNotification> logList) {
        this.logList = logList;
    }
}
