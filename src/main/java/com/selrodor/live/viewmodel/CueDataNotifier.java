/*
 * Sends the new CUEData notice as a local broadcast through the Companion, so receivers in the
 * same app can react to it.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class CueDataNotifier extends LiveData<Boolean> {

    private final static String ACTION_NEW_CUE_DATA = "com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA";

    public final static Companion companion = new Companion();

    public final static class Companion {
        private Companion() { }

        public final void notifyNewCueData(Context context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CueDataNotifier.ACTION_NEW_CUE_DATA));
        }
    }

}
