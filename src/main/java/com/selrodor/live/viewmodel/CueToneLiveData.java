/*
 * Merges CUEData sources and three tone detectors into one stream of CUETone values. Each CUEData
 * update rebuilds the per-service lookup maps, the demo triggers and the service-id index, then
 * replays any trigger the cooldown store has saved. Tones heard by detectors or passed in through
 * the process methods go through buildTone, which resolves them against those maps in a fixed
 * order. The result is posted with postValue, so any thread can report a tone. Detectors run only
 * while the LiveData has active observers, and until a data update fills the maps every tone
 * except a live one resolves to an empty tone.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUETriggerable;
import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.model.upn.CUEUpnContainer;
import com.selrodor.live.repository.TriggerCooldownStore;
import com.selrodor.live.repository.ToneWatcher;
import com.selrodor.live.utils.content.TriggerUtils;
import com.selrodor.live.utils.content.mapper.LightShowMapper;
import com.selrodor.live.utils.content.mapper.SelfieCamMapper;
import com.selrodor.live.utils.content.mapper.TriviaGameMapper;
import com.selrodor.live.utils.content.mapper.UpnMapper;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

/**
    Class handles new live triggers for CUE services. Transform tone into Cue Trigger.
    By tone decide which service should be triggered: light show, selfie cam, trivia or UPN.

    Extends MediatorLiveData as it's 'merge' multiple LiveData sources and listen changes for all of them.
    @see MediatorLiveData
*/

final public class CueToneLiveData extends MediatorLiveData<CUETone> {

    private static final String TAG = "CUEToneLiveData";
    private final static boolean debug = false;

    private final Context appContext;

    private CUEData cueData;

    private final ToneWatcher toneWatcher;
    private final TriggerCooldownStore triggerStore;

    private final LightShowMapper lightShowMapper;
    private final SelfieCamMapper selfieCamMapper;
    private final TriviaGameMapper triviaMapper;
    private final UpnMapper upnMapper;

    private Map<String, ? extends LightShow> lightShows;
    private Map<String, ? extends SelfieCam> selfieCams;
    private Map<String, ? extends TriviaGame> triviaGames;
    private Map<String, ? extends CUEUpnContainer> upnContainers;

    /**
     * Maps a service id to its service. registerServices fills it on each data update, and
     * processToneFromLightShow reads it. Entries are added or replaced by id but never removed
     * here.
     */
    private final SparseArray<CUETriggerable> triggerablesByService;

    private final Map<String, CUETriggerable> demoTriggers;

    /**
     * Tones from the cue_demo_triggers resource array. buildTone checks this set only after
     * demoTriggers, so a tone that has a registered demo service still resolves to a demo tone.
     */
    private final Set<String> ignoredTones;

    private final List<ToneDetector> handlers;

    /**
     * One observer instance is shared by every source passed to addCueSource, so each source's
     * emissions go through onCueDataChanged.
     */
    private final Observer<CUEData> sourceObserver = data -> CueToneLiveData.this.onCueDataChanged(data);

    public CueToneLiveData(Context context) {
        this.appContext = context.getApplicationContext();
        TriggerListener listener = new TriggerListener();
        this.toneWatcher = new ToneWatcher(context);
        this.triggerStore = new TriggerCooldownStore(context);
        this.lightShowMapper = new LightShowMapper();
        this.selfieCamMapper = new SelfieCamMapper();
        this.triviaMapper = new TriviaGameMapper();
        this.upnMapper = new UpnMapper();
        this.lightShows = MapsKt.emptyMap();
        this.selfieCams = MapsKt.emptyMap();
        this.triviaGames = MapsKt.emptyMap();
        this.upnContainers = MapsKt.emptyMap();
        this.triggerablesByService = new SparseArray<>();
        // Detectors read it on their own threads while data updates rebuild it on the main thread.
        this.demoTriggers = Collections.synchronizedMap(new HashMap<>());
        String[] ignoredTones = appContext.getResources().getStringArray(R.array.cue_demo_triggers);
        this.ignoredTones = SetsKt.setOf(ignoredTones);
        // All three detectors report to the same listener. They receive start, stop and onCueData
        // calls in this list order.
        this.handlers = CollectionsKt.listOf(new EngineToneSource(context, listener),
                new BroadcastToneSource(context, listener),
                new MqttToneSource(context, listener));
    }

