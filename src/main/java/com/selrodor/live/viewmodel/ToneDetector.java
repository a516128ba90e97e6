/*
 * Base for tone sources. Each holds the callback it reports heard triggers to, is started and
 * stopped by its owner, and may react to new CUEData, which by default it ignores.
 */
package com.selrodor.live.viewmodel;

import com.selrodor.live.model.CUEData;

import org.jetbrains.annotations.NotNull;

public abstract class ToneDetector {

    private final CueToneLiveData.TriggerCallback callback;

    public ToneDetector(CueToneLiveData.TriggerCallback callback) {
        this.callback = callback;
    }

    public abstract void start();
    public abstract void stop();

    public @NotNull final CueToneLiveData.TriggerCallback getCallback() {
        return this.callback;
    }

    public abstract String getName();

    public void onCueData(@NotNull CUEData cueData) {}
}
