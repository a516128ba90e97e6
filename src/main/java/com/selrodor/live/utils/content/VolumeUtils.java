/*
 * Reads and sets stream volumes through the system AudioManager, with -1 meaning no level was
 * recorded. ensureMediumVolume moves the music stream to 60 percent when it lies outside 30 to 60
 * percent and returns the old level, which setMusicVolume can later restore.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.media.AudioManager;

public class VolumeUtils {
    public static int ensureMediumVolume(Context context) {
        float volume = getVolume(context, AudioManager.STREAM_MUSIC)
                / (float) ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With a maximum of 15, a level of 3 gives 0.2, so the stream is set to 9 and 3 is
        // returned; levels 5 to 9 are left alone and give -1.
        if (volume < 0.3f || volume > 0.6f) {
            return setVolumeFraction(context, AudioManager.STREAM_MUSIC, 0.6f);
        }
        return -1;
    }

    public static int setMusicVolume(Context context, int volume) {
        // -1 means nothing to restore; the result is always -1, so callers can store it to clear
        // their saved level.
        if (volume != -1) {
            setVolumeAndGetPrevious(context, AudioManager.STREAM_MUSIC, volume);
        }
        return -1;
    }

    public static int getVolume(Context context, int streamType) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return -1;
        }
        return manager.getStreamVolume(streamType);
    }

    public static int setVolumeFraction(Context context, int streamType, float fraction) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return -1;
        }
        float maxVolume = manager.getStreamMaxVolume(streamType);
        // The cast truncates, so 0.6 of a maximum of 15 gives 9 and 0.6 of 7 gives 4.
        int volume = (int) (fraction * maxVolume);
        return setVolumeAndGetPrevious(context, streamType, volume);
    }

    public static int setVolumeAndGetPrevious(Context context, int streamType, int value) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return -1;
        }
        int previous = manager.getStreamVolume(streamType);
        // Flags 0 change the level without showing the system volume UI or playing a sound.
        manager.setStreamVolume(streamType, value, 0);
        return previous;
    }
}
