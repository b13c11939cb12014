/*
 * Serializable holder for one device list; get returns the stored list itself, which is null until
 * set runs.
 */
package net.telrovex.device;

import java.io.Serializable;
import java.util.ArrayList;

public final class DeviceContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<Device> devices;

	public ArrayList<Device> get() {
		return devices;
	}

    public void set(ArrayList<Device> devices) {
        this.devices = devices;
    }
}
