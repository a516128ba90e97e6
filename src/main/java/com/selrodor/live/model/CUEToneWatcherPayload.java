/*
 * Pairs a heard trigger with an API key, for Gson to write as JSON under the keys trigger and
 * apiKey; it has no getters.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * What ToneWatcher publishes for each heard tone.
 */
public class CUEToneWatcherPayload {
    @SerializedName("trigger") private final String mTrigger;
    @SerializedName("apiKey") private final String mApiKey;

    public CUEToneWatcherPayload(String trigger, String apiKey) {
        mTrigger = trigger;
        mApiKey = apiKey;
    }
}
