package com.selrodor.live.analytics;

import android.content.Context;
import android.util.Log;

/**
 * There is no analytics service here: events, messages and errors go to the Android log under the
 * tag CUEAnalytics.
 */
public final class Analytics {
    private static final String TAG = "CUEAnalytics";

    private Analytics() { }

    public static void track(Context context, AnalyticsEvent event) {
        Log.i(TAG, "event " + event.getName() + " " + event.getParams());
    }

    public static void logMessage(Context context, String message) {
        Log.i(TAG, message);
    }

    public static void reportError(Context context, String message) {
        Log.e(TAG, message);
    }

    public static void reportError(Context context, String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
