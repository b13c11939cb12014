package net.fenletix.utils;

import net.fenletix.ads.AdsUtilCommon;

/**
 * <h2>Handle Ads in Activities<h2>
 *
 * Singleton; in this variant initialization and showing are no-ops.
 */
public final class AdsUtil extends AdsUtilCommon {

    private static final AdsUtil instance = new AdsUtil();

    private AdsUtil() {
    }

    public static AdsUtil getInstance() {
        return instance;
    }

    @Override
    protected void init() {
    }

    public void show(boolean show) {
        //doNothing
    }

}
