package com.selrodor.live.repository.data;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.selrodor.live.CUEController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.viewmodel.livedata.ResultLiveData;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The CUE data of the current API key: fetch() loads it from the CUE server, get() reads the copy
 * kept from the last load. Either posts null when there is none.
 */
public class DataRepository {
    private final Application application;
    private final String dataUrl;
    private final ApiKeyStore apiKeyStore;
    private final Executor diskIO;

    /**
     * Each set bit of defaults takes an argument's default instead: 2 the data url (the
     * cue_data_url string), 4 the key store, 8 the disk executor; 14 takes all three.
     */
    public DataRepository(Application application, String dataUrl, ApiKeyStore apiKeyStore, Executor diskIO,
                          int defaults, DefaultConstructorMarker marker) {
        this.application = application;
        this.dataUrl = (defaults & 2) != 0 ? application.getString(R.string.cue_data_url) : dataUrl;
        this.apiKeyStore = (defaults & 4) != 0 ? ApiKeyStore.INSTANCE : apiKeyStore;
        this.diskIO = (defaults & 8) != 0 ? AppExecutors.getInstance().diskIO() : diskIO;
    }

    public LiveData<CUEData> fetch() {
        final ResultLiveData<CUEData> result = new ResultLiveData<>();
        CUEController.fetchCueTheme(application, dataUrl, apiKeyStore.getApiKey(), result::postValue);
        return result;
    }

    public LiveData<CUEData> get() {
        final ResultLiveData<CUEData> result = new ResultLiveData<>();
        diskIO.execute(() -> result.postValue(CUEController.loadCueTheme(application)));
        return result;
    }
}
