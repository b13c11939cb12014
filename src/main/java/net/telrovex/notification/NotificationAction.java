package net.telrovex.notification;

import java.io.Serializable;

/**
 * One action button of a notification. Only its title text travels between devices. Serializable
 * because it is kept inside MyNotification and passed as an Intent extra.
 */
public final class NotificationAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;

    public NotificationAction() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