    @Override
    protected void onActive() {
        if (debug) Log.d(TAG, "onActive()");
        super.onActive();
        for (ToneDetector handler : this.handlers) {
            handler.start();
        }
    }

    @Override
    protected void onInactive() {
        if (debug) Log.d(TAG, "onInactive()");
        // Detectors stop before super.onInactive runs, the reverse of onActive, where super runs
        // first.
        for (ToneDetector handler : this.handlers) {
            handler.stop();
        }
        super.onInactive();
    }

    /**
     * Detectors call this from their own threads, so the tone is published with postValue, which
     * hands it to the main thread. If several tones are posted before that runs, observers see
     * only the last one. The record is stamped with the current time here, not by the detector.
     */
    private final class TriggerListener implements TriggerCallback {
        @Override
        public void onTriggerHeard(int mode, String tone, long latency, @Nullable ToneDetector source) {
            if (debug) Log.d(TAG, "heardTrigger(" + tone + ", mode=" + mode + ", latency=" + latency + ", source=" + (source == null ? null : source.getName()) + ')');
            TriggerCooldownStore.CueTriggerSource record = new TriggerCooldownStore.CueTriggerSource(mode, tone, latency, System.currentTimeMillis());
            CUETone cueTone = buildTone(record, source);
            postValue(cueTone);
        }
    }

    /**
     * A null list is skipped. A service whose id is already present replaces the earlier entry.
     */
    private void registerServices(List<? extends CUETriggerable> services) {
        if (null == services) {
            return;
        }
        for (CUETriggerable service : services) {
            triggerablesByService.put(service.getService().getId(), service);
        }
    }

    /**
     * As with any MediatorLiveData source, the source is observed only while this LiveData is
     * active.
     */
    public void addCueSource(@NotNull LiveData<CUEData> source) {
        addSource(source, sourceObserver);
    }

    /**
     * Runs on the main thread for each source emission. A null update changes nothing. An update
     * without services is stored in cueData but leaves every map as it was.
     */
    private void onCueDataChanged(CUEData cueData) {
        if (debug) Log.d(TAG, "CUEData update " + (cueData != null ? "successful" : "failed"));
        if (cueData == null) {
            return;
        }
        this.cueData = cueData;

        CUEServices services = cueData.getServices();
        if (services == null) {
            return;
        }

        // Detectors see the new data before the maps are rebuilt.
        for (ToneDetector handler : handlers) {
            handler.onCueData(cueData);
        }

        toneWatcher.updateFlags(cueData);

        // Each mapper result replaces its map as a whole. A null result becomes an empty map, so
        // lookups in buildTone never hit a null map.
        Map<String, LightShow> lightShowMap = this.lightShowMapper.map(cueData);
        this.lightShows = lightShowMap == null ? MapsKt.emptyMap() : lightShowMap;
        Map<String, SelfieCam> selfieCamMap = this.selfieCamMapper.map(cueData);
        this.selfieCams = selfieCamMap == null ? MapsKt.emptyMap() : selfieCamMap;
        Map<String, TriviaGame> triviaGameMap = this.triviaMapper.map(cueData);
        this.triviaGames = triviaGameMap == null ? MapsKt.emptyMap() : triviaGameMap;
        Map<String, CUEUpnContainer> upnMap = this.upnMapper.map(cueData);
        this.upnContainers = upnMap == null ? MapsKt.emptyMap() : upnMap;
        registerServices(services.getLightShows());
        registerServices(services.getSelfieCams());
        registerServices(services.getTriviaGames());
        registerServices(services.getUpns());

        // This must come after the map rebuild, because registerDemoTrigger looks demo tones up in
        // the new lightShows, selfieCams and triviaGames maps.
        loadDemoTriggers(cueData);

        // A trigger that buildTone saved for a finite-length service is replayed here, once every
        // lookup is ready. It goes through buildTone with no detector, just like a freshly heard
        // tone.
        TriggerCooldownStore.CueTriggerSource record = this.triggerStore.loadTrigger();
        if (record != null) {
            //if method can't find corresponding service it throws exception!
            CUETone cueTone = buildTone(record, null);
            postValue(cueTone);
        }
    }

