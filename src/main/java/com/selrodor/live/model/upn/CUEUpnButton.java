package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

/**
 * One button inside a UPN; getAction decides which of the other fields are read.
 */
public class CUEUpnButton {
    @SerializedName("action") private String mAction;
    /**
     * Coordinates and location titles are read by UpnController for the openMaps action. A missing
     * coordinate parses as 0.0.
     */
    @SerializedName("latitude") private double mLat;
    @SerializedName("locationSubtitle") private String mLocationSubtitle;
    @SerializedName("locationTitle") private String mLocationTitle;
    @SerializedName("longitude") private double mLng;
    @SerializedName("title") private String mTitle;
    @SerializedName("url") private String mUrl;

    /**
     * May be {@code openUrl}, {@code openMaps} or {@code dismiss}.
     * @return The action to take when this button is tapped.
     */
    public String getAction() {
        return mAction;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public String getLocationSubtitle() {
        return mLocationSubtitle;
    }

    public String getLocationTitle() {
        return mLocationTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The value to use in conjunction with the {@code action}. This field is only valid for
     * actions of type {@code openUrl}.
     * @return The URL to use with this button.
     */
    public String getUrl() {
        return mUrl;
    }
}
