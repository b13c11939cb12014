/*
 * Wraps a list of MyMessage in one Serializable object; the list stays null until setMessageList
 * is called.
 */
package net.telrovex.message;

import java.io.Serializable;
import java.util.ArrayList;

public final class MessageContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<MyMessage> messageList;

    public MessageContainer() {
    }

    public ArrayList<MyMessage> getMessageList() {
        return messageList;
    }

    public void setMessageList(ArrayList<MyMessage> messageList) {
        this.messageList = messageList;
    }
}
