package net.fenletix.utils;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

/**
 * <h2>Audio Utils</h2>
 * <br/>
 */

public final class AudioUtils {

    private static final String className = AudioUtils.class.getName();

    private static Equalizer equalizer;
    private static BassBoost bassBoost;

    private static void releaseEffects() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
    }

    /**
     * max Android audio equalizer: every band at its maximum level and bass boost enabled
     *
     * @param sessionId audio session id
     * @return true if the settings were applied, else false
     */
    public static boolean maxEqualizer(int sessionId) {

        boolean ok = false;
        try {

            releaseEffects();
            Equalizer eq = new Equalizer(0, sessionId);
            equalizer = eq;
            eq.setEnabled(true);

            BassBoost bb = new BassBoost(0, sessionId);
            bassBoost = bb;
            bb.setEnabled(true);

            short bands = eq.getNumberOfBands();

            final short volumeMax = eq.getBandLevelRange()[1];

            for (short i = 0; i < bands; i++) {
                eq.setBandLevel(i, volumeMax);
            }

            bb.setStrength((short)700);

            ok = true;
        } catch (Throwable t) {
            MyLog.e(className, "maxEqualizer", t);
        }

        return ok;
    }

    /**
     * disable equalizer
     * 
     * @param sessionId audio session id
     */
    public static void disableEqualizer(int sessionId) {
        try {

            Equalizer eq = new Equalizer(0, sessionId);
            eq.setEnabled(false);
            eq.release();

            BassBoost bb = new BassBoost(0, sessionId);
            bb.setEnabled(false);
            bb.release();

            releaseEffects();

        } catch (Throwable t) {
        }
    }

}
