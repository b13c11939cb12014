package net.telrovex.status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.file.FileUtils;
import net.fenletix.file.ReadFile;
import net.fenletix.file.Sdcard;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

/**
 * Singleton that samples battery, disk usage and temperature on its own thread every
 * retrieveFrequency ms and sends the status through DeviceManager. Temperature comes from a
 * registered sensor, else from a probed kernel file, else from the battery.
 */
public final class StatusManager implements Runnable, SensorEventListener {
	public static final String DISK_TYPE_INTERNAL = "INT";
	public static final String DISK_TYPE_SDCARD = "SDC";

	private final static StatusManager instance = new StatusManager();

	private SensorManager sensorManager;
	private Sensor temperatureSensor;

	private final String className = StatusManager.class.getName();
	private volatile boolean isInit = false;
	private StringBuilder toSynchronize = new StringBuilder();
	private Context context;
	/**
	 * The interval is in milliseconds: 120000 is 2 minutes. It is reread on each loop pass, so a
	 * change takes effect after the current sleep.
	 */
	private int retrieveFrequency = 120000;

	private boolean batteryCharging = false;
	/**
	 * -1 means not read yet.
	 */
	private float batteryLevel = -1;
	private List<String> disksName = new ArrayList<String>();
	private List<Integer> disksFill = new ArrayList<Integer>();
	private List<Long> disksFreeSize = new ArrayList<Long>();
	private List<Long> disksTotalSize = new ArrayList<Long>();
	private float temperature = -1;

	private boolean existSensor = false;
	/**
	 * Candidates are tried in this order, and the first one that qualifies in
	 * checkTemperatureFromFile wins.
	 */
	private String[] files4Temperature = {
			"/sys/class/thermal/thermal_zone0/temp",
			"/sys/class/thermal/thermal_zone1/temp",
			"/sys/class/thermal/thermal_zone2/temp",
			"/sys/class/thermal/thermal_zone3/temp",
			"/sys/class/thermal/thermal_zone4/temp",
			"/sys/class/thermal/thermal_zone5/temp",
			"/sys/class/thermal/cooling_device0/subsystem/thermal_zone0/temp",
			"/sys/class/thermal/cooling_device0/subsystem/thermal_zone1/temp",
			"/sys/class/thermal/cooling_device1/subsystem/thermal_zone0/temp",
			"/sys/class/thermal/cooling_device1/subsystem/thermal_zone1/temp",
			"/sys/class/i2c-adapter/i2c-4/4-004c/temperature",
			"/sys/class/hwmon/hwmon0/device/temp1_input",
			"/sys/class/hwmon/hwmon1/device/temp1_input",
			"/sys/class/hwmon/hwmon2/device/temp1_input",
			"/sys/class/hwmon/hwmon3/device/temp1_input",
			"/sys/class/hwmon/hwmon4/device/temp1_input",
			"/sys/class/hwmon/hwmon0/temp1_input",
			"/sys/class/hwmon/hwmon1/temp1_input",
			"/sys/class/hwmon/hwmon2/temp1_input",
			"/sys/class/hwmon/hwmon3/temp1_input",
			"/sys/class/hwmon/hwmon4/temp1_input",
			"/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
			"/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp",
			"/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature",
			"/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
			"/sys/devices/platform/tegra_tmon/temp1_input",
			"/sys/devices/platform/s5p-tmu/temperature",
			"/sys/devices/platform/s5p-tmu/curr_temp",
			"/sys/devices/virtual/thermal/thermal_zone0/temp",
			"/sys/devices/virtual/thermal/thermal_zone1/temp",
			"/sys/devices/virtual/thermal/thermal_zone2/temp",
			"/sys/devices/virtual/thermal/thermal_zone3/temp",
			"/sys/kernel/debug/tegra_thermal/temp_tj", };
	private String file4Temperature;

	public static StatusManager getInstance() {
		return instance;
	}

	private StatusManager() {
	}

	private void waitInit() {
		while (!isInit) {
			try {
				Thread.sleep(10);
			} catch (Throwable ex) {
			}
		}
	}

