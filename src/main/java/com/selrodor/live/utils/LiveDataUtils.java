package com.selrodor.live.utils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public final class LiveDataUtils {
    private LiveDataUtils() { }

    /**
     * Observes with the observer once only, however often it is called for the same pair.
     */
    public static <T> void reObserve(LiveData<T> liveData, LifecycleOwner owner, Observer<? super T> observer) {
        liveData.removeObserver(observer);
        liveData.observe(owner, observer);
    }
}
