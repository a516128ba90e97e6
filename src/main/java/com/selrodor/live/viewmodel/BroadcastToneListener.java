package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.broadcast.BroadcastListenerBase;

/**
 * Broadcast listener that reports each detected tone to analytics and to the tone callback.
 */

public final class BroadcastToneListener extends BroadcastListenerBase {

    final Context context;

    final CueToneLiveData.TriggerCallback callback;

    final BroadcastToneSource source;

    BroadcastToneListener(Context context, CueToneLiveData.TriggerCallback callback, BroadcastToneSource source) {
        this.context = context;
        this.callback = callback;
        this.source = source;
    }


    /**
     * Override of BroadcastListenerBase's onToneDetected
     * Fires the BLE trigger analytic event
     * Invokes callback onTriggerHeard
     * @param tone the detected tone
     */
    @Override
    protected void onToneDetected(String tone) {
        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder("event_bleTrigger");
        // The value is "<millis>-<tone>". For example, time 1000 and tone "x" give "1000-x".
        builder.param("timestampTrigger", System.currentTimeMillis() + "-" + tone);
        Analytics.track(context, builder.build());

        // Broadcast triggers are always reported with mode 0 and latency 0.
        callback.onTriggerHeard(0, tone, 0, source);
    }
}