	/**
	 * Only the first call counts. Ambient temperature is tried before the generic temperature
	 * type, and files are probed only when neither registers. Below API 14 neither is tried, so
	 * only the battery fallback supplies temperature.
	 */
	public void setContext(Context context) {
		if (!isInit) {
			synchronized (toSynchronize) {
				if (!isInit) {
					this.context = context;
					try {
						sensorManager = (SensorManager) context
								.getSystemService(Context.SENSOR_SERVICE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							temperatureSensor = sensorManager
									.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
							existSensor = sensorManager
									.registerListener(instance,
											temperatureSensor,
											SensorManager.SENSOR_DELAY_NORMAL);
							if (!existSensor) {
								temperatureSensor = sensorManager
										.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
								existSensor = sensorManager
										.registerListener(instance,
												temperatureSensor,
												SensorManager.SENSOR_DELAY_NORMAL);
								if (!existSensor) {
									checkTemperatureFromFile();
								}
							}
						}
					} catch (Throwable e) {
						MyLog.e(className, "setContext", e);
					}
					try {
						// The thread starts before isInit is set, but run() waits on it.
						new Thread(this).start();
					} catch (Throwable e) {
						MyLog.e(className, "setContext", e);
					}
					// This is set even when sensor setup failed, so waiting callers are always
					// released.
					isInit = true;
				}
			}
		}
	}

	/**
	 * Stores in file4Temperature the first readable file whose text parses as an integer strictly
	 * between 0 and 120. A reading such as 45000 is rejected. If none qualifies, file4Temperature
	 * stays null.
	 */
	private void checkTemperatureFromFile() {
		File file;
		int temperature;
		String str;
		try {
			for (int i = 0; i < files4Temperature.length; i++) {
				file = new File(files4Temperature[i]);
				if (file.exists() && file.canRead()) {
					str = new ReadFile(files4Temperature[i]).readTextFile();
					temperature = -1;
					if (!Miscellaneous.isEmpty(str)) {
						try {
							str = ReplaceText.replace(str, "\n", "");
							str = ReplaceText.replace(str, "\r", "");
							temperature = Integer.parseInt(str.trim());
						} catch (Throwable e) {
							MyLog.e(className, "checkTemperatureFromFile", e);
						}
					}
					if (temperature > 0 && temperature < 120) {
						file4Temperature = files4Temperature[i];
						break;
					}
				}
			}
		} catch (Throwable e) {
			MyLog.e(className, "checkTemperatureFromFile", e);
		}
	}

	public boolean isBatteryCharging() {
		return batteryCharging;
	}

	public float getBatteryLevel() {
		return batteryLevel;
	}

	public float getTemperature() {
		return temperature;
	}

	public List<String> getDisksName() {
		return disksName;
	}

	public List<Integer> getDisksFill() {
		return disksFill;
	}

	public List<Long> getDisksFreeSize() {
		return disksFreeSize;
	}

	public List<Long> getDisksTotalSize() {
		return disksTotalSize;
	}

	/**
	 * Updates or appends the entry for diskType so each type appears once across the parallel
	 * lists. A null or missing path leaves any old entry untouched. A total of 0 stores -1 for
	 * both fill and free space.
	 */
	private void setDiskInfo(String diskType, File filePath) {
		if (filePath != null && filePath.exists()) {
			int position = -1;
			for (int i = 0; i < disksName.size(); i++) {
				if (diskType.equals(disksName.get(i))) {
					position = i;
					break;
				}
			}
			long totalSpace = filePath.getTotalSpace();
			long freeSpace = -1;
			long fillPercentage;
			if (totalSpace != 0) {
				freeSpace = filePath.getFreeSpace();
				// Multiplying before dividing keeps whole percents: a total of 64000 with 16000
				// free gives 100*48000/64000 = 75.
				fillPercentage = 100 * (totalSpace - freeSpace) / totalSpace;
			} else {
				fillPercentage = -1;
			}
			if (position == -1) {
				disksName.add(diskType);
				disksFill.add(new Integer((int) fillPercentage));
				disksFreeSize.add(new Long(freeSpace));
				disksTotalSize.add(new Long(totalSpace));
			} else {
				disksName.set(position, diskType);
				disksFill.set(position, new Integer((int) fillPercentage));
				disksFreeSize.set(position, new Long(freeSpace));
				disksTotalSize.set(position, new Long(totalSpace));
			}
		}
	}

