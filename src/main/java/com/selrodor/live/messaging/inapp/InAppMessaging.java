package com.selrodor.live.messaging.inapp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.UUID;

/**
 * This install's in-app messaging id. There is no messaging service here: the id is made on first
 * use and kept for the install.
 */
public final class InAppMessaging {
    private static SharedPreferences prefs;

    private InAppMessaging() { }

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cue_inapp", Context.MODE_PRIVATE);
    }

    public static LiveData<String> getToken() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new MutableLiveData<>(id);
    }
}
