/*
 * Keeps the application's API key in the private "cue_config" preferences file and falls back to a
 * string resource when no key is stored. init must run before setApiKey or getApiKey, because both
 * use the static context and preferences it sets, and the single INSTANCE shares those statics.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.selrodor.live.R;

/**
 * An utility store class that is initialized and used by the SDK to
 * hold the application's API key, if it's set.
 */
public final class ApiKeyStore {

    public static final ApiKeyStore INSTANCE = new ApiKeyStore();

    private static Context appContext;
    private static SharedPreferences prefs;

    private ApiKeyStore() {}

    public final void init(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("cue_config", Context.MODE_PRIVATE);
    }

    /**
     * Passing null removes the stored key, so later getApiKey calls return the resource default
     * again.
     */
    public final void setApiKey(@Nullable String apiKey) {
        if (apiKey == null) {
            prefs.edit()
                    .remove("cue:apiKey")
                    .apply();
        } else {
            prefs.edit()
                    .putString("cue:apiKey", apiKey)
                    .apply();
        }
    }

    public final String getApiKey() {
        String defaultKey = appContext.getString(R.string.cue_client_api_key);
        // The resource value is passed as the default, so it is returned whenever no "cue:apiKey"
        // entry exists.
        String apiKey = prefs.getString("cue:apiKey", defaultKey);
        if (apiKey == null) {
            apiKey = defaultKey;
        }
        return apiKey;
    }
}
