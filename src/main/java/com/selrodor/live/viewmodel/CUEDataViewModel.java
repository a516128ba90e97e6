/*
 * Exposes the app's CUEData and the content derived from it as LiveData. Calling loadData pushes a
 * refresh flag into dataRequest, which picks either a fresh fetch or a stored read from
 * DataRepository. Each non-null result is republished through a mediator, and its demo track URL
 * is fed into resourceRequest to start a prefetch. Light shows and trivia games are mapped from
 * the same CUEData stream, so they follow every new CUEData.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.ResourceRepository;
import com.selrodor.live.repository.data.DataRepository;
import com.selrodor.live.utils.content.mapper.LightShowMapper;
import com.selrodor.live.utils.content.mapper.TriviaGameMapper;

import java.util.Map;

@Keep
public final class CUEDataViewModel extends AndroidViewModel {
    private boolean DEBUG = false;
    private final String TAG = "CUEDataViewModel";

    private final DataRepository dataRepository;
    private final ResourceRepository resourceRepository;

    private final LightShowMapper mLightShowsMapper;
    private final TriviaGameMapper mTriviaGameMapper;

    private final MutableLiveData<Boolean> dataRequest;
    private final MutableLiveData<String> resourceRequest;

    @Keep
    private final LiveData<ResourceRepository.PrefetchResult> prefetchResource;
    private final LiveData<CUEData> cueDataRequest;

    @Keep
    private final LiveData<CUEData> cueData;
    @Keep
    private final LiveData<Map<String, LightShow>> lightShows;
    @Keep
    private final LiveData<Map<String, TriviaGame>> triviaGames;

    public CUEDataViewModel(Application application) {
        super(application);
        dataRepository = new DataRepository(application, null, null, null, 14, null);
        this.resourceRepository = new ResourceRepository(application);

        this.mLightShowsMapper = new LightShowMapper();
        this.mTriviaGameMapper = new TriviaGameMapper();

        dataRequest = new MutableLiveData<>();
        resourceRequest = new MutableLiveData<>();
        // switchMap drops the previous prefetch source on each new URL; a null URL leaves
        // prefetchResource with no source, so it keeps its last value.
        prefetchResource = Transformations.switchMap(resourceRequest, (url) -> {
            return (url != null ? resourceRepository.prefetch(url) : null);
        });
        // With true the repository fetches again; with false it returns the stored data. A later
        // loadData call replaces the earlier source.
        cueDataRequest = Transformations.switchMap(dataRequest, (refresh) -> {
            return refresh ? dataRepository.fetch() : dataRepository.get();
        });
        MediatorLiveData<CUEData> live = new MediatorLiveData<>();
        live.addSource(cueDataRequest, (data) -> {
            // Null results are skipped, so cueData keeps its last value and no prefetch or caching
            // starts.
            if (data != null) {
                if (DEBUG) Log.i(TAG, "New CUEData read");
                // postValue delivers on the main thread after this callback returns; the demo
                // track URL is posted right after it, so observers of cueData see the new data
                // before the prefetch begins.
                live.postValue(data);
                resourceRequest.postValue(data.getDemoTrackUrl());
                resourceRepository.cacheResources(data);
            }
        });
        cueData = live;
        // Map runs only while cueData has an active observer, so the light show and trivia mapping
        // is computed on demand for each new CUEData.
        lightShows = Transformations.map(cueData, (data) -> {
            return mLightShowsMapper.map(data);
        });
        triviaGames = Transformations.map(cueData, (data) -> {
            return mTriviaGameMapper.map(data);
        });
    }

    public final LiveData<CUEData> getCueData() {
        return cueData;
    }

    public final LiveData<Map<String, LightShow>> getLightShows() {
        return lightShows;
    }

    public final LiveData<ResourceRepository.PrefetchResult> getPrefetchResource() {
        return prefetchResource;
    }

    public final LiveData<Map<String, TriviaGame>> getTriviaGames() {
        return triviaGames;
    }

    @Keep
    public final void loadData(boolean refresh) {
        // setValue has to run on the main thread.
        dataRequest.setValue(refresh);
    }

    @Keep
    public final void prefetchResource(String url) {
        resourceRequest.setValue(url);
    }
}
