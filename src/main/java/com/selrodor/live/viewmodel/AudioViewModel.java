package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.repository.ImageRepository;
import com.selrodor.live.utils.content.ImageUriProvider;
import com.selrodor.live.utils.content.ShareJobScheduler;

/**
 * Switch maps are evaluated lazily, so imageRepository, which is assigned in the constructor after
 * these initializers, is already set when a function first runs.
 */
public class AudioViewModel extends AndroidViewModel  {

    private final MutableLiveData<ImageRepository.ImageBytes> audioInput = new MutableLiveData<>();
    /**
     * Each new input replaces the previous repository LiveData, so results of an earlier request
     * stop arriving once a newer one is submitted.
     */
    private final LiveData<ImageUriProvider.Image> audioResult = Transformations.switchMap(
            audioInput,
            new Function<ImageRepository.ImageBytes, LiveData<ImageUriProvider.Image>>() {
                @Override
                public LiveData<ImageUriProvider.Image> apply(ImageRepository.ImageBytes input) {
                    return imageRepository.loadImage(input);
                }
            }
    );

    private final MutableLiveData<ImageRepository.ShareRequest> shareInput = new MutableLiveData<>();
    private final LiveData<Pair<String, Uri>> shareResult = Transformations.switchMap(
            shareInput,
            new Function<ImageRepository.ShareRequest, LiveData<Pair<String, Uri>>>() {
                @Override
                public LiveData<Pair<String, Uri>> apply(ImageRepository.ShareRequest input) {
                    return imageRepository.loadShareUri(input);
                }
            }
    );

    private final MutableLiveData<String> searchInput = new MutableLiveData<>();
    private final LiveData<String> searchResult = Transformations.switchMap(
            searchInput,
            new Function<String, LiveData<String>>() {
                @Override
                public LiveData<String> apply(String input) {
                    return imageRepository.loadDelayed(input);
                }
            }
    );

    private ImageRepository imageRepository;

    public AudioViewModel(@NonNull Application application) {
        super(application);
        imageRepository = new ImageRepository(application);
    }

    public LiveData<Pair<String, Uri>> getShareResult() {
        return shareResult;
    }

    public LiveData<String> getSearchResult() {
        return searchResult;
    }

    public LiveData<ImageUriProvider.Image> getAudioResult() {
        return audioResult;
    }

    /**
     * Uses setValue, so this must be called on the main thread, like submitShare and submitSearch.
     */
    public void submitAudio(byte[] bytes, int length) {
        audioInput.setValue(new ImageRepository.ImageBytes(bytes, length));
    }

    public void submitShare(String assetName, Uri uri, String trackTitle, int backgroundColorResId) {
        shareInput.setValue(
                new ImageRepository.ShareRequest(assetName, uri, trackTitle, backgroundColorResId));
    }

    public void submitSearch(String term) {
        searchInput.setValue(term);
    }

    /**
     * Passes the application context, so a scheduled job holds no reference to an activity.
     */
    public void saveToFile(int jobId, Uri fileUri) {
        ShareJobScheduler.scheduleShareJob(getApplication(), jobId, fileUri);
    }
}
