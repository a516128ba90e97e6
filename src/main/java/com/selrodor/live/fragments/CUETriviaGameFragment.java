/*
 * Runs the trivia game that matches its tone argument. The game is found in the activity's CUE
 * data, and only the first match is taken; later data is ignored. Questions are shown one at a
 * time with a button per answer, and each tap adds points for a right answer and moves on. After
 * the last question, ScoreViewModel refreshes the scores and submits this one. The score result
 * then sets the title, the prize link and the winner form. Back pops the parent's back stack down
 * through its first entry.
 */
package com.selrodor.live.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.trivia.TriviaQuestion;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.content.TriggerUtils;
import com.selrodor.live.utils.content.TriviaPrizeUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.ScoreViewModel;

import java.util.List;

/**
 * The trivia game of the tone: its questions one at a time, then the score, the rank and, for a
 * winner, the prize and a form for their details.
 */
public final class CUETriviaGameFragment extends Fragment implements BackPressHandler {
    private ScoreViewModel scores;
    private CUEData cueData;
    private TriviaGame game;
    /**
     * Index into the game's questions; once it reaches their count, showQuestion ends the game.
     */
    private int questionIndex;
    /**
     * Running total of the points from right answers.
     */
    private int score;

    public CUETriviaGameFragment() {
        super(R.layout.cue_fragment_trivia_game);
    }

    /**
     * The arguments carry the tone under "cue:tone".
     */
    public static CUETriviaGameFragment newInstance(Bundle arguments) {
        CUETriviaGameFragment fragment = new CUETriviaGameFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Back leaves the trivia altogether: the game and the rules screen before it.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // Everything down to and including the first back stack entry is popped, so a stack of
        // [rules, game] becomes empty. This relies on this screen having been pushed onto a back
        // stack, so that entry 0 exists.
        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return true;
    }

    private CUETone getTone() {
        return requireArguments().getParcelable("cue:tone");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The score view model is scoped to this fragment; onDestroy clears its scores when the
        // fragment goes.
        scores = new ViewModelProvider(this).get(ScoreViewModel.class);
        scores.getScoreResult().observe(getViewLifecycleOwner(), this::showResult);
        // Only a true result counts as sent; false or null shows the generic error message.
        scores.getFormResult().observe(getViewLifecycleOwner(), sent -> ((TextView) view.findViewById(R.id.trivia_game_form_result))
                .setText(Boolean.TRUE.equals(sent) ? R.string.trivia_game_form_sent : R.string.cue_generic_error_message));
        view.findViewById(R.id.trivia_game_prize).setOnClickListener(
                v -> TriviaPrizeUtils.openPrizeUrl(requireContext(), game.getPrizeUrl()));
        view.findViewById(R.id.trivia_game_form_send).setOnClickListener(v -> scores.submitForm(game.getService(),
                text(R.id.trivia_game_form_name), text(R.id.trivia_game_form_email), text(R.id.trivia_game_form_phone)));
        ViewModelProviders.of(requireActivity()).get(CUEDataViewModel.class).getCueData()
                .observe(getViewLifecycleOwner(), data -> {
                    // Returns when the data has no trivia games or a game has already been chosen,
                    // so later data changes never restart a game in progress.
                    if (data == null || game != null || data.getServices() == null
                            || data.getServices().getTriviaGames() == null) {
                        return;
                    }
                    for (TriviaGame candidate : data.getServices().getTriviaGames()) {
                        // The first game whose trigger matches this tone is played; if none
                        // matches, no question is ever shown.
                        if (TriggerUtils.INSTANCE.matchesTone(candidate, getTone())) {
                            cueData = data;
                            game = candidate;
                            showQuestion();
                            return;
                        }
                    }
                });
    }

    private String text(int id) {
        return ((EditText) requireView().findViewById(id)).getText().toString();
    }

    private void showQuestion() {
        View view = requireView();
        LinearLayout answers = view.findViewById(R.id.trivia_game_answers);
        // Buttons from the previous question are removed before the new ones are added.
        answers.removeAllViews();
        List<TriviaQuestion> questions = game.getQuestions();
        // Past the last question, or when the game has no question list, the game ends. For
        // example, with 3 questions, index 3 clears the question and image and submits the score.
        if (questions == null || questionIndex >= questions.size()) {
            ((TextView) view.findViewById(R.id.trivia_game_question)).setText(null);
            view.findViewById(R.id.trivia_game_image).setVisibility(View.GONE);
            scores.refreshScores();
            // The demo flag comes from the tone, so a demo submission can be told apart from a
            // real one.
            scores.submitTriviaScore(cueData, game.getService(), getTone().isDemo(), score, game.getWinners());
            return;
        }
        TriviaQuestion question = questions.get(questionIndex);
        ((TextView) view.findViewById(R.id.trivia_game_question)).setText(question.getQuestion());
        SimpleDraweeView image = view.findViewById(R.id.trivia_game_image);
        // The image view is hidden for a null or empty URL and loaded otherwise.
        image.setVisibility(TextUtils.isEmpty(question.getImageUrl()) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(question.getImageUrl())) {
            image.setImageURI(question.getImageUrl());
        }
        for (int i = 0; i < question.getAnswers().size(); i++) {
            Button answer = new Button(requireContext());
            answer.setText(question.getAnswers().get(i));
            // Each button captures whether its index equals the correct answer index.
            final boolean right = i == question.getCorrectAnswer();
            answer.setOnClickListener(v -> {
                if (right) {
                    // If, say, getTriviaPoints returns 10 and two of three answers are right, the
                    // final score is 20.
                    score += TriviaPrizeUtils.getTriviaPoints(game);
                }
                // A wrong answer also moves on; there is no retry.
                questionIndex++;
                showQuestion();
            });
            answers.addView(answer);
        }
    }

    /**
     * Null results mean the score could not be sent; they show the error title, like the
     * timeout rank.
     */
    private void showResult(@Nullable ScoreRepository.Results results) {
        View view = requireView();
        // With no results, the title uses the timeout rank.
        ScoreRepository.Rank rank = results == null ? ScoreRepository.Rank.Companion.timeoutRank() : results.getRank();
        ((TextView) view.findViewById(R.id.trivia_game_result)).setText(TriviaPrizeUtils.buildResultTitle(
                requireContext(), cueData, getString(R.string.trivia_game_score, score), rank));
        // The prize link shows only for a winner whose game has a non-empty prize URL; the form
        // shows for any winner.
        boolean winner = results != null && results.isWinner();
        view.findViewById(R.id.trivia_game_prize).setVisibility(
                winner && !TextUtils.isEmpty(game.getPrizeUrl()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.trivia_game_form).setVisibility(winner ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // scores is null when the view was never created, so there is nothing to clear.
        if (scores != null) {
            scores.clearScores();
        }
        super.onDestroy();
    }
}
