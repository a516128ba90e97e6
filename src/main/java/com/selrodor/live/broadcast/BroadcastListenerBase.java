package com.selrodor.live.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the local broadcast that carries a tone heard by another part of the app (such as a
 * BLE beacon reader): action ACTION_TONE with the tone under EXTRA_TONE.
 */
public abstract class BroadcastListenerBase {
    public static final String ACTION_TONE = "com.selrodor.live.broadcast.ACTION_TONE";
    public static final String EXTRA_TONE = "tone";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tone = intent.getStringExtra(EXTRA_TONE);
            if (tone != null) {
                onToneDetected(tone);
            }
        }
    };

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_TONE));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    protected abstract void onToneDetected(String tone);
}
