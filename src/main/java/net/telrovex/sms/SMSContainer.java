/*
 * Serializable holder for a map from string keys to lists of messages, exposed through a plain
 * getter and setter.
 */
package net.telrovex.sms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public final class SMSContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, List<MySMS>> sms;

    public HashMap<String, List<MySMS>> getSms() {
        return sms;
    }

    public void setSms(HashMap<String, List<MySMS>> sms) {
        this.sms = sms;
    }
}