    // service types: 2 light show, 3 selfie cam, 4 trivia game
    private void loadDemoTriggers(CUEData data) {
        // Clearing first stops demo triggers from an earlier update surviving. Each type then
        // registers at most one trigger.
        this.demoTriggers.clear();
        Resources resources = this.appContext.getResources();
        String lightShowDemoDefault = resources.getString(R.string.cue_demo_ls_trigger_03);
        registerDemoTrigger(2, data.getDemoTriggerLightShow(), lightShowDemoDefault);
        String selfieCamDemoDefault = resources.getString(R.string.cue_demo_sc_trigger_03);
        registerDemoTrigger(3, data.getDemoTriggerSelfieCam(), selfieCamDemoDefault);
        String triviaGameDemoDefault = resources.getString(R.string.cue_demo_trivia_trigger_03);
        registerDemoTrigger(4, data.getDemoTriggerTrivia(), triviaGameDemoDefault);
    }

    /**
     * Looks trigger up in the map for type and stores the match in demoTriggers. If trigger is
     * null or has no match, it retries once with demoDefault and a null default, which ends the
     * recursion. For example, a light show trigger missing from lightShows falls back to the
     * cue_demo_ls_trigger_03 string, and if that is missing too, nothing is stored. Types other
     * than 2, 3 and 4 store nothing.
     */
    private void registerDemoTrigger(int type, @Nullable String trigger, @Nullable String demoDefault) {
        if (trigger == null) {
            if (demoDefault != null) {
                registerDemoTrigger(type, demoDefault, null);
            }
            return;
        }
        CUETriggerable triggerable;
        switch (type) {
            case 2:
                triggerable = this.lightShows.get(trigger);
                break;
            case 3:
                triggerable = selfieCams.get(trigger);
                break;
            case 4:
                triggerable = this.triviaGames.get(trigger);
                break;
            default:
                return;
        }
        if (triggerable != null) {
            this.demoTriggers.put(trigger, triggerable);
        } else if (demoDefault != null) {
            registerDemoTrigger(type, demoDefault, null);
        }
    }

    /**
     * Looks the service up by id instead of by tone, and an unknown id posts nothing. The posted
     * tone carries EMPTY_TONE in place of a tone string.
     */
    public void processToneFromLightShow(int serviceId) {
        if (debug) Log.d(TAG, "processToneFromLightShow(" + serviceId + ")");
        CUETriggerable triggerable = this.triggerablesByService.get(serviceId);
        if (null == triggerable) {
            return;
        }
        if (debug) Log.d(TAG, "start service from LS (" + serviceId + ")");
        CUETone cueTone = CUETone.fromLightShow(triggerable.getService().getId(), CUETone.EMPTY_TONE, triggerable.getType());
        postValue(cueTone);
    }

    /**
     * Treated as mode 0 with zero latency, stamped now and resolved with no detector. Cooldowns,
     * the late check and the tone watcher all apply as they would for a heard tone.
     */
    public void processTone(@NotNull String tone) {
        if (debug) Log.d(TAG, "processTone(" + tone + ")");
        TriggerCooldownStore.CueTriggerSource record = new TriggerCooldownStore.CueTriggerSource(0, tone, 0L, System.currentTimeMillis());
        CUETone cueTone = buildTone(record, null);
        postValue(cueTone);
    }

    /**
     * Runs the full buildTone path, including cooldowns and trigger saving, then reposts only the
     * resolved id and type as a light show tone with EMPTY_TONE. An unmatched trigger still posts
     * a tone, built from the empty tone's id and type.
     */
    public void processTriggerFromLightShow(@NotNull String trigger) {
        if (debug) Log.d(TAG, "processTriggerFromLightShow(" + trigger + ")");
        TriggerCooldownStore.CueTriggerSource record = new TriggerCooldownStore.CueTriggerSource(0, trigger, 0L, System.currentTimeMillis());
        CUETone cueTone = buildTone(record, null);
        postValue(CUETone.fromLightShow(cueTone.getId(), CUETone.EMPTY_TONE, cueTone.getType()));
    }

