package net.telrovex.status;

import java.util.List;

/**
 * Status snapshot built by StatusManager.getStatus. The four disk lists are parallel: index i in
 * each refers to the same disk. StatusManager uses -1 for a battery level or temperature it could
 * not read.
 */
public final class Status {
	private boolean batteryCharging;
	private float batteryLevel;
	private List<String> disksName;
	private List<Integer> disksFill;
	private List<Long> disksFreeSize;
	private List<Long> disksTotalSize;
	private float temperature;

	public Status() {
	}

	public boolean isBatteryCharging() {
		return batteryCharging;
	}

	public void setBatteryCharging(boolean batteryCharging) {
		this.batteryCharging = batteryCharging;
	}

	public float getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(float batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public List<String> getDisksName() {
		return disksName;
	}

	public void setDisksName(List<String> disksName) {
		this.disksName = disksName;
	}

	public List<Integer> getDisksFill() {
		return disksFill;
	}

	public void setDisksFill(List<Integer> disksFill) {
		this.disksFill = disksFill;
	}

	public List<Long> getDisksFreeSize() {
		return disksFreeSize;
	}

	public void setDisksFreeSize(List<Long> disksFreeSize) {
		this.disksFreeSize = disksFreeSize;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public List<Long> getDisksTotalSize() {
		return disksTotalSize;
	}

	public void setDisksTotalSize(List<Long> disksTotalSize) {
		this.disksTotalSize = disksTotalSize;
	}

}
