/*
 * Shows the instructions and demo controls, and stacks each service screen in the child fragment
 * manager of a retained screens fragment. CUE data loaded by CUEDataViewModel colours the title
 * and feeds CUEToneViewModel. Each trigger from CUEToneViewModel picks a screen in showScreen. The
 * demo buttons ask TriggerViewModel for a demo trigger built from the current data, and that
 * trigger goes through processTone just like a heard tone. When the child back stack empties after
 * a screen closes, the type of the last screen shown decides whether ReviewController asks for a
 * review. Back presses go first to SupportFragmentUtils.handleBackPress.
 */
package com.selrodor.live;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.fragments.CUEUpnFragment;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ReviewController;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.utils.content.CueContentBuilder;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;
import com.selrodor.live.viewmodel.FcmClickViewModel;
import com.selrodor.live.viewmodel.TriggerViewModel;

/**
 * The launcher: the instructions and demo controls, with each heard service's screen on top of
 * them. Screens sit in the child fragment manager of the screens fragment.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The screens fragment is found again by this tag, including after recreation when the
     * fragment manager restores it.
     */
    private static final String TAG_SCREENS = "cue:screens";

    private CUEDataViewModel dataViewModel;
    private CUEToneViewModel toneViewModel;
    private TriggerViewModel triggerViewModel;
    private ReviewController reviewController;
    /**
     * The tone type of the screen on show, 0 when none is.
     */
    private int shownType;

    public static class ScreensFragment extends Fragment {
        public ScreensFragment() {
            super(R.layout.cue_fragment_screens);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cue_activity_main);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores ScreensFragment itself. commitNow makes it findable by screens() on the
        // next line.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.cue_screens, new ScreensFragment(), TAG_SCREENS)
                    .commitNow();
        }
        // Back stack listeners are not restored with fragments, so the listener is added again on
        // each creation.
        screens().addOnBackStackChangedListener(this::onScreensChanged);
        reviewController = new ReviewController(this);

        dataViewModel = ViewModelProviders.of(this).get(CUEDataViewModel.class);
        // The factory receives dataViewModel, so the tone view model is built around the same data
        // holder that this activity observes.
        toneViewModel = ViewModelProviders.of(this, new CUEViewModelFactory(dataViewModel)).get(CUEToneViewModel.class);
        triggerViewModel = ViewModelProviders.of(this).get(TriggerViewModel.class);
        FcmClickViewModel clickViewModel = ViewModelProviders.of(this).get(FcmClickViewModel.class);

        TextView title = findViewById(R.id.cue_title);
        title.setOnClickListener(v -> clickViewModel.recordClick());
        clickViewModel.getToken().observe(this, id ->
                Toast.makeText(this, getString(R.string.cue_messaging_id, id), Toast.LENGTH_LONG).show());
        dataViewModel.getCueData().observe(this, data ->
                title.setBackgroundColor(CueContentBuilder.getThemeColor(this, data)));
        // Observed so that each data's demo track is prefetched to the cache.
        dataViewModel.getPrefetchResource().observe(this, result -> { });
        toneViewModel.getTrigger().observe(this, this::showScreen);
        // A null demo trigger is ignored and starts no screen.
        triggerViewModel.getDemoTrigger().observe(this, trigger -> {
            if (trigger != null) {
                toneViewModel.processTone(trigger);
            }
        });
        // The numbers are tone types: 3 shows the selfie cam and 4 shows the trivia instructions
        // through showScreen.
        findViewById(R.id.cue_demo_selfie_cam).setOnClickListener(v -> requestDemo(3));
        findViewById(R.id.cue_demo_trivia).setOnClickListener(v -> requestDemo(4));

        dataViewModel.loadData(true);
    }

    private FragmentManager screens() {
        // This relies on the screens fragment existing, which onCreate ensures before any listener
        // can call it.
        return getSupportFragmentManager().findFragmentByTag(TAG_SCREENS).getChildFragmentManager();
    }

    private void requestDemo(int mode) {
        // A demo request made before any data has loaded does nothing.
        CUEData data = dataViewModel.getCueData().getValue();
        if (data != null) {
            triggerViewModel.requestData(data, mode);
        }
    }

    /**
     * Light shows have no screen here; empty, live and ignore tones (type 0) show nothing.
     */
    private void showScreen(CUETone tone) {
        Fragment screen;
        switch (tone.getType()) {
            case 1:
                // A UPN on show is not replaced by another.
                if (screens().findFragmentById(R.id.cue_screen_container) instanceof CUEUpnFragment) {
                    return;
                }
                screen = CUEUpnFragment.newInstance(tone);
                break;
            case 3:
                screen = CUESelfieCamFragment.newInstance(tone);
                break;
            case 4:
                screen = CUETriviaInstructionsFragment.newInstance(tone);
                break;
            default:
                return;
        }
        // The type is recorded only once a screen is actually pushed, so onScreensChanged sees the
        // type of the last screen shown.
        shownType = tone.getType();
        SupportFragmentUtils.replaceFragment(screens(), R.id.cue_screen_container, screen, null, true);
    }

    /**
     * Once the last screen is gone, asks for a review when the data allows one.
     */
    private void onScreensChanged() {
        CUEData data = dataViewModel.getCueData().getValue();
        // This runs on every back stack change, including the push itself. It acts only when the
        // stack is empty, a screen was shown and data is present. For example, pushing the selfie
        // cam (count 1) returns here; popping it (count 0, shownType 3) leads to the review check
        // for type 3.
        if (screens().getBackStackEntryCount() > 0 || shownType == 0 || data == null) {
            return;
        }
        int type = shownType;
        // Clearing shownType before asking means a later stack change cannot ask again for the
        // same screen.
        shownType = 0;
        if (reviewController.shouldRequestReview(type, data)) {
            reviewController.requestReview(this, type);
        }
    }

    @Override
    public void onBackPressed() {
        if (!SupportFragmentUtils.handleBackPress(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }
}
