/*
 * Holds the user's preferences as one mutable bean. Each option is a private field with a matching
 * getter and setter, and nothing is validated, so any value is stored exactly as given, including
 * null strings and any int. The class implements Serializable, so the whole object is written and
 * read back as a single unit. SettingManager reads it from storage, puts explicit defaults into a
 * new instance when the read gives null, and saves it again after changes. toString joins every
 * value, read through its getter, into one brace-wrapped line with pipe separators.
 */
package net.telrovex.setting;

import java.io.Serializable;

/**
 * Logic for a Setting object.
 */
public final class Setting implements Serializable {

	/**
	 * Fixed Java serialization version. If it changes, instances saved under the old value no
	 * longer deserialize and throw InvalidClassException, so leave it alone unless stored settings
	 * may be discarded.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * None of these fields has an initializer. A new Setting therefore starts with every boolean
	 * false, every int 0 and every String null, and SettingManager must set each default it wants
	 * after construction. SettingManager sets messagesToAll and messagesFromAll to true and both
	 * notification flags to false.
	 */
	private boolean messagesToAll;
	private boolean messagesFromAll;
	private boolean notificationsToAll;
	private boolean notificationsFromNone;
	/**
	 * SettingManager seeds the hotspot name and passphrase with its own default strings for a new
	 * object. No length, charset or null check is made here.
	 */
	private String hotspotName;
	private String hotspotPassphrase;

	/**
	 * The open and visibility flags default to true in SettingManager. The sound, notification and
	 * pokesAuthorized flags also default to true, and pokesUnauthorized defaults to false.
	 */
	private boolean open;
	private boolean visibleFromAuthorized;
	private boolean visibleFromUnauthorized;
	private boolean soundNotifications;
	private boolean soundPokes;
	private boolean soundMessages;
	private boolean notifications;
	private boolean pokesAuthorized;
	private boolean pokesUnauthorized;
	/**
	 * An int code whose meaning is defined outside this class. SettingManager gives it 1 by
	 * default, and no range is enforced here.
	 */
	private int receivedNotificationsType;
	private boolean filesFromAll;
	private boolean autoDeleteMissingFiles;
	/**
	 * The field keeps the is prefix in its own name. Its accessors are isHiddenHotspot and
	 * setHiddenHotspot, and toString labels it hiddenHotspot.
	 */
	private boolean isHiddenHotspot;
	/**
	 * SettingManager fills all five folder paths together whenever this base path is empty. It
	 * sets the base first, and the photo, video, audio and document paths are derived from public
	 * media directories, falling back to the base when that fails.
	 */
	private String defaultFolderPath;
	private String defaultFolderPhotoPath;
	private String defaultFolderVideoPath;
	private String defaultFolderAudioPath;
	private String defaultFolderDocumentPath;
	/**
	 * Defaults to false, but a new Setting gets true here and in autoDeleteMissingFiles when
	 * VersionUtils.isGoVersion reports true.
	 */
	private boolean saveFilesByType;
	/**
	 * Language code. SettingManager overwrites it with the device locale's language whenever it is
	 * empty or languageSetByUser is false, and falls back to "en" when that language is not in
	 * MyLanguage.code.
	 */
	private String language;
	/**
	 * Theme name. SettingManager sets "Indigo" when it is empty and rewrites a stored "Black" to
	 * "Black_Purple".
	 */
	private String theme;
	/**
	 * Of the three clipboard flags, SettingManager explicitly sets all three to false for a new
	 * object.
	 */
	private boolean clipboardWithoutPromptAuthorized;
	private boolean clipboardWithoutPromptUnauthorized;
	private boolean clipboardAlwaysRejectUnauthorized;
	/**
	 * SettingManager explicitly sets both keep-alive flags, hideTabTitle, hideFileBrowserIcon and
	 * startOnBoot to false for a new object.
	 */
	private boolean keepAliveNotification;
	private boolean keepAliveForeground;
	private boolean hideTabTitle;
	private boolean hideFileBrowserIcon;
	private boolean openAndroidHotspotSettings;
	private boolean hasBoughtTY;
	private boolean languageSetByUser;
	/**
	 * Holds a unit code from Constants. The default is Constants.TEMPERATURE_CELSIUS.
	 */
	private int temperatureUnit;
	private boolean startOnBoot;
	private String phoneNumber;
	/**
	 * For a new object this is set from VersionUtils.isProVersion, so its default depends on the
	 * build variant.
	 */
	private boolean notificationsShowInMessages;
	/**
	 * While this stays false, SettingManager disables the two clipboard activities on API 23 and
	 * up, except in the Go and monitoring variants.
	 */
	private boolean clipboardEnableInternal;
	private boolean clipboardUseOnlyInternal;
	private boolean notificationsMyShowInMessages;
	private boolean clipboardSystemAlertWindow;
	/**
	 * SettingManager sets this to true for a new object.
	 */
	private boolean followDeviceDarkTheme;

