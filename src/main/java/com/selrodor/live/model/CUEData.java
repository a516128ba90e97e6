/*
 * Holds the client settings parsed by Gson from the CUE data JSON. The getters return the stored
 * fields unchanged, except getClientThemeColor, which parses its string on each call. Gson fills
 * the fields by their serialized names, so a key absent from the JSON leaves null, false or 0. The
 * nested services object and the instructions array are reached through their getters.
 */
package com.selrodor.live.model;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the CUE data of one client: its settings, texts and services.
 */
public class CUEData {
    /**
     * Null when the JSON has no services key; ResourceRepository.cacheResources then does nothing.
     */
    @SerializedName("services") private CUEServices mServices;
    @SerializedName("demoTriggerLightShow") private String mDemoTriggerLightShow;
    @SerializedName("demoTriggerSelfieCam") private String mDemoTriggerSelfieCam;
    @SerializedName("demoTriggerTrivia") private String mDemoTriggerTrivia;
    @SerializedName("demoTrackUrl") private String mDemoTrackUrl;
    /**
     * Booleans read false when their key is missing.
     */
    @SerializedName("requestReviewEnabled") private boolean mRequestReviewEnabled;
    /**
     * The two MQTT flags are separate booleans; nothing here ties the dry-run flag to usesMqtt.
     */
    @SerializedName("usesMqtt") private boolean mUsesMqtt;
    @SerializedName("usesMqttDryRun") private boolean mUsesMqttDryRun;
    /**
     * Milliseconds, like the other rank and trivia times.
     */
    @SerializedName("rankQueryDelayTime") private long mRankQueryDelayTime;
    /**
     * A missing time reads 0.
     */
    @SerializedName("rankQueryRetryInterval") private long mRankQueryRetryInterval;
    @SerializedName("triviaMaxDelayTime") private long mTriviaMaxDelayTime;
    @SerializedName("rankerQueryTimeout") private long mRankerQueryTimeout;
    /**
     * Null when absent; the getter returns this same array, so a caller's changes show in every
     * later read.
     */
    @SerializedName("instructions") private CUEInstruction[] mInstructions;
    /**
     * A colour string such as "#1E88E5".
     */
    @SerializedName("clientThemeColor") private String mClientThemeColor;
    @SerializedName("disableTriviaFlash") private boolean mDisableTriviaFlash;
    /**
     * These keys start with a capital letter, and Gson matches names exactly, so the JSON must use
     * the same case.
     */
    @SerializedName("InstructionalViewTitle") private String mInstructionalViewTitle;
    /**
     * Three right and three left body texts, each under its own key and each null when absent.
     */
    @SerializedName("InstructionalViewBodyRight1") private String mInstructionalViewBodyRight1;
    @SerializedName("InstructionalViewBodyRight2") private String mInstructionalViewBodyRight2;
    @SerializedName("InstructionalViewBodyRight3") private String mInstructionalViewBodyRight3;
    @SerializedName("InstructionalViewBodyLeft1") private String mInstructionalViewBodyLeft1;
    @SerializedName("InstructionalViewBodyLeft2") private String mInstructionalViewBodyLeft2;
    @SerializedName("InstructionalViewBodyLeft3") private String mInstructionalViewBodyLeft3;
    @SerializedName("shareToVideoboardText") private String mShareToVideoboardText;
    @SerializedName("triviaPercentage") private boolean mTriviaPercentage;

    public CUEServices getServices() {
        return mServices;
    }

    public String getDemoTriggerLightShow() {
        return mDemoTriggerLightShow;
    }

    public String getDemoTriggerSelfieCam() {
        return mDemoTriggerSelfieCam;
    }

    public String getDemoTriggerTrivia() {
        return mDemoTriggerTrivia;
    }

    public String getDemoTrackUrl() {
        return mDemoTrackUrl;
    }

    public boolean isRequestReviewEnabled() {
        return mRequestReviewEnabled;
    }

    public boolean getUsesMqtt() {
        return mUsesMqtt;
    }

    public boolean getUsesMqttDryRun() {
        return mUsesMqttDryRun;
    }

    public long getRankQueryDelayTime() {
        return mRankQueryDelayTime;
    }

    public long getRankQueryRetryInterval() {
        return mRankQueryRetryInterval;
    }

    public long getTriviaMaxDelayTime() {
        return mTriviaMaxDelayTime;
    }

    public long getRankerQueryTimeout() {
        return mRankerQueryTimeout;
    }

    public CUEInstruction[] getInstructions() {
        return mInstructions;
    }

    /**
     * Null when the data has no theme colour.
     */
    @Nullable
    public Integer getClientThemeColor() {
        // Color.parseColor turns "#1E88E5" into the opaque int 0xFF1E88E5 and throws
        // IllegalArgumentException on a string it cannot read; nothing is cached, so each call
        // parses again.
        return mClientThemeColor == null ? null : Color.parseColor(mClientThemeColor);
    }

    public boolean getDisableTriviaFlash() {
        return mDisableTriviaFlash;
    }

    public String getInstructionalViewTitle() {
        return mInstructionalViewTitle;
    }

    public String getInstructionalViewBodyRight1() {
        return mInstructionalViewBodyRight1;
    }

    public String getInstructionalViewBodyRight2() {
        return mInstructionalViewBodyRight2;
    }

    public String getInstructionalViewBodyRight3() {
        return mInstructionalViewBodyRight3;
    }

    public String getInstructionalViewBodyLeft1() {
        return mInstructionalViewBodyLeft1;
    }

    public String getInstructionalViewBodyLeft2() {
        return mInstructionalViewBodyLeft2;
    }

    public String getInstructionalViewBodyLeft3() {
        return mInstructionalViewBodyLeft3;
    }

    public String getShareToVideoboardText() {
        return mShareToVideoboardText;
    }

    public boolean getTriviaPercentage() {
        return mTriviaPercentage;
    }
}
