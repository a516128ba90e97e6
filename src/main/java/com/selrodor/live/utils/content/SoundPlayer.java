/*
 * Wraps one SoundPool shared through static fields. init builds the pool with room for two streams
 * and loads each sound under its number. playSound starts a sound and remembers its stream id, and
 * stopAll stops every remembered stream. init must run first, because soundPool stays null until
 * it does.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.selrodor.live.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the app's short sounds by number: 1 is the trivia countdown.
 */
public final class SoundPlayer {
    private static SoundPool soundPool;
    private static final SparseIntArray sounds = new SparseIntArray();
    private static final List<Integer> streams = new ArrayList<>();

    private SoundPlayer() { }

    public static void init(Context context) {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
        // load returns a sample id at once while decoding continues in the background; the sample
        // id is stored under the app's sound number 1.
        sounds.put(1, soundPool.load(context, R.raw.cue_trivia_countdown, 1));
    }

    public static void playSound(int id, boolean loop) {
        // A loop count of -1 repeats until the sound is stopped, and 0 plays it once; an id with
        // no loaded sound looks up the SparseIntArray default of 0.
        int stream = soundPool.play(sounds.get(id), 1f, 1f, 1, loop ? -1 : 0, 1f);
        // play returns 0 on failure, so only real streams are kept for stopAll.
        if (stream != 0) {
            streams.add(stream);
        }
    }

    public static void stopAll() {
        for (int stream : streams) {
            soundPool.stop(stream);
        }
        // The list is cleared after stopping, so a second stopAll does nothing.
        streams.clear();
    }
}
