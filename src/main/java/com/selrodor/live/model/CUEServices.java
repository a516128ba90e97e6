/*
 * Groups the parsed shows by kind, one list per JSON key. ResourceRepository.cacheResources walks
 * the light show, selfie cam and trivia lists and checks each one for null; it does not read the
 * UPN list.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.upn.CUEUpnContainer;

import java.util.List;

/**
 * The services of the CUE data by type; a type the data leaves out is null.
 */
public class CUEServices {
    /**
     * Gson leaves a list null, not empty, when its key is missing, so callers check before
     * looping.
     */
    @SerializedName("lightShows") private List<LightShow> mLightShows;
    @SerializedName("selfieCams") private List<SelfieCam> mSelfieCams;
    @SerializedName("triviaGames") private List<TriviaGame> mTriviaGames;
    @SerializedName("upns") private List<CUEUpnContainer> mUpns;

    public List<LightShow> getLightShows() {
        return mLightShows;
    }

    public List<SelfieCam> getSelfieCams() {
        return mSelfieCams;
    }

    public List<TriviaGame> getTriviaGames() {
        return mTriviaGames;
    }

    public List<CUEUpnContainer> getUpns() {
        return mUpns;
    }
}
