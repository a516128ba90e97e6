/*
 * Gson model of the service block that each light show, selfie cam and trivia game carries;
 * CUETone takes its id from getId().
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEService {
    @SerializedName("id") private int mId;
    /**
     * Null when the JSON has no triggers.
     */
    @SerializedName("triggers") private CUETrigger[] mTriggers;
    @SerializedName("modifiedDate") private long mModifiedDate;

    public int getId() {
        return mId;
    }

    public CUETrigger[] getTriggers() {
        return mTriggers;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }
}
