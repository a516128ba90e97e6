/*
 * Runs photo work on the disk executor and hands the results back through LiveData. loadImage
 * saves raw bytes as an Image, loadShareUri processes an existing photo into a uri that it pairs
 * with the request type, and loadDelayed echoes a string back after a five second wait on the main
 * looper. Each call creates its own ResultLiveData, so the requests share no state.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;

import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.ImageUriProvider;
import com.selrodor.live.utils.content.ImageUriProvider.Image;
import com.selrodor.live.viewmodel.livedata.ResultLiveData;

public class ImageRepository {

    private final Context appContext;

    public ImageRepository(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Raw photo bytes and the rotation that savePhoto applies when it stores them.
     */
    public static class ImageBytes {
        final byte[] bytes;
        final int rotation;
        public ImageBytes(byte[] bytes, int rotation) {
            this.bytes = bytes;
            this.rotation = rotation;
        }
    }

    public LiveData<Image> loadImage(final ImageBytes imageBytes) {

        final ResultLiveData<Image> result = new ResultLiveData<>();
        AppExecutors.getInstance().diskIO().execute(() -> fetchImage(imageBytes, result));
        return result;
    }

    private void fetchImage(final ImageBytes imageBytes, ResultLiveData<Image> result) {
        final Image photo = ImageUriProvider.savePhoto(appContext, imageBytes.bytes, imageBytes.rotation);
        // The saved Image is posted as ImageUriProvider returns it, including a null result.
        result.postValue(photo);
    }

    /**
     * type plays no part in processing; it is only returned next to the created uri.
     */
    public static class ShareRequest {
        final String type;
        final Uri uri;
        final String filterUri;
        final int rotation;
        public ShareRequest(String type, Uri uri, String filterUri, int rotation) {
            this.type = type;
            this.uri = uri;
            this.filterUri = filterUri;
            this.rotation = rotation;
        }
    }

    public LiveData<Pair<String, Uri>> loadShareUri(final ShareRequest request) {

        // Carries the request type together with the created uri to the observer.
        final ResultLiveData<Pair<String, Uri>> result = new ResultLiveData<>();
        AppExecutors.getInstance().diskIO().execute(() -> fetchShareUri(request, result));
        return result;
    }

    private void fetchShareUri(final ShareRequest request, ResultLiveData<Pair<String, Uri>> result) {
        // The last two arguments are the same fixed values for every request.
        Uri shareUri = ImageUriProvider.processPhoto(
                appContext,
                request.uri,
                request.filterUri,
                request.rotation,
                4,
                5
        );
        // A null uri posts nothing, so observers receive no value when processing fails.
        if (shareUri != null)  {
            result.postValue(new Pair<>(request.type, shareUri));
        }
    }

    /**
     * A null dest is posted immediately; any other value is posted 5000 ms later from the main
     * looper.
     */
    public LiveData<String> loadDelayed(final String dest) {

        final ResultLiveData<String> result = new ResultLiveData<>();
        if (dest == null) {
            result.postValue(null);
            return result;
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> ImageRepository.postString(result, dest), 5000L);
        return result;
    }

    private static void postString(ResultLiveData<String> result, String dest) {
        result.postValue(dest);
    }
}
