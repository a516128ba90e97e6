package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * Gson model of one UPN payload; each field is filled from the JSON key in its annotation.
 */
public class CUEUpn {
    @SerializedName("autoSwipe") private boolean mAutoSwipe;
    @SerializedName("autoSwipeDuration_seconds") private float mAutoSwipeDuration;
    @SerializedName("buttons") private List<CUEUpnButton> mButtons;
    @SerializedName("cooldown_seconds") private Float mCooldown;
    @SerializedName("images") private List<String> mImages;
    @SerializedName("latitude") private double mLat;
    @SerializedName("locationSubtitle") private String mLocationSubtitle;
    @SerializedName("locationTitle") private String mLocationTitle;
    @SerializedName("longitude") private double mLng;
    @SerializedName("type") private String mType;
    @SerializedName("url") private String mUrl;
    @SerializedName("bleEnabled") private boolean mBleEnabled;
    @SerializedName("bleTitle") private String mBleTitle;
    @SerializedName("bleBody") private String mBleBody;
    @SerializedName("bleSubtitle") private String mBleSubtitle;
    /**
     * Boxed so an explicit JSON null can be held; getBleShowUpnOnTap reads null as false, not as
     * this default.
     */
    @SerializedName("bleShowOnTap") private Boolean mBleShowUpnOnTap = true;

    /**
     * When autoSwipe is enabled, returns the amount of time to show each image.
     * @return The amount of time to show an image in the UPN before switching to the next image.
     */
    public long getAutoSwipeDuration() {
        // Seconds to milliseconds, with the fraction truncated: 1.5 gives 1500 and 0.0004 gives 0.
        // A missing key leaves 0.
        return (long) (mAutoSwipeDuration * 1000);
    }

    public String getBleBody() {
        return mBleBody;
    }

    public boolean getBleShowUpnOnTap() {
        return mBleShowUpnOnTap != null && mBleShowUpnOnTap;
    }

    public String getBleSubtitle() {
        return mBleSubtitle;
    }

    public String getBleTitle() {
        return mBleTitle;
    }

    /**
     * Returns a list of buttons that should appear in the UPN, or null if no buttons have been
     * defined.
     * @return List of buttons that should render in the UPN, or null if none should.
     */
    public List<CUEUpnButton> getButtons() {
        return mButtons;
    }

    public long getCooldown() {
        // -1 means the key was absent; 2.5 seconds gives 2500.
        return mCooldown != null ? (long) (mCooldown * 1000) : -1;
    }

    public List<String> getImages() {
        // Read-only view of the parsed list. An absent key still returns null, so callers must
        // check for it.
        return mImages != null ? Collections.unmodifiableList(mImages) : null;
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

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isAutoSwipe() {
        return mAutoSwipe;
    }

    public boolean isBleEnabled() {
        return mBleEnabled;
    }
}
