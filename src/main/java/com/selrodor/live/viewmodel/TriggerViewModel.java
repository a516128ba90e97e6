/*
 * Loads a demo trigger string for a CUEData and mode. requestData sets a TriggerRequest, and the
 * switchMap asks DemoTriggerRepository for the matching LiveData, whose values appear in
 * getDemoTrigger while it is observed.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.DemoTriggerRepository;

public class TriggerViewModel extends AndroidViewModel {
    private DemoTriggerRepository repository;

    private final MutableLiveData<DemoTriggerRepository.TriggerRequest> requestTrigger = new MutableLiveData<>();
    /**
     * The function reads repository only when a request arrives, after the constructor has
     * assigned it.
     */
    private final LiveData<String> demoTrigger = Transformations.switchMap(requestTrigger, new Function<DemoTriggerRepository.TriggerRequest, LiveData<String>>() {
        @Override
        public LiveData<String> apply(DemoTriggerRepository.TriggerRequest input) {
            return repository.loadDemoTrigger(input);
        }
    });

    public TriggerViewModel(Application application) {
        super(application);

        this.repository = new DemoTriggerRepository(application);
    }

    public LiveData<String> getDemoTrigger() {
        return demoTrigger;
    }

    /**
     * Must be called on the main thread. A new request replaces the previous one, so an earlier
     * loadDemoTrigger result no longer reaches demoTrigger.
     */
    public void requestData(CUEData cueData, int mode) {
        requestTrigger.setValue(new DemoTriggerRepository.TriggerRequest(cueData, mode));
    }
}
