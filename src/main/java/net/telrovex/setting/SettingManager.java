/*
 * Keeps one process-wide Setting, loaded the first time setContext runs and persisted through
 * save. setContext uses a double-checked block on toSynchronize to read the stored object and
 * build defaults when nothing is read. It then repairs an empty folder path, the language and the
 * theme, saving after each change, and may disable the clipboard activities. get returns the
 * shared live object, and restoreBackup swaps in a backup's settings and saves them. setContext
 * must run first, because get returns null and save writes nothing until settings is set.
 */
package net.telrovex.setting;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

import net.fenletix.file.Serialize;
import net.fenletix.utils.Miscellaneous;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.Constants;

/**
 * Settings manager.
 */
public final class SettingManager {

	/**
	 * The same name is used for both Serialize.read and Serialize.save, so the whole Setting lives
	 * under one key.
	 */
	public static final String settingFilename = "setting_container";

	/**
	 * Type codes for getPath. FOLDER_DEFAULT, or any other unlisted value, leaves the directory
	 * argument null.
	 */
	public static final int FOLDER_DEFAULT = 0;
	public static final int FOLDER_PHOTO = 1;
	public static final int FOLDER_VIDEO = 2;
	public static final int FOLDER_AUDIO = 3;
	public static final int FOLDER_DOCUMENT = 4;

	private final String defaultHotspotName = "TelroVex.net";
	private final String defaultPassphrase = "TELROVEX";

	private Setting settings;
	/**
	 * Lock for setContext and restoreBackup. save is synchronized on this SettingManager instead,
	 * so the two use different monitors.
	 */
	private final StringBuilder toSynchronize = new StringBuilder(0);
	private boolean isInit = false;
	private Context context;

	private static final SettingManager instance = new SettingManager();

	private SettingManager() {}

