/*
 * Keeps one shared Preference and persists it through Serialize under preference_container.
 * setContext must run first: it loads the saved object or creates one, fills in theme defaults and
 * then sets isInit. get() polls every 10 ms until that happens and always returns the same
 * instance, so callers change it in place and then call save().
 */
package net.telrovex.setting;

import android.content.Context;

import net.fenletix.file.Serialize;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.theme.ThemeUtils;

public final class PreferenceManager {
	private Preference preferences;
	private final StringBuilder toSynchronize;
	/**
	 * Volatile, so a thread polling in waitInit sees the true written by setContext.
	 */
	private volatile boolean isInit;
	private static final PreferenceManager instance = new PreferenceManager();
	private Context context;
	public final static String preferenceFilename="preference_container";

	private PreferenceManager() {
		toSynchronize=new StringBuilder(0);
		isInit=false;
	}

	public static PreferenceManager getInstance() {
		return instance;
	}
	
	private void waitInit() {
		while(!isInit) {
			try {
				Thread.sleep(10);
			}
			catch(Throwable t) {}
		}
	}
	
	public void setContext(Context c) {
		if(!isInit) {
		synchronized (toSynchronize) {
			// Checked again under the lock so that two racing first calls load only once.
			if(!isInit) {
			this.context=c;
	        preferences=(Preference)Serialize.read(preferenceFilename, null, c);
	        if(preferences==null) {
	        	preferences=new Preference();
	        	preferences.setSelectedTab(2);
	        	save();
	        }
	        // Runs while no light theme is stored: a black current theme fills the black slot and
	        // Indigo the light one; otherwise the current theme fills the light slot and
	        // Black_Purple the black one.
	        if(preferences.getLastUsedLightTheme()==null) {
                String currentTheme=ThemeUtils.getThemeName();
                if(!ThemeUtils.isBlack(currentTheme)) {
                    preferences.setLastUsedLightTheme(currentTheme);
                    preferences.setLastUsedBlackTheme("Black_Purple");
                }
                else {
                    preferences.setLastUsedLightTheme("Indigo");
                    preferences.setLastUsedBlackTheme(currentTheme);
                }
                save();
            }
			isInit=true;
			}
		}
        }
	}
	
	public Preference get() {
		waitInit();
		return preferences;
	}
	
	public synchronized void save() {
		if(preferences!=null)
			Serialize.save(preferences, preferenceFilename, null, context);
	}
	
	public void saveTheme() {
	    String currentTheme=ThemeUtils.getThemeName();
        if(!ThemeUtils.isBlack(currentTheme))
	        preferences.setLastUsedLightTheme(currentTheme);
	    else
            preferences.setLastUsedBlackTheme(currentTheme);
        save();
	}
	
	public void restoreBackup(BackupContainer backupContainer) {
		synchronized (toSynchronize) {
			preferences=backupContainer.getPreferences();
			save();
		}
	}
}
