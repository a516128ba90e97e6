/*
 * Gson model of a selfie cam service, reported as type 3. It holds timings, a title and bottom
 * image, overlay filters, share text and forwarding texts. ResourceRepository passes each one to
 * CacheUtils.collectSelfieCamUrls to prefetch its media.
 */
package com.selrodor.live.model.selfiecam;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * A selfie cam: the photo is taken duration ms after the show starts; the countdown shows from
 * delay ms after the tone.
 */
public class SelfieCam implements CUETriggerable {
    @SerializedName("service") private CUEService mService;
    /**
     * Gson uses the implicit no-argument constructor, so Long.MAX_VALUE stays when length is
     * missing.
     */
    @SerializedName("length") private long mLength = Long.MAX_VALUE;
    /**
     * Both times read 0 when absent.
     */
    @SerializedName("duration") private long mDuration;
    @SerializedName("delay") private long mDelay;
    @SerializedName("titleText") private String mTitleText;
    @SerializedName("bottomImageUrl") private String mBottomImageUrl;
    /**
     * Null, not empty, when the JSON has no filters.
     */
    @SerializedName("filters") private List<Filter> mFilters;
    @SerializedName("shareText") private String mShareText;
    /**
     * The three forwarding fields are separate keys, and any of them can be null on its own.
     */
    @SerializedName("forwardingURL") private String mForwardingURL;
    @SerializedName("forwardingTitle") private String mForwardingTitle;
    @SerializedName("forwardingBody") private String mForwardingBody;

    @Override
    public CUEService getService() {
        return mService;
    }

    @Override
    public long getLength() {
        return mLength;
    }

    @Override
    public int getType() {
        return 3;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getDelay() {
        return mDelay;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public String getBottomImageUrl() {
        return mBottomImageUrl;
    }

    public List<Filter> getFilters() {
        return mFilters;
    }

    public String getShareText() {
        return mShareText;
    }

    public String getForwardingURL() {
        return mForwardingURL;
    }

    public String getForwardingTitle() {
        return mForwardingTitle;
    }

    public String getForwardingBody() {
        return mForwardingBody;
    }
}
