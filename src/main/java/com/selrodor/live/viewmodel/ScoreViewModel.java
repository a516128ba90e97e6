/*
 * Submits light show and trivia scores and contact forms through ScoreRepository. Each submit
 * builds a request object and sets it on a MutableLiveData; switchMap turns it into the repository
 * call, and a later request replaces the earlier result source. Light show scores are random,
 * trivia scores are passed in. refreshScores and clearScores start and stop the repository's
 * worker.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.content.TriggerUtils;

import java.util.Random;

public class ScoreViewModel extends AndroidViewModel {
    private ScoreRepository repository;
    private final String deviceId;
    private final Random random;

    private final MutableLiveData<ScoreRepository.SubmitBundle> scoreRequest = new MutableLiveData<>();

    /**
     * The field is set up before the constructor body runs, but the function only reads repository
     * once scoreRequest gets a value, and by then the constructor has set it.
     */
    private final LiveData<ScoreRepository.Results> scoreResult = Transformations.switchMap(scoreRequest, new Function<ScoreRepository.SubmitBundle, LiveData<ScoreRepository.Results>>() {
        @Override
        public LiveData<ScoreRepository.Results> apply(ScoreRepository.SubmitBundle input) {
            return repository.submitScore(input);
        }
    });

    private final MutableLiveData<ScoreRepository.FormData> formRequest = new MutableLiveData<>();
    private final LiveData<Boolean> formResult = Transformations.switchMap(formRequest, new Function<ScoreRepository.FormData, LiveData<Boolean>>() {
        @Override
        public LiveData<Boolean> apply(ScoreRepository.FormData input) {
            return repository.submitFormData(input);
        }
    });

    public ScoreViewModel(Application application) {
        super(application);

        // The device id is stored once and used both in score data and in form submissions.
        this.deviceId = TriggerUtils.getAndroidId(application);
        this.repository = new ScoreRepository(application);
        // The seed is the current time, so light show scores differ between instances.
        this.random = new Random(System.currentTimeMillis());
    }

    public LiveData<ScoreRepository.Results> getScoreResult() {
        return scoreResult;
    }

    public LiveData<Boolean> getFormResult() {
        return this.formResult;
    }

    public void submitLightShowScore(CUEData cueData, CUEService cueService, boolean isDemo, int winners) {
        // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1.
        submitScore(cueData, cueService, isDemo, "lightshow",
                random.nextInt(Integer.MAX_VALUE), winners);
    }

    public void submitTriviaScore(CUEData cueData, CUEService cueService, boolean isDemo, int score, int winners) {
        submitScore(cueData, cueService, isDemo, "trivia",
                score, winners);
    }

    private void submitScore(CUEData cueData, CUEService cueService, boolean isDemo, String type, int score, int winners) {
        // Each score is keyed by service id, device id and the service's modified date.
        ScoreRepository.ScoreData scoreData = new ScoreRepository.ScoreData(cueService.getId(), this.deviceId, score, cueService.getModifiedDate());

        // These four CUEData timing values go into SubmitConfig as positional arguments, so the
        // order of the constructor call must match SubmitConfig's parameters.
        long rankerQueryStartOffset = cueData.getRankQueryDelayTime();
        long rankerQueryRepeatInterval = cueData.getRankQueryRetryInterval();
        long triviaMaxStartTime = cueData.getTriviaMaxDelayTime();
        long rankerQueryEndOffset = cueData.getRankerQueryTimeout();

        ScoreRepository.SubmitConfig scoreConfig = new ScoreRepository.SubmitConfig(isDemo, type, winners, rankerQueryStartOffset, rankerQueryRepeatInterval, triviaMaxStartTime, rankerQueryEndOffset);
        // setValue has to run on the main thread; the result appears in getScoreResult once the
        // repository's LiveData emits.
        this.scoreRequest.setValue(new ScoreRepository.SubmitBundle(scoreConfig, scoreData));
    }

    public void refreshScores() {
        repository.startWorker();
    }

    public void clearScores() {
        repository.stopWorker();
    }

    // Submitting forms
    public void submitForm(CUEService cueService, String name, String email, String phone) {
        // Each form is tagged with this device id and the service id, in that order after the
        // name, email and phone.
        this.formRequest.setValue(new ScoreRepository.FormData(name, email, phone, this.deviceId, cueService.getId()));
    }
}
