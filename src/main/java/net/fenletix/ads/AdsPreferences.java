/*
 * Holds, as a Serializable bean, the epoch-millisecond times when each ad kind was last shown,
 * plus the last configuration text fetched from a URL and the time it was fetched. It has no logic
 * of its own: callers read and write the plain fields through getters and setters. The fixed
 * serialVersionUID keeps the serialization version check stable when compatible fields are added.
 */
package net.fenletix.ads;

import java.io.Serializable;

public final class AdsPreferences implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Epoch milliseconds of the last interstitial; AdsUtilCommon adds the interstitial timeout to
     * it to decide whether another one is due.
     */
    private long lastTimeInterstitial;
    
    private long lastTimeBannerBox;
    
    private long lastTimeVideo;

    /**
     * Raw configuration text exactly as received; it is reused instead of refetched when
     * lastTimeConfigurationFromUrl falls on the current day.
     */
    private String configurationFromUrl;

    private long lastTimeConfigurationFromUrl;
    
    public long getLastTimeInterstitial() {
        return lastTimeInterstitial;
    }

    public void setLastTimeInterstitial(long lastTimeInterstitial) {
        this.lastTimeInterstitial = lastTimeInterstitial;
    }

    public long getLastTimeBannerBox() {
        return lastTimeBannerBox;
    }

    public void setLastTimeBannerBox(long lastTimeBannerBox) {
        this.lastTimeBannerBox = lastTimeBannerBox;
    }

    public long getLastTimeVideo() {
        return lastTimeVideo;
    }

    public void setLastTimeVideo(long lastTimeVideo) {
        this.lastTimeVideo = lastTimeVideo;
    }

    public String getConfigurationFromUrl() {
        return configurationFromUrl;
    }

    public void setConfigurationFromUrl(String configurationFromUrl) {
        this.configurationFromUrl = configurationFromUrl;
    }

    public long getLastTimeConfigurationFromUrl() {
        return lastTimeConfigurationFromUrl;
    }

    public void setLastTimeConfigurationFromUrl(long lastTimeConfigurationFromUrl) {
        this.lastTimeConfigurationFromUrl = lastTimeConfigurationFromUrl;
    }
}
