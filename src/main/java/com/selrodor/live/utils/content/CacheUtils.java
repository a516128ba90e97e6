/*
 * Gathers the media urls of a light show, a selfie cam or a trivia game into insertion-ordered
 * sets, then prefetches them through ResourceUtils. Empty urls are skipped, and so are urls that
 * ResourceUtils reports as bundled. A null flash, filter or question list gives an empty set
 * instead of failing, and a url named twice is kept once. The collect methods only build sets;
 * prefetchUrls is the step that fetches, and it belongs on a worker thread after collection.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.text.TextUtils;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.trivia.TriviaQuestion;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the media urls of a service, leaving out bundled ones, so they can be fetched ahead.
 */
public final class CacheUtils {
    private CacheUtils() { }

    public static Set<String> collectLightShowUrls(Context context, LightShow lightShow) {
        // LinkedHashSet keeps urls in the order they were met, so prefetching follows the
        // service's own order.
        Set<String> urls = new LinkedHashSet<>();
        if (lightShow.getFlashes() != null) {
            for (Flash flash : lightShow.getFlashes()) {
                addUrl(context, urls, flash.getUrl());
            }
        }
        return urls;
    }

    public static Set<String> collectSelfieCamUrls(Context context, SelfieCam selfieCam) {
        Set<String> urls = new LinkedHashSet<>();
        // The bottom image is added before any filter url, so it is fetched first.
        addUrl(context, urls, selfieCam.getBottomImageUrl());
        if (selfieCam.getFilters() != null) {
            for (Filter filter : selfieCam.getFilters()) {
                addUrl(context, urls, filter.getUrl());
            }
        }
        return urls;
    }

    public static Set<String> collectTriviaUrls(Context context, TriviaGame triviaGame) {
        Set<String> urls = new LinkedHashSet<>();
        if (triviaGame.getQuestions() != null) {
            for (TriviaQuestion question : triviaGame.getQuestions()) {
                addUrl(context, urls, question.getImageUrl());
            }
        }
        return urls;
    }

    /**
     * Blocks until each url is cached, so call it off the main thread.
     */
    public static void prefetchUrls(Context context, Set<String> urls) {
        // Each url is prefetched in turn on the calling thread, so the total wait is the sum of
        // all fetches.
        for (String url : urls) {
            ResourceUtils.prefetch(context, url);
        }
    }

    private static void addUrl(Context context, Set<String> urls, String url) {
        // TextUtils.isEmpty treats null and "" alike, so neither is ever added or looked up in the
        // bundle.
        if (!TextUtils.isEmpty(url) && !ResourceUtils.isInBundle(context, url)) {
            urls.add(url);
        }
    }
}
