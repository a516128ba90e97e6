/*
 * Drives the launcher activity through Robolectric against the data loaded for the current API
 * key. It covers the instruction list, screens opened by heard trigger symbols, the title's tap
 * counter, the review prompt and the demo controls. Each test chooses its key through start, which
 * writes it to ApiKeyStore before CueTestSupport.launch builds the activity. Waiting relies on the
 * CueTestSupport helpers await and settle, and tearDown takes down any launched activity so none
 * outlives its test.
 */
package com.selrodor.live;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.hearFromEngine;
import static com.selrodor.live.testing.CueTestSupport.screen;
import static com.selrodor.live.testing.CueTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaGameFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.messaging.inapp.InAppMessaging;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.ReviewController;
import com.selrodor.live.testing.CueTestSupport;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as it starts: the launcher activity with the CUE server stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        CueTestSupport.initApp();
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start, so only an activity that was
        // actually launched is paused, stopped and destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start(String apiKey) {
        // The key must be stored before launch because the first data load reads it; the refresh
        // in the first test shows that different keys give different data.
        ApiKeyStore.INSTANCE.setApiKey(apiKey);
        controller = CueTestSupport.launch();
        activity = controller.get();
    }

    private CUEDataViewModel data() {
        // ViewModelProviders.of(activity) returns the same activity-scoped instance the activity
        // uses, so a loadData call here reaches its screens.
        return ViewModelProviders.of(activity).get(CUEDataViewModel.class);
    }

    private String instructionText(int position, int id) {
        RecyclerView list = activity.findViewById(R.id.cue_instructions_list);
        // Rows are only bound after layout, so this waits for the holder at that position to exist
        // before reading its text.
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsInstructionsMergedWithTheDefaultsAndRefreshes() {
        start(null);
        // The third row's subtitle is awaited first as the sign that the loaded list is shown;
        // rows 0 and 1 are then read without waiting.
        await(() -> instructionText(2, R.id.cue_li_instruction_subtitle).equals("CUE Live starts each moment of the show for you"));
        assertEquals("Open CUE Live before the show", instructionText(0, R.id.cue_li_instruction_title));
        assertEquals("Listen for the cue", instructionText(1, R.id.cue_li_instruction_title));
        assertEquals("Hold CUE Live up when you hear the cue", instructionText(1, R.id.cue_li_instruction_subtitle));
        ImageView image = ((RecyclerView) activity.findViewById(R.id.cue_instructions_list))
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cue_li_instruction_image);
        // A drawable cannot be compared directly, so the shadow's source resource id is checked
        // instead.
        assertEquals(R.drawable.cue_instruction_2, shadowOf(image.getDrawable()).getCreatedFromResId());

        // After switching the key, loadData(true) forces a reload, and the second row's subtitle
        // must change in place to the second key's text.
        ApiKeyStore.INSTANCE.setApiKey("second-client");
        data().loadData(true);
        await(() -> instructionText(1, R.id.cue_li_instruction_subtitle).equals("Keep CUE Live open with the sound on"));
    }

    @Test
    public void heardTriggerOpensItsScreenAndBackReturns() throws Exception {
        start(null);
        // Hearing "1.1.3" once must open a screen whose location title reads "The Arena".
        hearFromEngine("1.1.3", 1);
        await(() -> screen(activity) != null && screen(activity).getView() != null);
        TextView place = screen(activity).getView().findViewById(R.id.cue_upn_location_title);
        assertEquals("The Arena", place.getText().toString());

        activity.onBackPressed();
        // screen(activity) turning null shows that the back press removed the screen.
        await(() -> screen(activity) == null);
    }

    @Test
    public void tenQuickTapsOnTheTitleShowTheMessagingId() {
        start(null);
        View title = activity.findViewById(R.id.cue_title);
        // Nine taps, each followed by a 20 ms settle, must show no toast; only the tenth tap shows
        // the messaging id.
        for (int i = 0; i < 9; i++) {
            title.performClick();
            settle(20);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        title.performClick();
        settle(20);
        // The expected text is built from InAppMessaging.getToken's current value, so the toast
        // must carry the token the app holds.
        assertEquals("In-app messaging id: " + InAppMessaging.getToken().getValue(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAScreenAsksForAReviewOnlyWhenAllowedAndNotAskedBefore() throws Exception {
        start(null);
        // Without a store app nothing opens, and the next screen asks again.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Each round hears "1.1.2", waits for its screen, goes back and settles 300 ms so the
        // review step has run before started activities are read.
        hearFromEngine("1.1.2", 1);
        await(() -> screen(activity) != null);
        assertFalse(new ReviewController(activity).shouldRequestReview(6, data().getCueData().getValue()));
        activity.onBackPressed();
        await(() -> screen(activity) == null);
        settle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With resolution checks off, the store intent is recorded as started, so this second
        // visit must produce exactly one intent for that package whose data ends with the app id.
        shadowOf(activity.getApplication()).checkActivities(false);
        hearFromEngine("1.1.2", 1);
        await(() -> screen(activity) != null);
        activity.onBackPressed();
        await(() -> screen(activity) == null);
        settle(300);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("?id=com.selrodor.live"));
        // No second intent may be queued, which shows the prompt fired once for this visit.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Writing a request time to the "reviews" preferences with commit, so it is stored before
        // the next screen opens, marks a review as already asked; the third visit must then start
        // nothing.
        activity.getSharedPreferences("reviews", Context.MODE_PRIVATE).edit()
                .putLong("pref:review_requested", System.currentTimeMillis()).commit();
        hearFromEngine("1.1.2", 1);
        await(() -> screen(activity) != null);
        activity.onBackPressed();
        settle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dataWithoutReviewsAsksForNone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Under the second key the data has no review settings, so leaving the screen opened by
        // "9.9.3" must start no activity.
        start("second-client");
        hearFromEngine("9.9.3", 1);
        await(() -> screen(activity) != null);
        activity.onBackPressed();
        await(() -> screen(activity) == null);
        settle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void demoControlStartsTheDemo() {
        start(null);
        // The selfie cam demo control must open CUESelfieCamFragment with a demo tone of id 301 in
        // its "cue:tone" argument.
        activity.findViewById(R.id.cue_demo_selfie_cam).performClick();
        await(() -> screen(activity) instanceof CUESelfieCamFragment);
        CUETone tone = screen(activity).requireArguments().getParcelable("cue:tone");
        assertTrue(tone.isDemo());
        assertEquals(301, tone.getId());

        // Going back first closes the selfie screen so the trivia control can be clicked.
        activity.onBackPressed();
        activity.findViewById(R.id.cue_demo_trivia).performClick();
        // Either trivia fragment is accepted, and its tone must be a demo tone with id 401.
        await(() -> screen(activity) instanceof CUETriviaInstructionsFragment || screen(activity) instanceof CUETriviaGameFragment);
        CUETone trivia = screen(activity).requireArguments().getParcelable("cue:tone");
        assertTrue(trivia.isDemo());
        assertEquals(401, trivia.getId());
    }
}
