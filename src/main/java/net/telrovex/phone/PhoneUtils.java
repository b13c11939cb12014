package net.telrovex.phone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;

import net.fenletix.utils.MyLog;

/**
 * Controls this phone's calls for a device that is sent phone and SMS: the ringing or current
 * call through the TelecomManager, microphone, volume, speaker and ringer through the
 * AudioManager. Errors (a missing permission) are logged.
 */
public final class PhoneUtils {
	private static final String className = PhoneUtils.class.getName();

	/**
	 * Static and not final, so any code may set it; it starts false.
	 */
	public static boolean HAS_SMS_PERM;
	
	/**
	 * Speaker and ringer state saved by setCurrentSpeakerMode and setCurrentRingMode, put back
	 * by setPreviousSpeakerMode and setPreviousRingMode.
	 */
	private static boolean previousSpeakerOn;
	private static int previousRingMode = AudioManager.RINGER_MODE_NORMAL;

	/**
	 * Ends the current call (API 28 and later), answers the ringing one (API 26 and later); true
	 * if it was done.
	 */
	public static boolean hangUp(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= 28) return getTelecomManager(context).endCall();
		} catch (Throwable e) {
			MyLog.e(className, "hangUp", e);
		}
		return false;
	}

    public static boolean answer(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				getTelecomManager(context).acceptRingingCall();
				return true;
			}
		} catch (Throwable e) {
			MyLog.e(className, "answer", e);
		}
		return false;
    }

    public static void setMicMuteStatus(boolean muteState, Context context) {
		try {
			getAudioManager(context).setMicrophoneMute(muteState);
		} catch (Throwable e) {
			MyLog.e(className, "setMicMuteStatus", e);
		}
    }
    
	/**
	 * Silences the ringing of the incoming call; the ringer mode stays as it is.
	 */
public static void muteRing(Context context) {
	try {
		if (Build.VERSION.SDK_INT >= 23) getTelecomManager(context).silenceRinger();
	} catch (Throwable e) {
		MyLog.e(className, "muteRing", e);
	}
}
    
public static void setSpeakerVolumeDown(Context context) {
	adjustCallVolume(AudioManager.ADJUST_LOWER, context);
}

public static void setSpeakerVolumeUp(Context context) {
	adjustCallVolume(AudioManager.ADJUST_RAISE, context);
}

public static void setPreviousSpeakerMode(Context context) {
	setSpeaker(previousSpeakerOn, context);
}

public static void setCurrentSpeakerMode(Context context) {
	try {
		previousSpeakerOn = getAudioManager(context).isSpeakerphoneOn();
	} catch (Throwable e) {
		MyLog.e(className, "setCurrentSpeakerMode", e);
	}
}

public static void setSpeakerOff(Context context) {
	setSpeaker(false, context);
}

public static void setSpeakerOn(Context context) {
	setSpeaker(true, context);
}

public static void setPreviousRingMode(Context context) {
	try {
		getAudioManager(context).setRingerMode(previousRingMode);
	} catch (Throwable e) {
		MyLog.e(className, "setPreviousRingMode", e);
	}
}

public static void setCurrentRingMode(Context context) {
	try {
		previousRingMode = getAudioManager(context).getRingerMode();
	} catch (Throwable e) {
		MyLog.e(className, "setCurrentRingMode", e);
	}
}

	/**
	 * One step of the in-call volume.
	 */
	private static void adjustCallVolume(int direction, Context context) {
		try {
			getAudioManager(context).adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
		} catch (Throwable e) {
			MyLog.e(className, "adjustCallVolume", e);
		}
	}

	private static void setSpeaker(boolean on, Context context) {
		try {
			getAudioManager(context).setSpeakerphoneOn(on);
		} catch (Throwable e) {
			MyLog.e(className, "setSpeaker", e);
		}
	}

	private static TelecomManager getTelecomManager(Context context) {
		return (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
	}

	private static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

}
