/*
 * Holds this device's id, a name capped at 20 characters and a map from strings to Keys, all
 * Serializable for storage.
 */
package net.telrovex.device;

import java.io.Serializable;
import java.util.HashMap;

public final class MyDevice implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private HashMap<String, Keys> keys;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null name is ignored and the previous value stays; a 25-character name is stored as
        // its first 20 characters.
        if (name == null)
            return;
        // truncate the device name to at most 20 characters
        if (name.length() > 20)
            name = name.substring(0, 20);
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HashMap<String, Keys> getKeys() {
        return keys;
    }

    public void setKeys(HashMap<String, Keys> keys) {
        // Stores the given map itself, so later changes to it show through getKeys.
        this.keys = keys;
    }

    public String toString() {
        return "{id: " + getId() + " | name: " + getName() + " | keys: " + getKeys() + "}";
    }

}
