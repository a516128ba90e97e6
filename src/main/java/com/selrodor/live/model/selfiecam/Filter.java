package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;

/**
 * An overlay for the selfie; a null url means no overlay.
 */
public class Filter {
    @SerializedName("name") private final String mName;
    @SerializedName("url") private final String mUrl;

    public Filter(String name, String url) {
        mName = name;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
