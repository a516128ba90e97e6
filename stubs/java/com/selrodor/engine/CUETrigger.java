/*
 * Stand-in for the CUE tone-detection engine (see CUEEngine): a heard trigger as the engine
 * reports it, {"mode": int, "rawIndices": "symbol", "latency": ms}.
 */
package com.selrodor.engine;

import org.json.JSONException;
import org.json.JSONObject;

public final class CUETrigger {
    private final int mode;
    private final String rawIndices;
    private final double latency;

    private CUETrigger(int mode, String rawIndices, double latency) {
        this.mode = mode;
        this.rawIndices = rawIndices;
        this.latency = latency;
    }

    public static CUETrigger parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new CUETrigger(object.getInt("mode"), object.getString("rawIndices"),
                    object.optDouble("latency", 0.0));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a trigger: " + json, e);
        }
    }

    public int getMode() {
        return mode;
    }

    public String getRawIndices() {
        return rawIndices;
    }

    /**
     * Milliseconds between the trigger sounding and its detection.
     */
    public double getLatency() {
        return latency;
    }
}
