/*
 * Gson model of a light show, holding its service, its flash list and a length, and reported as
 * type 2.
 */
package com.selrodor.live.model.lightshow;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * A light show: the flashes it plays over its length.
 */
public class LightShow implements CUETriggerable {
    @SerializedName("service") private CUEService mService;
    @SerializedName("flashes") private List<Flash> mFlashes;
    /**
     * Gson calls the implicit no-argument constructor, so this default stays when the JSON has no
     * length.
     */
    @SerializedName("length") private long mLength = Long.MAX_VALUE;

    @Override
    public CUEService getService() {
        return mService;
    }

    public List<Flash> getFlashes() {
        return mFlashes;
    }

    @Override
    public long getLength() {
        return mLength;
    }

    @Override
    public int getType() {
        return 2;
    }
}
