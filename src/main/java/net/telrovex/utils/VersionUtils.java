/*
 * Classifies peer devices and this install by version, platform and edition, and shows the dialogs
 * tied to edition, store origin and updates. All version checks rest on compareVersions, which
 * returns 0 for equal, 1 when the first argument is greater and 2 when the second is; isNotV2,
 * hasPartialSMSUpdate and atLeastVersion read those codes. Peer devices are looked up through
 * DeviceManager, and a peer's platform is inferred only from the length of its id. Edition checks
 * compare the running package name, or a peer's user-agent, against fixed values.
 */
package net.telrovex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import net.fenletix.text.ReplaceText;
import net.fenletix.text.TextUtils;
import net.fenletix.utils.Base64;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;

public final class VersionUtils {
	
	/**
	 * Tag passed to MyLog so that logged errors carry this class name.
	 */
	private static final String className = VersionUtils.class.getName();
	
	/**
	 * True when the id matches no authorized or unauthorized device, or when either the peer's app
	 * version or this app's version is below 2.0. Example: a peer at "1.9" gives
	 * compareVersions("2.0", "1.9") == 1, so the result is true. An empty version also counts as
	 * below 2.0, because a nonempty first argument against an empty second returns 1.
	 */
	public static boolean isNotV2(String id) {
		boolean result = false;
		Device dev = DeviceManager.getInstance().getAuthorizedDeviceById(id);
		// Falls back to the unauthorized list so that a device not yet authorized still has its
		// version checked.
		if (dev == null) {
			dev = DeviceManager.getInstance().getUnauthorizedDeviceById(id);
		}
		if ((null == dev) || (compareVersions("2.0", dev.getAppVersionNumber()) == 1) || (compareVersions("2.0", Utils.getAppVersionNumber()) == 1)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True only for an authorized device whose id length marks it as Windows and whose app version
	 * is 2.3 or later; an unauthorized device always yields false.
	 */
	public static boolean hasPartialSMSUpdate(String deviceId) {
		Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
		boolean result = false;
		if ((device != null) && isWindows(deviceId)) {
			if (atLeastVersion("2.3", device.getAppVersionNumber())) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true unless server is strictly lower than minimum, so equal versions pass. ("2.3",
	 * "2.3") compares to 0 and yields true, while ("2.3", "2.2.9") yields 2 and false. An empty
	 * server against a nonempty minimum also yields 2 and false.
	 */
	public static boolean atLeastVersion(String minimum, String server) {
		if (compareVersions(server, minimum) == 2) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Compares dot-separated numeric versions part by part, treating missing parts as 0, so "2"
	 * and "2.0" are equal. Example: "2.10" against "2.9" compares 2 with 2, then 10 with 9, and
	 * returns 1. A version that Miscellaneous.isEmpty reports as empty ranks below any nonempty
	 * one. A non-numeric part makes Integer.parseInt throw NumberFormatException.
	 */
	public static int compareVersions(String v1, String v2) {
		int result = 0;
		if (Miscellaneous.isEmpty(v1) && Miscellaneous.isEmpty(v2)) {
			result = 0;
		} else if (!Miscellaneous.isEmpty(v1) && Miscellaneous.isEmpty(v2)) {
			result = 1;
		} else if (Miscellaneous.isEmpty(v1) && !Miscellaneous.isEmpty(v2)) {
			result = 2;
		} else {
			// Trimming before the split keeps surrounding whitespace out of the first and last
			// parts, where parseInt would reject it.
			v1 = v1.trim();
			v2 = v2.trim();
			String[] ver1 = v1.split("\\.");
			String[] ver2 = v2.split("\\.");
			// Loops over the longer of the two lengths; the shorter side's missing parts stay 0,
			// so trailing zeros never change the result.
			int numbers = Math.max(ver1.length, ver2.length);
			int result1 = 0;
			int result2 = 0;
			result = 0;
			for (int i = 0; i < numbers; i++) {
				result1 = 0;
				result2 = 0;
				if (i < ver1.length) {
					result1 = Integer.parseInt(ver1[i]);
				}
				if (i < ver2.length) {
					result2 = Integer.parseInt(ver2[i]);
				}
				if (result1 > result2) {
					result = 1;
					break;
				}
				if (result2 > result1) {
					result = 2;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns true at once when the stored setting already records the purchase or this is the pro
	 * edition. Otherwise it checks whether a separate package is installed; if so, it records and
	 * saves the flag, shows a thank-you dialog and returns true. A null setting, a missing package
	 * or an error before the dialog returns false. The dialog appears only on the call that first
	 * records the flag, because later calls return early at the stored-flag check.
	 */
	public static boolean hasBoughtTY(Activity activity) {
		boolean result = true;
		try {
			Setting setting = SettingManager.getInstance().get();
			if (setting == null) {
				return false;			
			}
			if (setting.isHasBoughtTY() || isProVersion(activity)) {
				return result;
			}
			if (Utils.isPackageInstalled("net.telrovex.ty", activity)) {
				setting.setHasBoughtTY(true);
				SettingManager.getInstance().save();
			} else {
				return false;
			}
			// a failure while showing the dialog does not revoke the purchase
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity));
				builder.setTitle("A little gift for you").setMessage(
						"Black themes are now available. Open \"Settings\" and try them!\n\nIf you would " +
						"like to give more support to the development of this application, consider " +
						"purchasing the \"Pro\" version."
						).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Empty handler: the OK button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(MyResources.getDrawable("buy_thanks", activity)).show();
			} catch (Throwable e) {
				MyLog.e(className, "hasBoughtTY", e);
			}
		} catch (Throwable e) {
			MyLog.e(className, "hasBoughtTY", e);
			// A failure while reading or saving settings is logged and reported as not bought.
			result = false;
		}
		return result;
	}
	
	
	
	/**
	 * The platform is inferred purely from id length: under 32 characters is Android, exactly 32
	 * is Windows and over 32 is Linux, so exactly one of these three checks holds for any id. A
	 * null id throws NullPointerException.
	 */
	public static boolean isAndroid(String deviceId) {
		return (deviceId.length() < 32);
	}
	
	public static boolean isWindows(String deviceId) {
		return (deviceId.length() == 32);
	}
	
	public static boolean isLinux(String deviceId) {
		return (deviceId.length() > 32);
	}
	
	/**
	 * Compares the application's package name with the pro edition's package; isGoVersion and
	 * isMonitoringVersion make the same check against their own packages.
	 */
	public static boolean isProVersion(Context context) {
		return ("net.telrovex.pro".equals(context.getApplicationContext().getPackageName()));
	}

	/**
	 * Matches a peer's user-agent against the A_P device-type constant; because equals is called
	 * on userAgent, a null argument throws.
	 */
	public static boolean isProVersion(String userAgent) {
		return (userAgent.equals(Constants.DeviceTypes.A_P.get()));
	}
	
	public static boolean isGoVersion(Context context) {
		return ("net.telrovex.go".equals(context.getApplicationContext().getPackageName()));
	}

	public static boolean isMonitoringVersion(Context context) {
		return ("net.telrovex.monitoring".equals(context.getApplicationContext().getPackageName()));
	}

	public static boolean isGoVersion(String userAgent) {
		return (userAgent.equals(Constants.DeviceTypes.A_G.get()));
	}
	
	/**
	 * Reads the installed package's versionName and replaces each edition-specific prefix with a
	 * short label such as "Pro " or "Go ". Any failure, such as the package lookup throwing,
	 * returns an empty string.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String versionCode = pInfo.versionName;
			version = ReplaceText.replace(versionCode, "TelroVexEssential ", "Essential ");
			version = ReplaceText.replace(version, "TelroVexPro ", "Pro ");
			version = ReplaceText.replace(version, "TelroVexGo ", "Go ");
			// This prefix is replaced with a single space rather than removed, so the result keeps
			// a leading space.
			version = ReplaceText.replace(version, "EasyMonitoring ", " ");
		} catch (Throwable e) {
		}
		return version;
	}

	/**
	 * Shows a warning dialog whose title and text come from Base64-encoded strings; its OK button
	 * opens the store listing for the pro edition's package.
	 */
	public static void notFromStoreMessage(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity));
		builder.setTitle(new String(Base64.decode("U2VjdXJpdHkgV2FybmluZw==")))
		.setMessage(
				TextUtils.linkifyHtml(
						new String(Base64.decode("Rm9yIHNlY3VyaXR5IHJlYXNvbnMgeW91IGhhdmUgdG8gaW5zdGFsbCB0aGUgUHJvIHZlcnNpb24gZnJvbSB0aGUgUGxheSBzdG9yZS4=")) +
						new String(Base64.decode("PGJyPlBsZWFzZSB1bmluc3RhbGwgdGhpcyB2ZXJzaW9uIGFuZCBpbnN0YWxsIHRoZSBTdG9yZSB2ZXJzaW9uLg=="))
				, 15)
		)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=net.telrovex.pro"));
				activity.startActivity(intent);
			}
		}).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	/**
	 * True when the running package name is not one of the four listed edition packages; an
	 * exception while reading the name is logged and reported as false.
	 */
	public static boolean notFromStore(Context context) {
		boolean result = false;
		try {
			String name = context.getPackageName();
			ArrayList<String> names = new ArrayList<String>(Arrays.asList(
				new String[] { "net.telrovex", "net.telrovex.pro", "net.telrovex.go", "net.telrovex.monitoring" }
			));
			if (! names.contains(name)) {
				result = true;
			}
		} catch (Throwable e) {
			MyLog.e(className, "notFromStore", e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Shows an update-required dialog whose OK button opens the store page for this app's own
	 * package name; any failure while building or showing it is ignored silently.
	 */
	public static void expiredMessage(final Activity activity) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity));
			builder.setTitle(MyResources.getString("app_name", activity)).setMessage(
					"You have to update the program to continue. Please download the latest version."
			)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Utils.openIntent("http://market.android.com/details?id=" + activity.getPackageName(), activity);		
				}
			}).setIcon(android.R.drawable.ic_dialog_info).show();
		} catch (Throwable e) {

		}
	}
	
	public static boolean hasExpired() {
		return false;		
	}
	
}
