/*
 * Checks how CUEToneViewModel turns a trigger into a CUETone, on data that CUEDataViewModel loaded
 * for a chosen API key. start loads the data and then calls restart, which builds a new tone view
 * model over the same data view model and records its trigger LiveData. process feeds one symbol
 * and returns the next tone emitted. A tone is emitted even when nothing should start, with type
 * 0. TriggerCooldownStore keeps hearing times and the last show trigger across restarts, and the
 * tests write to it directly to set up timing cases.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.first;
import static com.selrodor.live.testing.CueTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.TriggerCooldownStore;
import com.selrodor.live.testing.CueTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The rules that turn a trigger into a tone, with the CUE data of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CueToneLiveDataTest {
    private Application app;
    /**
     * Kept across restarts, so a new tone view model sees data already loaded.
     */
    private CUEDataViewModel data;
    private CUEToneViewModel tones;
    /**
     * Replaced on each restart, so index 0 is the first tone of the newest tone view model.
     */
    private List<CUETone> heard;

    @Before
    public void setUp() {
        app = CueTestSupport.initApp();
    }

    private CUEData start(String apiKey) {
        ApiKeyStore.INSTANCE.setApiKey(apiKey);
        data = new CUEDataViewModel(app);
        data.loadData(true);
        CUEData cueData = first(data.getCueData());
        // Building the tone view model after the data arrived means it starts with the data
        // loaded.
        restart();
        return cueData;
    }

    /**
     * A new tone processor on the same data, as after the app restarts.
     */
    private void restart() {
        tones = new CUEViewModelFactory(data).create(CUEToneViewModel.class);
        heard = record(tones.getTrigger());
        // Lets work the new view model starts, such as replaying a saved trigger, run on the main
        // looper for a while.
        CueTestSupport.settle(100);
    }

    private CUETone process(String symbol) {
        // Counting from the current size ignores tones emitted before this call.
        int before = heard.size();
        tones.processTone(symbol);
        await(() -> heard.size() > before);
        return heard.get(heard.size() - 1);
    }

    @Test
    public void processingGivesTheTonesTheCommentsDescribe() {
        start(null);
        CUETone selfie = process("3.3.1");
        assertEquals(3, selfie.getType());
        assertEquals(301, selfie.getId());
        assertFalse(selfie.isDemo());

        // Started by light show service id, the tone has the service's id and type but an empty
        // trigger.
        tones.processToneFromLightShow(201);
        await(() -> heard.size() == 2);
        assertEquals(201, heard.get(1).getId());
        assertEquals(2, heard.get(1).getType());
        assertEquals(CUETone.EMPTY_TONE, heard.get(1).getTrigger());

        tones.processTriggerFromLightShow("4.4.1");
        await(() -> heard.size() == 3);
        assertEquals(401, heard.get(2).getId());
        assertEquals(4, heard.get(2).getType());

        // A symbol no service uses still emits a tone, with type 0.
        assertEquals(0, process("7.7.7").getType());
        // A bundled demo trigger with no demo service behind it in this data.
        assertEquals(0, process("9.9.2").getType());
    }

    @Test
    public void oneTimeUpnIsHeardAgainOnlyAfterItsCooldown() {
        start(null);
        assertEquals(1, process("1.1.1").getType());
        // Heard again at once, the one-time UPN is within its cooldown and gives type 0.
        assertEquals(0, process("1.1.1").getType());

        TriggerCooldownStore store = new TriggerCooldownStore(app);
        // The stored time 59 s back still blocks it, and 60 s back lets it through, so this UPN's
        // cooldown is a minute.
        store.setCooldown("1.1.1", System.currentTimeMillis() - 59_000L);
        assertEquals(0, process("1.1.1").getType());
        store.setCooldown("1.1.1", System.currentTimeMillis() - 60_000L);
        assertEquals(1, process("1.1.1").getType());
        // A UPN without cooldown_seconds is heard every time.
        assertEquals(1, process("1.1.2").getType());
        assertEquals(1, process("1.1.2").getType());
    }

    @Test
    public void finiteShowToneIsReplayedAfterRestartUnlessLate() {
        start(null);
        CUETone heardBefore = process("2.2.1");

        // The new tone view model replays the saved show tone with its original timestamp.
        restart();
        await(() -> !heard.isEmpty());
        assertEquals(2, heard.get(0).getType());
        assertEquals(heardBefore.getTimestamp(), heard.get(0).getTimestamp());

        // Heard 30 s into a 120 s show that started three minutes ago: over.
        TriggerCooldownStore store = new TriggerCooldownStore(app);
        // Worked numbers: heard 150 s ago and 30 s in, the show started 180 s ago, and at 120 s
        // long it ended 60 s ago.
        store.saveTrigger(new TriggerCooldownStore.CueTriggerSource(0, "2.2.2", 0L, System.currentTimeMillis() - 150_000L));
        restart();
        await(() -> !heard.isEmpty());
        assertEquals(0, heard.get(0).getType());
        assertEquals(201, heard.get(0).getId());
        // A late replay emits type 0 with the service's id and removes the saved trigger.
        assertNull(store.loadTrigger());

        // The same, heard a minute ago: 30 s of the show are left.
        store.saveTrigger(new TriggerCooldownStore.CueTriggerSource(0, "2.2.2", 0L, System.currentTimeMillis() - 60_000L));
        restart();
        await(() -> !heard.isEmpty());
        assertEquals(2, heard.get(0).getType());
    }

    @Test
    public void demoTriggerOfTheDataStartsADemo() {
        CUEData cueData = start(null);
        TriggerViewModel demos = new TriggerViewModel(app);
        List<String> posted = record(demos.getDemoTrigger());
        // The data names demo trigger "3.3.9" for type 3, and processing it gives a demo tone of
        // service 301.
        demos.requestData(cueData, 3);
        await(() -> posted.size() == 1);
        assertEquals("3.3.9", posted.get(0));
        CUETone demo = process(posted.get(0));
        assertTrue(demo.isDemo());
        assertEquals(301, demo.getId());

        demos.requestData(cueData, 4);
        await(() -> posted.size() == 2);
        assertEquals(401, process(posted.get(1)).getId());

        // For type 5 no demo trigger exists, so null is posted.
        demos.requestData(cueData, 5);
        await(() -> posted.size() == 3);
        assertNull(posted.get(2));
    }

    @Test
    public void bundledDemoTriggerStartsADemoWhenTheDataNamesNone() {
        // The second client's data names no demo trigger, so "9.9.3" is posted instead, and it
        // leads to service 502.
        CUEData cueData = start("second-client");
        TriggerViewModel demos = new TriggerViewModel(app);
        List<String> posted = record(demos.getDemoTrigger());
        demos.requestData(cueData, 3);
        await(() -> posted.size() == 1);
        assertEquals("9.9.3", posted.get(0));
        CUETone demo = process("9.9.3");
        assertTrue(demo.isDemo());
        assertEquals(502, demo.getId());
    }
}