	/**
	 * The returned Status shares this object's disk lists, so later samples show through it.
	 */
	public Status getStatus() {
		waitInit();

		Status status = new Status();
		status.setBatteryCharging(isBatteryCharging());
		status.setBatteryLevel(getBatteryLevel());
		status.setDisksName(getDisksName());
		status.setDisksFill(getDisksFill());
		status.setDisksFreeSize(getDisksFreeSize());
		status.setDisksTotalSize(getDisksTotalSize());
		status.setTemperature(getTemperature());
		return status;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			// A sensor reading overwrites any file or battery value.
			temperature = event.values[0];
		} catch (Throwable e) {
			MyLog.e(className, "onSensorChanged", e);
		}
	}

	/**
	 * Accepts a comma as the decimal separator. Empty or unparsable text stores -1, and no range
	 * check is applied here.
	 */
	private void getTemperatureFromFile() {
		String str = null;
		try {
			str = new ReadFile(file4Temperature).readTextFile();
			float value = -1;
			if (!Miscellaneous.isEmpty(str)) {
				try {
					str = ReplaceText.replace(str, "\n", "");
					str = ReplaceText.replace(str, "\r", "");
					if (str.indexOf(",") != -1) {
						str = ReplaceText.replace(str, ",", ".");
					}
					value = Float.parseFloat(str.trim());
				} catch (Throwable e) {
				}
			}
			temperature = value;
		} catch (Throwable e) {
			MyLog.e(className, "getTemperatureFromFile", e);
		}
	}

	public void setRetrieveFrequency(int retrieveFrequency) {
		this.retrieveFrequency = retrieveFrequency;
	}

	@Override
	public void run() {
		waitInit();

		String sdcardPath;
		int sdcardFailed = 0;
		Intent intent = null;
		while (true) {
			try {
				if (VersionUtils.isMonitoringVersion(context)
						|| Utils.isConnected(context)) {
					IntentFilter filter = new IntentFilter(
							Intent.ACTION_BATTERY_CHANGED);
					// A null receiver returns the last sticky battery broadcast without
					// registering anything.
					intent = context.registerReceiver(null, filter);

					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
							-1);
					batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
							|| status == BatteryManager.BATTERY_STATUS_FULL;
					// The float cast prevents integer division: level 45 over scale 100 gives
					// 45.0.
					batteryLevel = ((float) intent.getIntExtra(
							BatteryManager.EXTRA_LEVEL, -1) / intent
							.getIntExtra(BatteryManager.EXTRA_SCALE, -1)) * 100;

					setDiskInfo(DISK_TYPE_INTERNAL, FileUtils.getInternalPath());
					sdcardPath = Sdcard.getSdcardRoot(context);
					// after more than 10 misses, reset the sdcard detection and look again
					if (sdcardPath == null && ++sdcardFailed > 10) {
						sdcardFailed = 0;
						Sdcard.resetInit();
						sdcardPath = Sdcard.getSdcardRoot(context);
					}
					if (sdcardPath != null) {
						setDiskInfo(DISK_TYPE_SDCARD, new File(sdcardPath));
					}

					if (file4Temperature != null) {
						getTemperatureFromFile();
					}
					// The battery value is used while there is no positive reading, or on every pass
					// when there is neither a sensor nor a file. It is in
					// tenths of a degree, so 315 becomes 31.5, with float division since
					// temperature is a float.
					if (temperature <= 0 || (!existSensor && file4Temperature == null)) {
						int cTemp = intent.getIntExtra(
								BatteryManager.EXTRA_TEMPERATURE, -1);
						if (cTemp != -1) {
							temperature = cTemp;
							temperature = temperature / 10;
						}
					}
					if (VersionUtils.isMonitoringVersion(context)) {
						DeviceManager.getInstance().sendStatus4Monitoring();
					} else {
						DeviceManager.getInstance().sendStatus();
					}
				}
				Thread.sleep(retrieveFrequency);
			} catch (Throwable e) {
				MyLog.e(className, "run", e);
				try {
					Thread.sleep(retrieveFrequency);
				} catch (Throwable ex) {
				}
			}
		}
	}

}
