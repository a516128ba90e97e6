/*
 * Downloads the CUE data for an API key on the network executor and keeps a copy. The base URL
 * comes from a string resource or is passed in, and the key is added to it as a path segment. The
 * response is parsed with Gson, and its raw JSON is written to cue_data.json in the app's files
 * directory only when parsing yields an object. loadCueTheme reads that file back on the calling
 * thread. An HTTP failure, an I/O error or bad JSON gives the callback null rather than an
 * exception, and a failed request or unparsable body leaves the stored file as it was.
 */
package com.selrodor.live;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.content.HttpConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the CUE data of an API key from the CUE server and keeps the last one that loaded in the
 * app's files.
 */
public final class CUEController {
    private static final String TAG = "CUEController";
    private static final String DATA_FILE = "cue_data.json";
    private static final Gson gson = new Gson();

    public interface ThemeCallback {
        /**
         * Called on a worker thread; data is null when nothing could be loaded.
         */
        void onThemeLoaded(@Nullable CUEData data);
    }

    private CUEController() { }

    public static void fetchCueTheme(Context context, String apiKey, ThemeCallback callback) {
        fetchCueTheme(context, context.getString(R.string.cue_data_url), apiKey, callback);
    }

    public static void fetchCueTheme(Context context, String dataUrl, String apiKey, ThemeCallback callback) {
        // The application context is captured so that the background task does not keep a
        // reference to an activity.
        final Context appContext = context.getApplicationContext();
        AppExecutors.getInstance().networkIO().execute(
                () -> callback.onThemeLoaded(download(appContext, dataUrl, apiKey)));
    }

    /**
     * The data that loaded last, or null when none has.
     */
    @Nullable
    public static CUEData loadCueTheme(Context context) {
        File file = new File(context.getFilesDir(), DATA_FILE);
        // No file means no download has succeeded yet, which is reported as null just like an
        // unreadable file.
        if (!file.exists()) {
            return null;
        }
        try {
            return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), CUEData.class);
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "Kept CUE data is unreadable", e);
            return null;
        }
    }

    /**
     * Runs on the network executor and makes a blocking call; fetchCueTheme hands its result
     * straight to the callback.
     */
    @Nullable
    private static CUEData download(Context context, String dataUrl, String apiKey) {
        // The key becomes one extra path segment, so a base of ".../cue" and the key "abc" give
        // ".../cue/abc"; addPathSegment percent-encodes characters such as "/" in the key.
        HttpUrl url = HttpUrl.get(dataUrl).newBuilder().addPathSegment(apiKey).build();
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes the response, and its body, on every path, including the early
        // null return.
        try (Response response = HttpConfig.createHttpClient(30_000L).newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "CUE data request failed: " + response.code());
                return null;
            }
            // The same text is both parsed and stored, so the file holds exactly what the server
            // sent and loadCueTheme parses it the same way.
            String json = response.body().string();
            CUEData data = gson.fromJson(json, CUEData.class);
            // Gson returns null for an empty body, so only a parsed object replaces the stored
            // data.
            if (data != null) {
                Files.write(new File(context.getFilesDir(), DATA_FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
            }
            return data;
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "CUE data request failed", e);
            return null;
        }
    }
}
