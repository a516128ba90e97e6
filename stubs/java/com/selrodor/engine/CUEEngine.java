/*
 * Stand-in for the CUE tone-detection engine, a native library that is not served. It detects
 * nothing itself: it holds the app's receiver callback, and whoever plays the engine hands that
 * callback the trigger as JSON.
 */
package com.selrodor.engine;

public final class CUEEngine {
    private static final CUEEngine instance = new CUEEngine();

    private volatile CUEReceiverCallbackInterface receiverCallback;

    private CUEEngine() { }

    public static CUEEngine getInstance() {
        return instance;
    }

    /**
     * The one callback that hears triggers; null stops delivery.
     */
    public void setReceiverCallback(CUEReceiverCallbackInterface callback) {
        receiverCallback = callback;
    }
}
