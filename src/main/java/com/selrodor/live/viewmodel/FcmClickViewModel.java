/*
 * Reveals the in-app messaging token only after a burst of clicks. Each recordClick posts a
 * timestamp; the switchMap adds it to clickTimes and checks for a rapid sequence. On a hit the
 * list is cleared and the token LiveData is returned; otherwise an empty SingleLiveEvent keeps
 * token silent.
 */
package com.selrodor.live.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.selrodor.live.messaging.inapp.InAppMessaging;
import com.selrodor.live.viewmodel.event.SingleLiveEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FcmClickViewModel extends ViewModel {
    private final LiveData<String> token;

    private static final class ClickChecker {
        private ClickChecker() { }

        /**
         * True when at least 10 of the recorded clicks happened within the last 2 seconds.
         */
        public final boolean isRapidSequence(List<Long> clicks) {
            // Example: clicks at now-2500 and ten within the last two seconds yield ten rapid
            // clicks, so the result is true; a click exactly 2000 ms old doesn't count.
            List<Long> rapidClicks = new ArrayList<>();
            Iterator<Long> iterator = clicks.iterator();

            Long click;
            while (iterator.hasNext()) {
                click = iterator.next();
                if (System.currentTimeMillis() - click < 2000L) {
                    rapidClicks.add(click);
                }
            }

            return rapidClicks.size() >= 10;
        }
    }

    /**
     * Timestamps are only removed when a rapid sequence is found.
     */
    private final List<Long> clickTimes;
    private final MutableLiveData<Long> clickTrigger;

    private final static FcmClickViewModel.ClickChecker clickChecker = new FcmClickViewModel.ClickChecker();



    public final LiveData<String> getToken() {
        return this.token;
    }

    public final void recordClick() {
        // postValue works from any thread, but several posts before the main thread runs can merge
        // into the last one, so some clicks may not be counted.
        this.clickTrigger.postValue(System.currentTimeMillis());
    }

    public FcmClickViewModel() {
        super();
        clickTimes = new ArrayList<>();
        clickTrigger = new MutableLiveData<>();
        token = Transformations.switchMap(clickTrigger, click -> {
            clickTimes.add(click);
            LiveData<String> live;
            if (FcmClickViewModel.clickChecker.isRapidSequence(clickTimes)) {
                // Clearing means the next token needs a fresh burst of ten clicks.
                clickTimes.clear();
                live = InAppMessaging.getToken();
            } else {
                live = new SingleLiveEvent<>();
            }
            return live;
        });

    }
}
