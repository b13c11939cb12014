package net.telrovex.phone;

import android.content.Context;

public final class PhoneUtils {
	/**
	 * Static and not final, so any code may set it; it starts false.
	 */
	public static boolean HAS_SMS_PERM;
	
	/**
	 * Both hangUp and answer return true whatever context is passed.
	 */
	public static boolean hangUp(Context context) {
        return true;
	}

    public static boolean answer(Context context) {
        return true;
    }

    public static void setMicMuteStatus(boolean muteState, Context context) {

    }
    
public static void muteRing(Context context) {

}
    
public static void setSpeakerVolumeDown(Context context) {
}

public static void setSpeakerVolumeUp(Context context) {
	
}

public static void setPreviousSpeakerMode(Context context) {
	
}

public static void setCurrentSpeakerMode(Context context) {
	
}

public static void setSpeakerOff(Context context) {
	
}

public static void setSpeakerOn(Context context) {

}

public static void setPreviousRingMode(Context context) {
	
}

public static void setCurrentRingMode(Context context) {
	
}

}
