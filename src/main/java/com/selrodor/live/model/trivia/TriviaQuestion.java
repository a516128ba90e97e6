/*
 * Gson model of one trivia question, holding its answer strings, the index of the right one and an
 * image url.
 */
package com.selrodor.live.model.trivia;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One question of a trivia game; correctAnswer indexes answers. The image is optional.
 */
public class TriviaQuestion {
    @SerializedName("question") private String mQuestion;
    @SerializedName("answers") private List<String> mAnswers;
    /**
     * Reads 0 when the key is missing; nothing here checks it against the size of answers.
     */
    @SerializedName("correctAnswer") private int mCorrectAnswer;
    @SerializedName("imageUrl") private String mImageUrl;

    public String getQuestion() {
        return mQuestion;
    }

    public List<String> getAnswers() {
        return mAnswers;
    }

    public int getCorrectAnswer() {
        return mCorrectAnswer;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
