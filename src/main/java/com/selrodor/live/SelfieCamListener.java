package com.selrodor.live;

import android.net.Uri;

import com.selrodor.live.model.CUETone;

/**
 * What the selfie cam screen tells its host activity, when the host implements it.
 */
public interface SelfieCamListener {
    void onSelfieCamStarted(CUETone tone);

    void onSelfieCamResult(Uri uri);
}
