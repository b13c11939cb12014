/*
 * Orders devices case-insensitively by a display name taken from Miscellaneous.getNotEmpty over
 * editedName and name, putting online devices ahead of offline ones unless onlineFirst is set
 * false.
 */
package net.telrovex.device;

import java.util.Comparator;

import net.fenletix.utils.Miscellaneous;

public final class DeviceSort implements Comparator<Device> {

    public boolean onlineFirst = true;

    @Override
    public int compare(Device object1, Device object2) {

        String name1, name2;

        name1 = getName(object1);
        name2 = getName(object2);

        return (name1.compareToIgnoreCase(name2));
    }

    private String getName(Device device) {

        String name;

        name = (String) Miscellaneous.getNotEmpty(device.getEditedName(),device.getName());

        if (!onlineFirst) {
            return name;
        }

        // Prefixing 0 or 1 splits the groups first, e.g. online beta becomes 0beta and sorts
        // before offline Alpha as 1Alpha.
        if (device.isOnline()) {

            name = "0" + name; // so it will take precedence over offline devices.
        }
        else {
            name = "1" + name; // so it will sort after online devices.
        }

        return name;
    }
}
