package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.live.broadcast.BroadcastListenerBase;

/**
 * Tone source that receives tones through a {@link BroadcastListenerBase}.
 */

public final class BroadcastToneSource extends ToneDetector {
    private final Context appContext;
    private final BroadcastListenerBase listener;

    /**
     * Create a instance of class
     * @param context {@link Context}
     * @param callback {@link CueToneLiveData.TriggerCallback}
     */
    public BroadcastToneSource(Context context, CueToneLiveData.TriggerCallback callback) {
        super(callback);
        // start and stop both use this application context, so unregister gets the same context
        // that register got.
        this.appContext = context.getApplicationContext();
        // The listener keeps the original context for analytics. It also keeps this source, so its
        // callbacks name this source as the origin.
        this.listener = new BroadcastToneListener(context, callback, this);

    }

    /**
     * Implementation of {@link ToneDetector#start()}
     * <p>
     * Registering the listener in order to begin recieving tones
     */
    @Override
    public void start() {
        listener.register(this.appContext);
    }

    /**
     * Implementation of {@link ToneDetector#stop()}
     * <p>
     * Unregistering the listener to end recieving tones
     */
    @Override
    public void stop() {
        listener.unregister(this.appContext);
    }

    /**
     * Implementation of {@link ToneDetector#getName()}
     * <p>
     * Name of the detector
     * @return {@link String}
     */
    @Override
    public String getName() {
        return "CUEBroadcastToneSource";
    }
}
