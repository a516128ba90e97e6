/*
 * Picks a demo trigger symbol for a light show, selfie cam or trivia mode and starts prefetching
 * the content of the matching triggerable in the background. loadDemoTrigger hands the work to the
 * network executor, resolveTrigger picks the symbol, and applyDemoTrigger uses findTriggerable and
 * matchesSymbol to locate the service before it collects and prefetches urls. The caller gets a
 * LiveData that later receives the symbol, or null for an unsupported mode.
 */
package com.selrodor.live.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETrigger;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.CacheUtils;
import com.selrodor.live.viewmodel.livedata.ResultLiveData;

import java.util.List;
import java.util.Set;

public class DemoTriggerRepository {

    private final Context appContext;

    public DemoTriggerRepository(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Mode 2 selects light shows, 3 selfie cams and 4 trivia games; loadDemoTrigger posts null for
     * any other mode.
     */
    public static class TriggerRequest {
        private final CUEData data;
        private final int mode;
        public TriggerRequest(CUEData data, int mode) {
            this.data = data;
            this.mode = mode;
        }
    }

    /**
     * Returns at once; the value arrives later through postValue from the worker thread, and only
     * after applyDemoTrigger has returned.
     */
    public LiveData<String> loadDemoTrigger(final TriggerRequest request) {

        final CUEData data = request.data;
        final int mode = request.mode;

        final ResultLiveData<String> result = new ResultLiveData<>();
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {

                String demo = resolveTrigger(data, mode);
                if (demo == null) {
                    result.postValue(null);
                    return;
                }

                // -- start prefetching the triggerable's content
                applyDemoTrigger(data, mode, demo);

                // The resolved trigger is posted, so it is the one CueToneLiveData registered.
                result.postValue(demo);
            }
        });
        return result;
    }

    /**
     * Collects the urls of the triggerable that matches the given symbol
     * and prefetches them. Does nothing if no such triggerable is found.
     */
    private void applyDemoTrigger(CUEData data, int mode, String symbol) {
        CUETriggerable triggerable = findTriggerable(data, mode, symbol);
        Set<String> urls;

        // A null triggerable fails every instanceof check, so an unmatched symbol or missing
        // service list ends here without prefetching.
        if (triggerable instanceof LightShow) {
            urls = CacheUtils.collectLightShowUrls(appContext, (LightShow)triggerable);
        } else if (triggerable instanceof SelfieCam) {
            urls = CacheUtils.collectSelfieCamUrls(appContext, (SelfieCam)triggerable);
        } else if (triggerable instanceof TriviaGame) {
            urls = CacheUtils.collectTriviaUrls(appContext, (TriviaGame)triggerable);
        } else {
            return;
        }

        CacheUtils.prefetchUrls(appContext, urls);
    }

    /**
     * Prefers the demo trigger carried by data and falls back to a resource string. For example,
     * mode 3 with getDemoTriggerSelfieCam returning null yields the cue_demo_sc_trigger_03 string.
     * Only an unknown mode returns null.
     */
    private String resolveTrigger(CUEData data, int mode) {
        switch (mode) {
            case 2: // light show
                String ls = data.getDemoTriggerLightShow();
                return ls != null ? ls : appContext.getString(R.string.cue_demo_ls_trigger_03);
            case 3: // selfie cam
                String sc = data.getDemoTriggerSelfieCam();
                return sc != null ? sc : appContext.getString(R.string.cue_demo_sc_trigger_03);
            case 4: // trivia
                String tr = data.getDemoTriggerTrivia();
                return tr != null ? tr : appContext.getString(R.string.cue_demo_trivia_trigger_03);
            default: {
                return null;
            }
        }
    }

    /**
     * Uses the same mode numbers as resolveTrigger and returns the first triggerable in list order
     * whose service has the symbol, or null when services, the list or a match is missing.
     */
    private CUETriggerable findTriggerable(CUEData data, int mode, String trigger) {

        CUEServices services = data.getServices();
        if (services == null) return null;

        List<? extends CUETriggerable> list;

        switch (mode) {
            case 2:
                list = services.getLightShows();
                break;
            case 3:
                list = services.getSelfieCams();
                break;
            case 4:
                list = services.getTriviaGames();
                break;
            default:
                return null;
        }

        if (list == null) return null;

        for (CUETriggerable triggerable : list) {
            if (matchesSymbol(triggerable.getService(), trigger)) {
                return triggerable;
            }
        }

        return null;
    }

    /**
     * Symbols are compared with String.equals, so the match must be exact, including case.
     */
    private boolean matchesSymbol(CUEService service, String symbol) {
        CUETrigger[] triggers = service.getTriggers();
        for (CUETrigger trigger : triggers) {
            if (trigger.getSymbol().equals(symbol)) return true;
        }
        return false;
    }
}
