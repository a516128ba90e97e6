package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.engine.CUEEngine;
import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.engine.CUETrigger;
import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;

/**
 * Tone source that receives triggers from the {@link CUEEngine}.
 * <p>
 * This extends ToneDetector, so it can be started and stopped, and get the current CUEData
 */

public final class EngineToneSource extends ToneDetector implements CUEReceiverCallbackInterface {
    private final Context appContext;

    /**
     * Callback constructor
     * @param context       context used for analytics events
     * @param callback      callback notified of heard triggers
     */
    public EngineToneSource(Context context, CueToneLiveData.TriggerCallback callback) {
        super(callback);

        // This context is kept as passed and is used only for analytics events.
        this.appContext = context;
    }

    /**
     * Called when Tone Detector is started
     * <p>
     * Registers the engines specific callback
     */
    @Override
    public void start() {
        // The engine holds one receiver callback, so this replaces whatever was set before.
        CUEEngine.getInstance().setReceiverCallback(this);
    }

    /**
     *  Called when Tone Detector is stopped
     *  <p>
     *  Unregisters the engines callback
     */
    @Override
    public void stop() {
        // This clears the engine callback even if another receiver was set after this one.
        CUEEngine.getInstance().setReceiverCallback(null);
    }

    /**
     * Receive a trigger from the engine
     * @param symbolsJson   The trigger as JSON
     */

    @Override
    public void run(String symbolsJson) {
        CUETrigger trigger = CUETrigger.parse(symbolsJson);

        int mode = trigger.getMode();
        String rawIndices = trigger.getRawIndices();

        // Triggers in mode 2 are not reported to analytics
        if (2 != mode) {
            AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder("event_triggerHeard");

            // The value is "<millis>-<rawIndices>", for example "1000-x".
            builder.param("timestampTrigger", System.currentTimeMillis() + "-" + rawIndices);

            Analytics.track(this.appContext, builder.build());
        }
        // Mode 2 triggers skip analytics but still reach the callback. The latency is widened to
        // long.
        getCallback().onTriggerHeard(mode, rawIndices, (long) trigger.getLatency(), this);


    }

    /**
     * Gets the name of the tone source
     * @return      name of this tone source
     */
    @Override
    public String getName() {
        return "CUEEngineToneSource";
    }
}