	/**
	 * Each accessor reads or assigns its field directly, with no copy, validation or locking.
	 * Callers sharing the instance from SettingManager.get see a change at once, but it reaches
	 * storage only when SettingManager.save runs.
	 */
	public boolean isMessagesFromAll() {
		return messagesFromAll;
	}

	public void setMessagesFromAll(boolean messagesFromAll) {
		this.messagesFromAll = messagesFromAll;
	}

	public boolean isNotificationsToAll() {
		return notificationsToAll;
	}

	public void setNotificationsToAll(boolean notificationsToAll) {
		this.notificationsToAll = notificationsToAll;
	}

	public boolean isNotificationsFromNone() {
		return notificationsFromNone;
	}

	public void setNotificationsFromNone(boolean notificationsFromNone) {
		this.notificationsFromNone = notificationsFromNone;
	}

	/**
	 * Returns whatever was last set, which is null on a never-initialised instance, so callers
	 * must handle null.
	 */
	public String getHotspotName() {
		return hotspotName;
	}

	public void setHotspotName(String hotspotName) {
		this.hotspotName = hotspotName;
	}

	public String getHotspotPassphrase() {
		return hotspotPassphrase;
	}

	public void setHotspotPassphrase(String hotspotPassphrase) {
		this.hotspotPassphrase = hotspotPassphrase;
	}

	public boolean isMessagesToAll() {
		return messagesToAll;
	}

