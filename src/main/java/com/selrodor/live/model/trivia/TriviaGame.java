/*
 * Gson model of a trivia game, reported as type 4, holding its questions, rules time, number of
 * winners and prize url. ResourceRepository collects its media through
 * CacheUtils.collectTriviaUrls.
 */
package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;

import java.util.List;

/**
 * A trivia game: its rules show for rulesDisplayDuration ms from the start of the show.
 */
public class TriviaGame implements CUETriggerable {
    @SerializedName("service") private CUEService mService;
    /**
     * Kept at Long.MAX_VALUE when the JSON omits length, since Gson calls the implicit
     * constructor.
     */
    @SerializedName("length") private long mLength = Long.MAX_VALUE;
    /**
     * Reads 0 when absent.
     */
    @SerializedName("rulesDisplayDuration") private long mRulesDisplayDuration;
    /**
     * Null when absent; Gson keeps the JSON order.
     */
    @SerializedName("questions") private List<TriviaQuestion> mQuestions;
    /**
     * How many of the best ranks win the prize.
     */
    @SerializedName("winners") private int mWinners;
    @SerializedName("prizeUrl") private String mPrizeUrl;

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
        return 4;
    }

    public long getRulesDisplayDuration() {
        return mRulesDisplayDuration;
    }

    public List<TriviaQuestion> getQuestions() {
        return mQuestions;
    }

    public int getWinners() {
        return mWinners;
    }

    public String getPrizeUrl() {
        return mPrizeUrl;
    }
}
