package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * A trigger sent over MQTT: it fires at timestamp + delay, in server time.
 */
public class CueMqttPayload {
    @SerializedName("trigger") private String mTrigger;
    @SerializedName("timestamp") private long mTimestamp;
    @SerializedName("delay") private long mDelay;

    public String getTrigger() {
        return mTrigger;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getDelay() {
        return mDelay;
    }
}
