/*
 * Wraps a CueToneLiveData so raw tones and light show tones or triggers are handed to it, and
 * exposes the same object as the trigger stream. The constructor and bindCueData are
 * package-private, so instances come from the factory, which attaches CUEData.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {

    private final CueToneLiveData toneProcessor;

    CUEToneViewModel(Application application) {
        super(application);
        this.toneProcessor = new CueToneLiveData(application);
    }

    void bindCueData(LiveData<CUEData> cueData) {
        this.toneProcessor.addCueSource(cueData);
    }

    @Keep
    public void processTone(String rawTone) {
        this.toneProcessor.processTone(rawTone);
    }

    @Keep
    public void processToneFromLightShow(int serviceId) {
        this.toneProcessor.processToneFromLightShow(serviceId);
    }

    @Keep
    public void processTriggerFromLightShow(String toneString) {
        this.toneProcessor.processTriggerFromLightShow(toneString);
    }

    @Keep
    public LiveData<CUETone> getTrigger() {
        // The processor is itself the LiveData<CUETone>, so observers receive the tones it emits.
        return this.toneProcessor;
    }
}
