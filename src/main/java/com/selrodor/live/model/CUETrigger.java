package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

/**
 * One trigger symbol of a service and the time into the show at which it sounds.
 */
public class CUETrigger {
    @SerializedName("symbol") private String mSymbol;
    @SerializedName("offset") private long mOffset;

    public String getSymbol() {
        return mSymbol;
    }

    /**
     * Milliseconds from the start of the show to this trigger.
     */
    public long getOffset() {
        return mOffset;
    }
}
