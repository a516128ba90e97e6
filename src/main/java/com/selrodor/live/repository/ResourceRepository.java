/*
 * Starts media downloads on the app's network threads. prefetch fetches one url and reports the
 * outcome through LiveData. cacheResources gathers the urls of the light shows, selfie cams and
 * trivia games into one set and hands it to CacheUtils in a single call. Both return before any
 * download ends, and both need AppExecutors.init to have run, since getInstance is null before it.
 */
package com.selrodor.live.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.CacheUtils;
import com.selrodor.live.utils.content.ResourceUtils;
import com.selrodor.live.viewmodel.livedata.ResultLiveData;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Fetches media ahead of use: audio into the cache folder, images into Fresco's disk cache.
 */
public class ResourceRepository {

    /**
     * Carries the url with its outcome so that an observer of several prefetches can tell them
     * apart.
     */
    public static final class PrefetchResult {
        public final String url;
        public final boolean success;

        PrefetchResult(String url, boolean success) {
            this.url = url;
            this.success = success;
        }
    }

    private final Application application;

    public ResourceRepository(Application application) {
        this.application = application;
    }

    public LiveData<PrefetchResult> prefetch(final String url) {
        final ResultLiveData<PrefetchResult> result = new ResultLiveData<>();
        // The pool holds three threads, so at most three prefetches or collection runs proceed at
        // once.
        AppExecutors.getInstance().networkIO().execute(
                () -> result.postValue(new PrefetchResult(url, ResourceUtils.prefetch(application, url))));
        return result;
    }

    /**
     * Fetches the media of every light show, selfie cam and trivia game in the data.
     */
    public void cacheResources(final CUEData data) {
        final CUEServices services = data.getServices();
        // Without services, nothing is queued.
        if (services == null) {
            return;
        }
        AppExecutors.getInstance().networkIO().execute(() -> {
            // The linked set drops urls that several shows share and keeps first-seen order: if
            // two light shows name the same image, it is fetched once.
            Set<String> urls = new LinkedHashSet<>();
            if (services.getLightShows() != null) {
                for (LightShow lightShow : services.getLightShows()) {
                    urls.addAll(CacheUtils.collectLightShowUrls(application, lightShow));
                }
            }
            if (services.getSelfieCams() != null) {
                for (SelfieCam selfieCam : services.getSelfieCams()) {
                    urls.addAll(CacheUtils.collectSelfieCamUrls(application, selfieCam));
                }
            }
            if (services.getTriviaGames() != null) {
                for (TriviaGame game : services.getTriviaGames()) {
                    urls.addAll(CacheUtils.collectTriviaUrls(application, game));
                }
            }
            // Runs only after all three kinds are gathered; UPN entries are not collected.
            CacheUtils.prefetchUrls(application, urls);
        });
    }
}