	public void setMessagesToAll(boolean messagesToAll) {
		this.messagesToAll = messagesToAll;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isVisibleFromAuthorized() {
		return visibleFromAuthorized;
	}

	public void setVisibleFromAuthorized(boolean visibleFromAuthorized) {
		this.visibleFromAuthorized = visibleFromAuthorized;
	}

	public boolean isVisibleFromUnauthorized() {
		return visibleFromUnauthorized;
	}

	public void setVisibleFromUnauthorized(boolean visibleFromUnauthorized) {
		this.visibleFromUnauthorized = visibleFromUnauthorized;
	}

	/**
	 * This is the general notifications switch, separate from the sound flags and from
	 * notificationsToAll and notificationsFromNone. Each is stored independently and no
	 * combination is enforced.
	 */
	public boolean isNotifications() {
		return notifications;
	}

	public void setNotifications(boolean notifications) {
		this.notifications = notifications;
	}

	public boolean isPokesAuthorized() {
		return pokesAuthorized;
	}

	public void setPokesAuthorized(boolean pokesAuthorized) {
		this.pokesAuthorized = pokesAuthorized;
	}

	public boolean isPokesUnauthorized() {
		return pokesUnauthorized;
	}

	public void setPokesUnauthorized(boolean pokesUnauthorized) {
		this.pokesUnauthorized = pokesUnauthorized;
	}

	public boolean isSoundNotifications() {
		return soundNotifications;
	}

	public void setSoundNotifications(boolean soundNotifications) {
		this.soundNotifications = soundNotifications;
	}

	public boolean isSoundPokes() {
		return soundPokes;
	}

	public void setSoundPokes(boolean soundPokes) {
		this.soundPokes = soundPokes;
	}

	public boolean isSoundMessages() {
		return soundMessages;
	}

	public void setSoundMessages(boolean soundMessages) {
		this.soundMessages = soundMessages;
	}

	/**
	 * Returns the stored code unchanged. Any int is accepted by the setter, so callers
	 * interpreting it must handle unknown values.
	 */
	public int getReceivedNotificationsType() {
		return receivedNotificationsType;
	}

	public void setReceivedNotificationsType(int receivedNotificationsType) {
		this.receivedNotificationsType = receivedNotificationsType;
	}

	public boolean isFilesFromAll() {
		return filesFromAll;
	}

	public void setFilesFromAll(boolean filesFromAll) {
		this.filesFromAll = filesFromAll;
	}

	/**
	 * Because the getter carries the field's own name, bean introspection sees the property as
	 * hiddenHotspot.
	 */
	public boolean isHiddenHotspot() {
		return isHiddenHotspot;
	}

	public void setHiddenHotspot(boolean isHiddenHotspot) {
		this.isHiddenHotspot = isHiddenHotspot;
	}

	public boolean isAutoDeleteMissingFiles() {
		return autoDeleteMissingFiles;
	}

	public void setAutoDeleteMissingFiles(boolean autoDeleteMissingFiles) {
		this.autoDeleteMissingFiles = autoDeleteMissingFiles;
	}

	/**
	 * SettingManager treats an empty value here as the cue to create the base folder and recompute
	 * all four typed paths. Setting it to empty therefore triggers that repair on the next
	 * initialisation.
	 */
	public String getDefaultFolderPath() {
		return defaultFolderPath;
	}

	public void setDefaultFolderPath(String defaultFolderPath) {
		this.defaultFolderPath = defaultFolderPath;
	}

	public String getDefaultFolderPhotoPath() {
		return defaultFolderPhotoPath;
	}

	public void setDefaultFolderPhotoPath(String defaultFolderPhotoPath) {
		this.defaultFolderPhotoPath = defaultFolderPhotoPath;
	}

	public String getDefaultFolderVideoPath() {
		return defaultFolderVideoPath;
	}

	public void setDefaultFolderVideoPath(String defaultFolderVideoPath) {
		this.defaultFolderVideoPath = defaultFolderVideoPath;
	}

	public String getDefaultFolderAudioPath() {
		return defaultFolderAudioPath;
	}

	public void setDefaultFolderAudioPath(String defaultFolderAudioPath) {
		this.defaultFolderAudioPath = defaultFolderAudioPath;
	}

	public String getDefaultFolderDocumentPath() {
		return defaultFolderDocumentPath;
	}

	public void setDefaultFolderDocumentPath(String defaultFolderDocumentPath) {
		this.defaultFolderDocumentPath = defaultFolderDocumentPath;
	}

	public boolean isSaveFilesByType() {
		return saveFilesByType;
	}

	public void setSaveFilesByType(boolean saveFilesByType) {
		this.saveFilesByType = saveFilesByType;
	}

	/**
	 * May be null before SettingManager initialises it. After initialisation it holds either an
	 * entry from MyLanguage.code or "en".
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public boolean isClipboardAlwaysRejectUnauthorized() {
		return clipboardAlwaysRejectUnauthorized;
	}

	public void setClipboardAlwaysRejectUnauthorized(boolean clipboardAlwaysRejectUnauthorized) {
		this.clipboardAlwaysRejectUnauthorized = clipboardAlwaysRejectUnauthorized;
	}

	public boolean isClipboardWithoutPromptAuthorized() {
		return clipboardWithoutPromptAuthorized;
	}

	public void setClipboardWithoutPromptAuthorized(boolean clipboardWithoutPromptAuthorized) {
		this.clipboardWithoutPromptAuthorized = clipboardWithoutPromptAuthorized;
	}

	public boolean isClipboardWithoutPromptUnauthorized() {
		return clipboardWithoutPromptUnauthorized;
	}

	public void setClipboardWithoutPromptUnauthorized(boolean clipboardWithoutPromptUnauthorized) {
		this.clipboardWithoutPromptUnauthorized = clipboardWithoutPromptUnauthorized;
	}

	public boolean isKeepAliveNotification() {
		return keepAliveNotification;
	}

	public void setKeepAliveNotification(boolean keepAliveNotification) {
		this.keepAliveNotification = keepAliveNotification;
	}

	public boolean isHideTabTitle() {
		return hideTabTitle;
	}

	public void setHideTabTitle(boolean hideTabTitle) {
		this.hideTabTitle = hideTabTitle;
	}

	public boolean isHideFileBrowserIcon() {
		return hideFileBrowserIcon;
	}

	public void setHideFileBrowserIcon(boolean hideFileBrowserIcon) {
		this.hideFileBrowserIcon = hideFileBrowserIcon;
	}

	public boolean isKeepAliveForeground() {
		return keepAliveForeground;
	}

	public void setKeepAliveForeground(boolean keepAliveForeground) {
		this.keepAliveForeground = keepAliveForeground;
	}

	public boolean isOpenAndroidHotspotSettings() {
		return openAndroidHotspotSettings;
	}

	public void setOpenAndroidHotspotSettings(boolean openAndroidHotspotSettings) {
		this.openAndroidHotspotSettings = openAndroidHotspotSettings;
	}

	/**
	 * Adds an is prefix to the field name. Introspection therefore reports the property as
	 * hasBoughtTY.
	 */
	public boolean isHasBoughtTY() {
		return hasBoughtTY;
	}

	public void setHasBoughtTY(boolean hasBoughtTY) {
		this.hasBoughtTY = hasBoughtTY;
	}

	/**
	 * When this is false, every SettingManager initialisation replaces language with the
	 * locale-derived code, discarding any stored choice.
	 */
	public boolean isLanguageSetByUser() {
		return languageSetByUser;
	}

	public void setLanguageSetByUser(boolean languageSetByUser) {
		this.languageSetByUser = languageSetByUser;
	}

	/**
	 * Stored as a bare int with no check. Compare it against the Constants temperature codes, not
	 * against literals.
	 */
	public int getTemperatureUnit() {
		return temperatureUnit;
	}

	public void setTemperatureUnit(int temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}

	public boolean isStartOnBoot() {
		return startOnBoot;
	}

	public void setStartOnBoot(boolean startOnBoot) {
		this.startOnBoot = startOnBoot;
	}

	/**
	 * Defaults to null, because SettingManager sets no value for it.
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public boolean isNotificationsShowInMessages() {
		return notificationsShowInMessages;
	}

	public void setNotificationsShowInMessages(boolean notificationsShowInMessages) {
		this.notificationsShowInMessages = notificationsShowInMessages;
	}

	public boolean isClipboardEnableInternal() {
		return clipboardEnableInternal;
	}

	public void setClipboardEnableInternal(boolean clipboardEnableInternal) {
		this.clipboardEnableInternal = clipboardEnableInternal;
	}

	public boolean isClipboardUseOnlyInternal() {
		return clipboardUseOnlyInternal;
	}

	public void setClipboardUseOnlyInternal(boolean clipboardUseOnlyInternal) {
		this.clipboardUseOnlyInternal = clipboardUseOnlyInternal;
	}

	public boolean isNotificationsMyShowInMessages() {
		return notificationsMyShowInMessages;
	}

	public void setNotificationsMyShowInMessages(boolean notificationsMyShowInMessages) {
		this.notificationsMyShowInMessages = notificationsMyShowInMessages;
	}

	public boolean isClipboardSystemAlertWindow() {
		return clipboardSystemAlertWindow;
	}

	public void setClipboardSystemAlertWindow(boolean clipboardSystemAlertWindow) {
		this.clipboardSystemAlertWindow = clipboardSystemAlertWindow;
	}

	public boolean isFollowDeviceDarkTheme() {
		return followDeviceDarkTheme;
	}

	public void setFollowDeviceDarkTheme(boolean followDeviceDarkTheme) {
		this.followDeviceDarkTheme = followDeviceDarkTheme;
	}

	@Override
	public String toString() {
		// Builds the text by appending each value as "name: value" pairs separated by " | " inside
		// braces. Null strings print as null and booleans as true or false. For example, a new
		// Setting yields text beginning "{messagesToAll: false | messagesFromAll: false |
		// notificationsToAll: false". A field added to the class appears here only if it is also
		// appended by hand.
		return "{messagesToAll: " + isMessagesToAll() +
				" | messagesFromAll: " + isMessagesFromAll() +
				" | notificationsToAll: " + isNotificationsToAll() +
				" | notificationsFromNone: " + isNotificationsFromNone() +
				" | hotspotName: " + getHotspotName() +
				" | hotspotPassphrase: " + getHotspotPassphrase() +
				" | open: " + isOpen() +
				" | visibleFromAuthorized: " + isVisibleFromAuthorized() +
				" | visibleFromUnauthorized: " + isVisibleFromUnauthorized() +
				" | soundNotifications: " + isSoundNotifications() +
				" | soundPokes: " + isSoundPokes() +
				" | soundMessages: " + isSoundMessages() +
				" | notifications: " + isNotifications() +
				" | pokesAuthorized: " + isPokesAuthorized() +
				" | pokesUnauthorized: " + isPokesUnauthorized() +
				" | receivedNotificationsType: " + getReceivedNotificationsType() +
				" | filesFromAll: " + isFilesFromAll() +
				" | hiddenHotspot: " + isHiddenHotspot() +
				" | autoDeleteMissingFiles: " + isAutoDeleteMissingFiles() +
				" | defaultFolderPath: " + getDefaultFolderPath() +
				" | defaultFolderPhotoPath: " + getDefaultFolderPhotoPath() +
				" | defaultFolderVideoPath: " + getDefaultFolderVideoPath() +
				" | defaultFolderAudioPath: " + getDefaultFolderAudioPath() +
				" | defaultFolderDocumentPath: " + getDefaultFolderDocumentPath() +
				" | saveFilesByType: " + isSaveFilesByType() +
				" | language: " + getLanguage() +
				" | theme: " + getTheme() +
				" | clipboardWithoutPromptAuthorized: " + isClipboardWithoutPromptAuthorized() +
				" | clipboardWithoutPromptUnauthorized: " + isClipboardWithoutPromptUnauthorized() +
				" | clipboardAlwaysRejectUnauthorized: " + isClipboardAlwaysRejectUnauthorized() +
				" | keepAliveNotification: " + isKeepAliveNotification() +
				" | keepAliveForeground: " + isKeepAliveForeground() +
				" | hideTabTitle: " + isHideTabTitle() +
				" | hideFileBrowserIcon: " + isHideFileBrowserIcon() +
				" | openAndroidHotspotSettings: " + isOpenAndroidHotspotSettings() +
				" | hasBoughtTY: " + isHasBoughtTY() +
				" | languageSetByUser: " + isLanguageSetByUser() +
				" | temperatureUnit: " + getTemperatureUnit() +
				" | startOnBoot: " + isStartOnBoot() +
				" | phoneNumber: " + getPhoneNumber() +
				" | notificationsShowInMessages: " + isNotificationsShowInMessages() +
				" | clipboardEnableInternal: " + isClipboardEnableInternal() +
				" | clipboardUseOnlyInternal: " + isClipboardUseOnlyInternal() +
				" | notificationsMyShowInMessages: " + isNotificationsMyShowInMessages() +
				" | clipboardSystemAlertWindow: " + isClipboardSystemAlertWindow() +
				" | followDeviceDarkTheme: " + isFollowDeviceDarkTheme() +
				"}";
	}

}