    /**
     * Resolves a tone in this order: empty string, live mode, demo triggers, ignored demo tones,
     * then the UPN, trivia, light show and selfie cam maps. A tone present in several maps
     * therefore resolves to the first of them. Unmatched tones give CUETone.empty(tone). Only the
     * UPN branch, the late check and the non-demo branch touch the cooldown store or the tone
     * watcher.
     */
    private CUETone buildTone(TriggerCooldownStore.CueTriggerSource source, @Nullable ToneDetector detector) {
        String tone = source.getTone();

        if (TextUtils.isEmpty(tone)) {
            return CUETone.empty(CUETone.EMPTY_TONE);
        }

        // detection mode 2 yields a live tone
        if (2 == source.getMode()) {
            return CUETone.live(tone);
        }

        long latency = source.getDetectionLatency();
        long timestamp = source.getTimestamp();

        // containsKey is checked so that a demo tone never falls through to the service maps. A
        // null value stored there would become an empty tone.
        if (demoTriggers.containsKey(tone)) {
            CUETriggerable triggerable = demoTriggers.get(tone);
            return null == triggerable
                    ? CUETone.empty(tone)
                    : CUETone.demo(triggerable, tone, latency, timestamp);
        }

        // demo trigger tones without a registered demo service give an empty tone
        if (this.ignoredTones.contains(tone)) {
            return CUETone.empty(tone);
        }

        Pair<CUETriggerable, CUETone> result;

        //Upn trigger can be one-time only or multiple times. In case of one time trigger
        //once we heard tone, we have to ignore it till cool down will be over
        if (this.upnContainers.containsKey(tone)) {
            CUEUpnContainer container = this.upnContainers.get(tone);
            if (container == null) {
                throw new RuntimeException("Fail to find service for tone=" + tone);
            }
            long cooldown = container.getUpn().getCooldown();
            long setToneTime = System.currentTimeMillis();

            // A positive cooldown marks a one-time trigger. A zero or negative cooldown is never
            // recorded or blocked.
            boolean isOneTime = cooldown > 0;
            long toneSavedTime = this.triggerStore.getCooldown(tone);

            boolean acceptedBefore = toneSavedTime > 0;
            // Take a cooldown of 60000 and a saved time of 1000. A tone at 30000 gives 29000,
            // which is below 60000, so it is dropped as empty. A tone at 70000 passes, and the
            // saved time becomes 70000. A saved time of 0 or less counts as never accepted.
            if (acceptedBefore && (isOneTime && (setToneTime - toneSavedTime) < cooldown)) {
                return CUETone.empty(tone);
            }

            if (isOneTime) {
                this.triggerStore.setCooldown(tone, setToneTime);
            }

            result = new Pair<>(container,
                                CUETone.fromTrigger(container, tone, latency, timestamp));
        } else if (this.triviaGames.containsKey(tone)) {
            TriviaGame game = this.triviaGames.get(tone);
            if (game == null) {
                throw new RuntimeException("Fail to find service for tone=" + tone);
            }
            result = new Pair<>(game, CUETone.fromTrigger(game, tone, latency, timestamp));
        } else if (this.lightShows.containsKey(tone)) {
            LightShow lightShow = this.lightShows.get(tone);
            if (lightShow == null) {
                throw new RuntimeException("Fail to find service for tone=" + tone);
            }
            result = new Pair<>(lightShow, CUETone.fromTrigger(lightShow, tone, latency, timestamp));
        } else if (this.selfieCams.containsKey(tone)) {
            SelfieCam selfieCam = this.selfieCams.get(tone);
            if (selfieCam == null) {
                throw new RuntimeException("Fail to find service for tone=" + tone);
            }
            result = new Pair<>(selfieCam, CUETone.fromTrigger(selfieCam, tone, latency, timestamp));
        } else {
            return CUETone.empty(tone);
        }

        CUETriggerable triggerable = result.getFirst();
        CUETone cueTone = result.getSecond();
        // A tone outside the service's show time clears any saved trigger, so the next data update
        // does not replay it, and an ignore tone is returned instead.
        if (TriggerUtils.INSTANCE.isToneLate(triggerable, cueTone)) {
            Log.i(TAG, "Trigger is ignored as far it is ourside the show time");
            this.triggerStore.clearTrigger();
            return CUETone.ignore(triggerable, tone);
        }

        if (!cueTone.isDemo()) {
            // tones coming from the MQTT source are not reported again
            if (!(detector instanceof MqttToneSource)) {
                this.toneWatcher.onTone(cueTone);
            }

            if (TriggerUtils.INSTANCE.hasFiniteLength(triggerable)) {
                // the trigger is stored so it survives an app restart
                Log.i(TAG, "Save trigger in case of app restart");
                this.triggerStore.saveTrigger(source);
            }
        }

        return cueTone;
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * TriggerListener implements this, and detectors reach it through ToneDetector.getCallback.
     * Mode 2 marks a live tone, and source may be null.
     */
    public interface TriggerCallback {
        void onTriggerHeard(int mode, String trigger, long latency, @Nullable ToneDetector source);
    }
}
