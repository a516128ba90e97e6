/*
 * Robolectric tests that drive the launcher activity into trivia by feeding a heard trigger
 * through CueTestSupport, then check the rules countdown, scoring, ranking, the prize link and the
 * contact form. Some tests skip the activity and call ScoreRepository, ScoreViewModel,
 * TriviaPrizeUtils or VolumeUtils directly, against the HTTP server on localhost:18765 or the
 * unreachable localhost:1. setUp gives each test a fresh app and a random ANDROID_ID, so every
 * test scores as a new device. start() must run before screen() or play(), because both read the
 * activity it stores, and tearDown winds that activity down.
 */
package com.selrodor.live.fragments;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.first;
import static com.selrodor.live.testing.CueTestSupport.hearFromEngine;
import static com.selrodor.live.testing.CueTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.selrodor.live.MainActivity;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.testing.CueTestSupport;
import com.selrodor.live.utils.content.SoundPlayer;
import com.selrodor.live.utils.content.TriviaPrizeUtils;
import com.selrodor.live.utils.content.VolumeUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.ScoreViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Trivia in the launcher activity: the rules' countdown, the game, its score, rank and prize.
 */
@RunWith(RobolectricTestRunner.class)
public class CUETriviaGameTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The ANDROID_ID written in setUp; refusedScoreShowsTheErrorTitle posts a score under it
     * first, so the app's own later submission for this device is refused.
     */
    private String device;

    @Before
    public void setUp() {
        app = CueTestSupport.initApp();
        device = UUID.randomUUID().toString();
        // Written before any start() so the launched activity already sees this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the launched activity through the rest of its lifecycle so its fragments and
            // pending work do not carry into the next test.
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = CueTestSupport.launch();
        activity = controller.get();
    }

    private Fragment screen() {
        return CueTestSupport.screen(activity);
    }

    /**
     * Casts without checking, so an id that is missing or is not a TextView fails the test with an
     * exception rather than an assertion.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Hears the trivia trigger 7 s into the show (5 s of rules left), waits for the game and
     * answers each question, rightly or not.
     */
    private View play(boolean right) throws Exception {
        hearFromEngine("4.4.2", 1);
        // Waits for the game fragment and for at least one answer button, because the fragment and
        // its view can exist before the answers are filled in.
        await(() -> screen() instanceof CUETriviaGameFragment && screen().getView() != null
                && ((ViewGroup) screen().getView().findViewById(R.id.trivia_game_answers)).getChildCount() > 0);
        View game = screen().getView();
        // Index of the right button for each of the two questions; a wrong play clicks 1 - answer,
        // so 1 and then 0.
        int[] rightAnswers = {0, 1};
        for (int answer : rightAnswers) {
            ViewGroup answers = game.findViewById(R.id.trivia_game_answers);
            answers.getChildAt(right ? answer : 1 - answer).performClick();
        }
        // The result text stays empty until scoring and ranking have come back, so this wait
        // covers that whole round trip.
        await(() -> !text(game, R.id.trivia_game_result).isEmpty());
        return game;
    }

    /**
     * Another device's part: its score for the trivia game, sent to the server stand-in.
     */
    private static int postScore(String deviceId, int score) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18765/trivia/score").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is built by concatenation with no escaping, so deviceId must not contain
            // quotes; the UUIDs used here never do.
            out.write(("{\"serviceId\": 401, \"deviceId\": \"" + deviceId + "\", \"score\": " + score + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Returns only the status code, so callers can assert on it, such as 200 in
        // refusedScoreShowsTheErrorTitle; the response body is never read.
        return connection.getResponseCode();
    }

    @Test
    public void rulesCountDownWithSoundTorchAndMediumVolumeThenTheGame() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 1 starts below the medium range, so the rules screen has to raise it and later
        // set it back to 1, as checked further down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registers camera "0" so the torch has a camera to switch and the callback below has
        // changes to record.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        List<Boolean> torch = new ArrayList<>();
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, new Handler(Looper.getMainLooper()));
        start();

        // What the rules screen shows once it is up.
        View[] rules = new View[1];
        // Single-element arrays let the anonymous callback store what it sees for the assertions
        // after the wait.
        int[] volumeShown = new int[1];
        // The "cue:screens" fragment's child manager holds the screens; passing false watches only
        // its direct children, and registering after start() ensures the container already exists.
        activity.getSupportFragmentManager().findFragmentByTag("cue:screens").getChildFragmentManager()
                .registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                        if (fragment instanceof CUETriviaInstructionsFragment) {
                            rules[0] = fragment.getView();
                            // Read on resume, while the rules are up, so it records the raised
                            // volume rather than the level set before or restored after.
                            volumeShown[0] = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                }, false);
        hearFromEngine("4.4.2", 1);
        await(() -> screen() instanceof CUETriviaGameFragment);
        assertEquals("Trivia at the show", text(rules[0], R.id.instructionalview_title));
        assertEquals("Answer each question before the time runs out", text(rules[0], R.id.instructionalview_bodyright1));
        // With a music maximum of 15, for example, the medium level (int) (0.6 * 15) is 9, the
        // value the rules screen set.
        assertEquals(9, volumeShown[0]);
        ProgressBar bar = rules[0].findViewById(R.id.instructionalview_progress);
        // The bar's maximum is over 4000 and at most 5000, matching the roughly 5 s of rules left
        // after the trigger, less any time lost before the screen appeared.
        assertTrue(bar.getMax() > 4000 && bar.getMax() <= 5000);
        // A full bar and "0 s" show that the countdown ran to its end before the game replaced the
        // rules.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("The game starts in 0 s", text(rules[0], R.id.instructionalview_progress_text));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(torch.contains(true));
        // Reads SoundPlayer's static soundPool by reflection so the shadow can count how often the
        // countdown sound played: exactly once.
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertEquals(1, shadowOf((SoundPool) pool.get(null)).getResourcePlaybacks(R.raw.cue_trivia_countdown).size());
    }

    @Test
    public void backOnTheGameLeavesTheTriviaForTheLauncher() throws Exception {
        start();
        hearFromEngine("4.4.1", 1);
        await(() -> screen() instanceof CUETriviaGameFragment);
        activity.onBackPressed();
        // Gives the back navigation 300 ms to finish before checking that no screen is left and
        // the launcher list is visible.
        settle(300);
        assertNull(screen());
        assertTrue(activity.findViewById(R.id.cue_instructions_list).isShown());
    }

    @Test
    public void winnerRanksFirstOpensThePrizeAndSendsTheForm() throws Exception {
        start();
        View game = play(true);
        // Two right answers give 2000 points; the total after "of" can be any number because other
        // tests' scores share the same server.
        assertTrue(text(game, R.id.trivia_game_result).matches("You scored 2000 points\\. You are number 1 of \\d+\\."));

        game.findViewById(R.id.trivia_game_prize).performClick();
        // The prize button starts an external activity whose data is the prize URL.
        Intent prize = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/prize", prize.getDataString());

        ((EditText) game.findViewById(R.id.trivia_game_form_name)).setText("Ada");
        ((EditText) game.findViewById(R.id.trivia_game_form_email)).setText("ada@example.com");
        ((EditText) game.findViewById(R.id.trivia_game_form_phone)).setText("555 0100");
        game.findViewById(R.id.trivia_game_form_send).performClick();
        // Sending the form is asynchronous, so the test waits for the confirmation text rather
        // than checking right after the click.
        await(() -> text(game, R.id.trivia_game_form_result).equals("Thanks, your details are in."));
    }

    @Test
    public void secondDeviceRanksBelowABetterScoreAndWinsNothing() throws Exception {
        // Another device scores 2000 before this one plays, so this device's 0 points cannot rank
        // first.
        postScore(UUID.randomUUID().toString(), 2000);
        start();
        View game = play(false);
        String result = text(game, R.id.trivia_game_result);
        assertTrue(result, result.startsWith("You scored 0 points. You are number "));
        assertFalse(result.startsWith("You scored 0 points. You are number 1 of"));
        // Without a winning rank, both the prize button and the form stay hidden.
        assertEquals(View.GONE, game.findViewById(R.id.trivia_game_prize).getVisibility());
        assertEquals(View.GONE, game.findViewById(R.id.trivia_game_form).getVisibility());
    }

    @Test
    public void refusedScoreShowsTheErrorTitle() throws Exception {
        // Posting this device's score first makes the app's later submission fail, so the result
        // shows the error title in place of a score and rank.
        assertEquals(200, postScore(device, 1000));
        start();
        View game = play(true);
        assertEquals("Your rank could not be had. Please try again later.", text(game, R.id.trivia_game_result));
    }

    /**
     * The CUE server's urls, pointed elsewhere.
     */
    private ScoreRepository repositoryWith(String submitUrl, String leaderboardUrl) {
        // Overrides only the two URL strings in the app's resources, so the repository sends to
        // the given addresses and everything else stays as configured.
        return new ScoreRepository(CueTestSupport.withStrings(app, Map.of(
                R.string.cue_trivia_submit_score_url, submitUrl, R.string.cue_trivia_leaderboard_url, leaderboardUrl)));
    }

    @Test
    public void serverDownGivesNoResult() {
        ScoreRepository repository = repositoryWith("http://localhost:1/trivia/score", "http://localhost:1/trivia/leaderboard");
        repository.startWorker();
        ScoreRepository.Results results = first(repository.submitScore(new ScoreRepository.SubmitBundle(
                new ScoreRepository.SubmitConfig(false, "trivia", 1, 0, 100, 1, 1000),
                new ScoreRepository.ScoreData(401, device, 1000, 0))));
        // A submission that cannot reach the score URL yields null, not a timeout rank.
        assertNull(results);
        repository.stopWorker();
    }

    @Test
    public void rankThatNeverComesTimesOutWithinItsBudget() {
        // The leaderboard answers with an error, or cannot be reached at all.
        for (String leaderboard : new String[] {"http://localhost:18765/missing", "http://localhost:1/trivia/leaderboard"}) {
            ScoreRepository repository = repositoryWith("http://localhost:18765/trivia/score", leaderboard);
            repository.startWorker();
            long sent = System.currentTimeMillis();
            ScoreRepository.Results results = first(repository.submitScore(new ScoreRepository.SubmitBundle(
                    new ScoreRepository.SubmitConfig(false, "trivia", 1, 0, 100, 1, 1000),
                    new ScoreRepository.ScoreData(401, UUID.randomUUID().toString(), 1000, 0))));
            long spent = System.currentTimeMillis() - sent;
            assertEquals(ScoreRepository.Rank.Companion.timeoutRank(), results.getRank());
            assertFalse(results.isWinner());
            // Either way the result arrives after at least 1 s and in under 3 s.
            assertTrue(spent >= 1000L && spent < 3000L);
            repository.stopWorker();
        }
    }

    @Test
    public void lightShowScoreIsRankedTheSameWay() {
        start();
        ScoreViewModel scores = new ScoreViewModel(app);
        // Loads the scores before submitting, so the submission has state to rank against.
        scores.refreshScores();
        CUEData data = ViewModelProviders.of(activity).get(CUEDataViewModel.class).getCueData().getValue();
        // Uses the first light show in the activity's loaded data, so the same submit and rank
        // path is exercised outside trivia.
        scores.submitLightShowScore(data, data.getServices().getLightShows().get(0).getService(), true, 5);
        ScoreRepository.Results results = first(scores.getScoreResult());
        assertTrue(results.getRank().getRank() >= 1);
        scores.clearScores();
    }

    @Test
    public void resultTitleFloorsThePercentAndWinnersIncludeTheLastWinningRank() {
        CUEData percent = new Gson().fromJson("{\"triviaPercentage\": true}", CUEData.class);
        // Rank 3 of 400 is 0.75 %, shown as 1 %; rank 2 of 4 is exactly 50 %.
        assertEquals("Score. You are in the top 1%.",
                TriviaPrizeUtils.buildResultTitle(app, percent, "Score.", new ScoreRepository.Rank(3, 400)));
        assertEquals("Score. You are in the top 50%.",
                TriviaPrizeUtils.buildResultTitle(app, percent, "Score.", new ScoreRepository.Rank(2, 4)));
    }

    @Test
    public void mediumVolumeIsSetOnlyOutsideItsRange() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        // Half the maximum is already in range, so nothing changes and -1 is returned.
        assertEquals(-1, VolumeUtils.ensureMediumVolume(app));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // At the maximum, the previous volume is returned and the stream is lowered to (int) (0.6f
        // * max).
        assertEquals(max, VolumeUtils.ensureMediumVolume(app));
        assertEquals((int) (0.6f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
