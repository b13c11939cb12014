/*
 * Holds the app's persisted user settings as a Serializable bean: an id, auto-update and
 * external-storage flags, colour theme, source site, the maxMid flag, installInfo, whether a
 * notification was viewed, and the last update and last opened dates. With no constructor,
 * booleans start false, installInfo 0 and the strings and dates null.
 */
package net.fenletix.radio;

import java.io.Serializable;
import java.util.GregorianCalendar;

public final class Preferences implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private boolean autoUpdate;
	/**
	 * The getter returns this same GregorianCalendar object, so a caller that changes the returned
	 * calendar changes the stored date as well.
	 */
	private GregorianCalendar lastUpdateDate;
	private boolean saveExternal;
	private String colorTheme;
	private String sourceSite;
	private boolean maxMid;
	private int installInfo;
	private boolean notificationViewed;
	/**
	 * Like lastUpdateDate, shared with callers by reference rather than copied.
	 */
	private GregorianCalendar lastOpenedDate;

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public GregorianCalendar getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(GregorianCalendar lastUpdate) {
		this.lastUpdateDate = lastUpdate;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isSaveExternal() {
		return saveExternal;
	}

	public void setSaveExternal(boolean saveExternal) {
		this.saveExternal = saveExternal;
	}

	public String getColorTheme() {
		return colorTheme;
	}

	public void setColorTheme(String colorTheme) {
		this.colorTheme = colorTheme;
	}

	public String getSourceSite() {
		return sourceSite;
	}

	public void setSourceSite(String sourceSite) {
		this.sourceSite = sourceSite;
	}

	public boolean isMaxMid() {
		return maxMid;
	}

	public void setMaxMid(boolean maxMid) {
		this.maxMid = maxMid;
	}

	public int getInstallInfo() {
		return installInfo;
	}

	public void setInstallInfo(int installInfo) {
		this.installInfo = installInfo;
	}

	public boolean isNotificationViewed() {
		return notificationViewed;
	}

	public void setNotificationViewed(boolean notificationViewed) {
		this.notificationViewed = notificationViewed;
	}

	public GregorianCalendar getLastOpenedDate() {
		return lastOpenedDate;
	}

	public void setLastOpenedDate(GregorianCalendar lastOpenedDate) {
		this.lastOpenedDate = lastOpenedDate;
	}

}
