package com.selrodor.live.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TriggerCooldownStoreTest {

    @Test
    public void savedTriggerSurvivesANewStoreUntilCleared() {
        TriggerCooldownStore.CueTriggerSource heard =
                new TriggerCooldownStore.CueTriggerSource(1, "0.1.2", 40L, 1234L);
        new TriggerCooldownStore(RuntimeEnvironment.getApplication()).saveTrigger(heard);

        TriggerCooldownStore restarted = new TriggerCooldownStore(RuntimeEnvironment.getApplication());
        assertEquals(heard, restarted.loadTrigger());

        restarted.clearTrigger();
        assertNull(restarted.loadTrigger());
    }

    @Test
    public void cooldownsAreKeptPerTrigger() {
        TriggerCooldownStore store = new TriggerCooldownStore(RuntimeEnvironment.getApplication());
        store.setCooldown("0.1.2", 5000L);

        assertEquals(5000L, store.getCooldown("0.1.2"));
        assertEquals(0L, store.getCooldown("0.1.3"));
    }
}