	public static SettingManager getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		// Reloads when initialisation never finished or settings is null, for example after
		// restoreBackup stored a null container value.
		if (!isInit || settings == null) {
			synchronized (toSynchronize) {
				if (!isInit || settings == null) {
					this.context = context;

					settings = (Setting)net.fenletix.file.Serialize.read(settingFilename,
							null, context);

					// Nothing was read, so a new object gets explicit defaults and is saved
					// straight away. Fields not set here keep false, 0 or null and are repaired
					// below.
					if (settings == null) {
						settings = new Setting();
						settings.setMessagesToAll(true);
						settings.setMessagesFromAll(true);
						settings.setNotificationsToAll(false);
						settings.setNotificationsFromNone(false);
						settings.setReceivedNotificationsType(1);
						settings.setHotspotName(defaultHotspotName);
						settings.setHotspotPassphrase(defaultPassphrase);
						settings.setOpen(true);
						settings.setVisibleFromAuthorized(true);
						settings.setVisibleFromUnauthorized(true);

						settings.setSoundNotifications(true);
						settings.setSoundPokes(true);
						settings.setSoundMessages(true);
						settings.setNotifications(true);
						settings.setPokesAuthorized(true);
						settings.setPokesUnauthorized(false);
						settings.setFilesFromAll(true);
						settings.setHiddenHotspot(false);
						settings.setAutoDeleteMissingFiles(false);
						settings.setSaveFilesByType(false);
						settings.setClipboardWithoutPromptAuthorized(false);
						settings.setClipboardWithoutPromptUnauthorized(false);
						settings.setClipboardAlwaysRejectUnauthorized(false);
						settings.setKeepAliveNotification(false);
						settings.setKeepAliveForeground(false);
						settings.setHideTabTitle(false);
						settings.setHideFileBrowserIcon(false);
						settings.setLanguageSetByUser(false);
						settings.setTemperatureUnit(Constants.TEMPERATURE_CELSIUS);
						settings.setStartOnBoot(false);
						settings.setNotificationsShowInMessages(VersionUtils.isProVersion(context));
						settings.setFollowDeviceDarkTheme(true);

						if (VersionUtils.isGoVersion(context)) {
							settings.setAutoDeleteMissingFiles(true);
							settings.setSaveFilesByType(true);
						}

						save();
					}

					// Runs for loaded and new settings alike. The base path is set before the
					// typed ones because getPath falls back to settings.getDefaultFolderPath.
					if (Miscellaneous.isEmpty(settings.getDefaultFolderPath())) {
						settings.setDefaultFolderPath(Utils.getDefaultBasePath().getAbsolutePath());
						new File(settings.getDefaultFolderPath()).mkdirs();
						settings.setDefaultFolderPhotoPath(getPath(FOLDER_PHOTO));
						settings.setDefaultFolderVideoPath(getPath(FOLDER_VIDEO));
						settings.setDefaultFolderAudioPath(getPath(FOLDER_AUDIO));
						settings.setDefaultFolderDocumentPath(getPath(FOLDER_DOCUMENT));
						save();
					}

					// Example: with a locale language of "de" found in MyLanguage.code and a
					// stored "en", the language becomes "de" and is saved. A locale missing from
					// the list sets "en" without saving, because changed stays false.
					if (Miscellaneous.isEmpty(settings.getLanguage()) || !settings.isLanguageSetByUser()) {
						String language = Locale.getDefault().getLanguage();
						boolean found = false;
						boolean changed = false;
						for (int i = 0; i < MyLanguage.code.length; i++) {
							if (MyLanguage.code[i].equals(language)) {
								found = true;

								if (Miscellaneous.isEmpty(settings.getLanguage()) ||
										!MyLanguage.code[i].equals(settings.getLanguage())) {
									changed = true;
								}

								settings.setLanguage(MyLanguage.code[i]);
								break;
							}
						}
						if (!found) {
							settings.setLanguage("en");
						}
						if (changed) {
							save();
						}
					}

					if (Miscellaneous.isEmpty(settings.getTheme())) {
						settings.setTheme("Indigo");
						save();
					}
					if ("Black".equals(settings.getTheme())) {
						settings.setTheme("Black_Purple");
						save();
					}

					// This check runs on every initialisation, not only for a new Setting.
					if (!VersionUtils.isGoVersion(context) && !VersionUtils.isMonitoringVersion(context) &&
							!settings.isClipboardEnableInternal() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Utils.disableActivity("net.telrovex.activity.MyClipboardCopyActivity", context);
						Utils.disableActivity("net.telrovex.activity.MyClipboardPasteActivity", context);
					}

					// Set only after every step above has finished. If any step throws, isInit
					// stays false and the next call retries from the read.
					isInit = true;
				}
			}
		}
	}

	private String getPath(int type) {
		File path = null;
		try {
			String directory = null;
			if (type == FOLDER_PHOTO) {
				directory = Environment.DIRECTORY_DCIM;
			} else if (type == FOLDER_VIDEO) {
				directory = Environment.DIRECTORY_MOVIES;
			} else if (type == FOLDER_AUDIO) {
				directory = Environment.DIRECTORY_MUSIC;
			} else if (type == FOLDER_DOCUMENT) {
				directory = Environment.DIRECTORY_DOCUMENTS;
			}
			// For FOLDER_DEFAULT the directory is null. If anything throws before path is
			// assigned, the result is the stored base folder. Example: FOLDER_PHOTO gives the
			// public DCIM directory with a "TelroVex" child.
			path = Environment.getExternalStoragePublicDirectory(directory);
			path = new File(path, "TelroVex");
		} catch (Throwable th) {
		}
		return path == null ? settings.getDefaultFolderPath() : path.getAbsolutePath();
	}

	/**
	 * Returns the live shared object, or null before setContext. Edits made through it persist
	 * only after save.
	 */
	public Setting get() {
		return settings;
	}

	public synchronized void save() {
		if (settings != null) {
			net.fenletix.file.Serialize.save(settings, settingFilename, null, context);
		}

	}

	/**
	 * Replaces the whole object under the initialisation lock and saves it. It skips setContext's
	 * folder, language and theme repairs.
	 */
	public void restoreBackup(BackupContainer container) {
		synchronized (toSynchronize) {
			settings = container.getSettings();
			save();
		}
	}

}
