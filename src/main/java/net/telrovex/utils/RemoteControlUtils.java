/*
 * Carries out playback and device actions: stepping and muting music volume, locking the screen,
 * and sending media key broadcasts. The volume methods act on STREAM_MUSIC and show the system
 * volume panel. volumeOff toggles mute and keeps the level it replaced in a static field shared by
 * all callers. lock acts only when this app's AdminReceiver is an active device admin. play,
 * skipPrevious and skipNext each start a new thread that broadcasts one media button event, so
 * callers return at once and any failure is logged and reported from that thread.
 */
package net.telrovex.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Date;

import net.fenletix.utils.MyLog;

public final class RemoteControlUtils {

    //variables
    private final static String className = RemoteControlUtils.class.getName();
    /**
     * Level saved by the last mute; -1 means nothing has been muted yet in this process.
     */
    private static int prevVolume = -1;

    public static void volumeDown(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Asks for one step below the current index; volumeUp does the same with one step above.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
    }

    public static void volumeUp(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
    }

    public static void volumeOff(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: at level 7 a call saves 7 and mutes; the next call, now at 0, restores 7. At 0
        // with nothing saved, the call does nothing.
        if(currentVolume==0) {
            // prevVolume is never reset, so any later call at 0 restores the same saved level,
            // even if the mute came from elsewhere.
            if(prevVolume!=-1) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_SHOW_UI);
            }
        } else {
            prevVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
        }
    }

    public static void lock(Context context) {
        try {
            ComponentName me = new ComponentName(context, AdminReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // lockNow throws SecurityException without active admin rights, so the call is skipped
            // and nothing happens.
            if (dpm.isAdminActive(me)) {
                dpm.lockNow();
            }
        } catch (Throwable t) {
        }
    }

    public static void play(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long eventTime = new Date().getTime();
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                    // Sends only an ACTION_DOWN event, with down time and event time both set to
                    // now and a repeat count of 0.
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(eventTime, eventTime,
                                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
                    // A null receiver permission lets any registered ACTION_MEDIA_BUTTON receiver
                    // get the broadcast.
                    context.sendBroadcast(downIntent, null);
                } catch (Throwable t) {
                    MyLog.e(className, "play", t);
                    // These calls run on the worker thread, so errors never reach the caller.
                    MyLog.notification(className, "play", context, t);
                }
            }
        }).start();
    }

    public static void skipPrevious(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long eventTime = new Date().getTime();
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                    // Same pattern as play, but with KEYCODE_MEDIA_PREVIOUS.
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(eventTime, eventTime,
                                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0));
                    context.sendBroadcast(downIntent, null);
                } catch (Throwable t) {
                    MyLog.e(className, "skipPrevious", t);
                    MyLog.notification(className, "skipPrevious", context, t);
                }
            }
        }).start();
    }

    public static void skipNext(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long eventTime = new Date().getTime();
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                    // Same pattern as play, but with KEYCODE_MEDIA_NEXT; each call starts its own
                    // thread.
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(eventTime, eventTime,
                                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0));
                    context.sendBroadcast(downIntent, null);
                } catch (Throwable t) {
                    MyLog.e(className, "skipNext", t);
                    MyLog.notification(className, "skipNext", context, t);
                }
            }
        }).start();
    }

}
