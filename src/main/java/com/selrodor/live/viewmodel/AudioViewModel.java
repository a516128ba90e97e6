/*
 * Holds three request and result LiveData pairs for one screen. Each submit method sets an input
 * value, and switchMap turns the latest input into a LiveData from the shared ImageRepository,
 * which observers read through the matching getter. Because switchMap drops the previous source
 * when a new input arrives, only the latest request's result reaches observers. sendToVideoBoard
 * does not use LiveData: it passes a service id and file Uri straight to a scheduled share job.
 */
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

public class AudioViewModel extends AndroidViewModel  {

    private final MutableLiveData<ImageRepository.ImageBytes> photoInput = new MutableLiveData<>();
    private final LiveData<ImageUriProvider.Image> photoResult = Transformations.switchMap(
            photoInput,
            new Function<ImageRepository.ImageBytes, LiveData<ImageUriProvider.Image>>() {
                @Override
                public LiveData<ImageUriProvider.Image> apply(ImageRepository.ImageBytes input) {
                    // The repository field is read when apply runs, not when this field is
                    // initialised. apply only runs once an input is set and the result is
                    // observed, and by then the constructor has assigned it.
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

    private final MutableLiveData<String> forwardingInput = new MutableLiveData<>();
    private final LiveData<String> forwardingResult = Transformations.switchMap(
            forwardingInput,
            new Function<String, LiveData<String>>() {
                @Override
                public LiveData<String> apply(String input) {
                    return imageRepository.loadDelayed(input);
                }
            }
    );

    /**
     * Created once in the constructor and shared by all three transformations above.
     */
    private ImageRepository imageRepository;

    public AudioViewModel(@NonNull Application application) {
        super(application);
        imageRepository = new ImageRepository(application);
    }

    public LiveData<Pair<String, Uri>> getShareResult() {
        return shareResult;
    }

    public LiveData<String> getForwardingResult() {
        return forwardingResult;
    }

    public LiveData<ImageUriProvider.Image> getPhotoResult() {
        return photoResult;
    }

    /**
     * Uses setValue, so this must be called on the main thread, like submitShare and submitForwarding.
     */
    public void submitPhoto(byte[] bytes, int rotation) {
        photoInput.setValue(new ImageRepository.ImageBytes(bytes, rotation));
    }

    /**
     * The type, Uri, filterUri and rotation travel together in one ShareRequest. The result pairs
     * a String with a Uri.
     */
    public void submitShare(String type, Uri uri, String filterUri, int rotation) {
        shareInput.setValue(
                new ImageRepository.ShareRequest(type, uri, filterUri, rotation));
    }

    public void submitForwarding(String url) {
        forwardingInput.setValue(url);
    }

    /**
     * Passes the application context from AndroidViewModel rather than an activity context. No
     * result comes back through any LiveData here.
     */
    public void sendToVideoBoard(int serviceId, Uri fileUri) {
        ShareJobScheduler.scheduleShareJob(getApplication(), serviceId, fileUri);
    }
}
