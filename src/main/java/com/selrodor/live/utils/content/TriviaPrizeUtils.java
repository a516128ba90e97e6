/*
 * Static helpers for the trivia result screen: open a prize link, build the result headline from a
 * player's rank, and give the points a game is worth.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.ScoreRepository;

public final class TriviaPrizeUtils {
    private TriviaPrizeUtils() {}

    public static void openPrizeUrl(Context context, String prizeUrl) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prizeUrl)));
    }

    public static String buildResultTitle(Context context, CUEData cueData, String title, ScoreRepository.Rank rank) {
        // A negative rank marks a failed ranking and selects the error title.
        if (rank.getRank() < 0) {
            return context.getString(R.string.trivia_form_result_title_error);
        } else {
            if (cueData.getTriviaPercentage()) {
                // Integer division floors the share, then it is raised to at least 1: rank 3 of
                // 400 gives 300/400 = 0, shown as 1, and rank 50 of 200 gives 25. getOf() must be
                // nonzero.
                int percent = Math.max(100 * rank.getRank() / rank.getOf(), 1);
                return context.getString(
                        R.string.trivia_form_result_title_percents_template,
                        title,
                        percent
                );
            } else {
                return context.getString(
                        R.string.trivia_form_result_title_template,
                        title,
                        rank.getRank(),
                        rank.getOf()
                );
            }
        }
    }

    public static int getTriviaPoints(TriviaGame triviaGame) {
        // Every game is worth 1000 points; the argument is not read.
        return 1000;
    }
}
