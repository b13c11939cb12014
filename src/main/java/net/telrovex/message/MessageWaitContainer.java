/*
 * Serializable holder for pending messages: an insertion-ordered map from a string key to a
 * per-message map of values, stored by reference as given.
 */
package net.telrovex.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class MessageWaitContainer implements Serializable {

    private static final long serialVersionUID=1L;

    private LinkedHashMap<String,HashMap<String,Object>> messageList;


    public LinkedHashMap<String,HashMap<String,Object>> getMessageList() {
        return messageList;
    }

    public void setMessageList(LinkedHashMap<String,HashMap<String,Object>> messageList) {
        this.messageList = messageList;
    }

}
