/*
 * Feeds tones to CUEToneViewModel from three sources and checks what comes out: the engine
 * callback through hearFromEngine, a local broadcast, and MQTT messages through the broker on
 * localhost:1883. listen builds the data and tone view models for a key and waits for the data,
 * and next waits for the nth tone. Analytics are checked through log lines under the tag
 * "CUEAnalytics" that ShadowLog captures. Each MQTT test clears its retained message in finally so
 * that later runs do not receive it. The last test starts its own mosquitto on a free port after a
 * first connect has failed.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.testing.CueTestSupport.await;
import static com.selrodor.live.testing.CueTestSupport.first;
import static com.selrodor.live.testing.CueTestSupport.hearFromEngine;
import static com.selrodor.live.testing.CueTestSupport.record;
import static com.selrodor.live.testing.CueTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.live.R;
import com.selrodor.live.broadcast.BroadcastListenerBase;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.MqttRepository;
import com.selrodor.live.testing.CueTestSupport;
import com.selrodor.live.utils.TimeUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tones from the engine, a local broadcast and MQTT (mosquitto, which build/services.sh starts).
 */
@RunWith(RobolectricTestRunner.class)
public class ToneSourcesTest {
    private Application app;

    @Before
    public void setUp() {
        app = CueTestSupport.initApp();
    }

    /**
     * The tone view model is built and recorded before loadData, so a tone that comes as soon as
     * the data arrives, such as from a retained MQTT message, is caught.
     */
    private List<CUETone> listen(String apiKey) {
        ApiKeyStore.INSTANCE.setApiKey(apiKey);
        CUEDataViewModel data = new CUEDataViewModel(app);
        CUEToneViewModel tones = new CUEViewModelFactory(data).create(CUEToneViewModel.class);
        List<CUETone> heard = record(tones.getTrigger());
        data.loadData(true);
        first(data.getCueData());
        return heard;
    }

    private static CUETone next(List<CUETone> heard, int count) {
        // count is one-based, so count 1 returns the first tone.
        await(() -> heard.size() >= count);
        return heard.get(count - 1);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("CUEAnalytics").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void engineTriggersStartTheServiceOfEachType() throws Exception {
        List<CUETone> heard = listen(null);
        // One symbol for each type 1 to 4, with the service id expected for each.
        String[] symbols = {"1.1.2", "2.2.1", "3.3.1", "4.4.1"};
        int[] ids = {102, 201, 301, 401};
        for (int i = 0; i < symbols.length; i++) {
            // Mode 1. The latency of 40 in the JSON that hearFromEngine builds comes back as the
            // tone's detection latency.
            hearFromEngine(symbols[i], 1);
            CUETone tone = next(heard, i + 1);
            assertEquals(i + 1, tone.getType());
            assertEquals(ids[i], tone.getId());
            assertEquals(40L, tone.getDetectionLatency());
        }
        assertTrue(logged("event_triggerHeard"));

        // Clearing the log lets the next check see only the mode 2 hearing.
        ShadowLog.clear();
        hearFromEngine("3.3.1", 2);
        CUETone live = next(heard, 5);
        // In mode 2 the tone has type 0 and no heard event is logged.
        assertEquals(0, live.getType());
        assertFalse(logged("event_triggerHeard"));
    }

    @Test
    public void broadcastToneIsHeardOnlyWhileObserved() {
        ApiKeyStore.INSTANCE.setApiKey(null);
        CUEDataViewModel data = new CUEDataViewModel(app);
        CUEToneViewModel tones = new CUEViewModelFactory(data).create(CUEToneViewModel.class);
        List<CUETone> heard = new ArrayList<>();
        // A plain observer rather than record, so that the test can remove it later.
        Observer<CUETone> observer = heard::add;
        tones.getTrigger().observeForever(observer);
        data.loadData(true);
        first(data.getCueData());

        Intent broadcast = new Intent(BroadcastListenerBase.ACTION_TONE).putExtra(BroadcastListenerBase.EXTRA_TONE, "3.3.1");
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
        assertEquals(301, next(heard, 1).getId());
        // A broadcast tone is logged as its own analytics event.
        assertTrue(logged("event_bleTrigger"));

        tones.getTrigger().removeObserver(observer);
        LocalBroadcastManager.getInstance(app).sendBroadcast(broadcast);
        settle(200);
        // With the observer gone, the list must stay at one tone after 200 ms.
        assertEquals(1, heard.size());
    }

    @Test
    public void mqttTriggersFireAtTheirTimeAndOtherTonesAreWatched() throws Exception {
        MqttClient broker = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        broker.connect();
        List<String> watched = Collections.synchronizedList(new ArrayList<>());
        // The app publishes to "watcher", and this subscription collects what it sends.
        broker.subscribe("watcher", (topic, message) -> watched.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        try {
            // Retained, so the app gets it once its subscription is up: five seconds late.
            long late = TimeUtils.INSTANCE.currentServerTimeMillis() - 5000L;
            publish(broker, "live/mqtt-client", "{\"trigger\": \"6.6.1\", \"timestamp\": " + late + ", \"delay\": 0}", true);
            List<CUETone> heard = listen("mqtt-client");
            CUETone lateTone = next(heard, 1);
            assertEquals(601, lateTone.getId());
            // The five seconds of lateness show up as detection latency; the bounds leave slack on
            // either side.
            assertTrue(lateTone.getDetectionLatency() > 3000L && lateTone.getDetectionLatency() < 8000L);

            long sent = System.currentTimeMillis();
            // A delay of 2500 holds the tone back until its time, so it arrives later with no
            // latency counted.
            publish(broker, "live/mqtt-client", "{\"trigger\": \"6.6.1\", \"timestamp\": " + TimeUtils.INSTANCE.currentServerTimeMillis() + ", \"delay\": 2500}", false);
            CUETone onTime = next(heard, 2);
            // The check asks only that at least a second passed before the tone came.
            assertTrue(System.currentTimeMillis() - sent >= 1000L);
            assertEquals(0L, onTime.getDetectionLatency());

            // Hearing 6.6.1 from the engine makes the app publish the trigger and its API key to
            // "watcher".
            hearFromEngine("6.6.1", 1);
            next(heard, 3);
            await(() -> watched.size() == 1);
            assertEquals("{\"trigger\":\"6.6.1\",\"apiKey\":\"mqtt-client\"}", watched.get(0));
        } finally {
            // Under MQTT, an empty retained payload clears the topic's retained message on the
            // broker.
            publish(broker, "live/mqtt-client", "", true);
            broker.disconnect();
        }
    }

    @Test
    public void mqttDryRunOnlyTracks() throws Exception {
        MqttClient broker = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        broker.connect();
        List<String> watched = Collections.synchronizedList(new ArrayList<>());
        broker.subscribe("watcher", (topic, message) -> watched.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        try {
            publish(broker, "live/mqtt-dry-client", "{\"trigger\": \"6.6.1\", \"timestamp\": 0, \"delay\": 0}", true);
            List<CUETone> heard = listen("mqtt-dry-client");
            // For this client an MQTT trigger is only logged and gives no tone.
            await(() -> logged("event_mqtt_triggerHeard"));

            hearFromEngine("6.6.1", 1);
            next(heard, 1);
            settle(500);
            // The engine hearing gives exactly one tone, and nothing goes to "watcher".
            assertEquals(1, heard.size());
            assertTrue(watched.isEmpty());
        } finally {
            publish(broker, "live/mqtt-dry-client", "", true);
            broker.disconnect();
        }
    }

    @Test
    public void mqttConnectsOnceTheBrokerIsUp() throws Exception {
        int port;
        // Port 0 picks a free port. The socket is closed at once so mosquitto can bind that port
        // later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Only the connection URL string is replaced, pointing the repository at the unused port.
        MqttRepository repository = new MqttRepository(CueTestSupport.withStrings(app,
                Map.of(R.string.cue_mqtt_connection_url, "tcp://localhost:" + port)));
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        repository.subscribe("live/late", (topic, message) -> heard.add(message));
        // No broker listens yet, so the first connect fails during this wait.
        settle(500);

        // The broker comes up after the first connect failed.
        Process mosquitto = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).start();
        try {
            settle(500);
            MqttClient broker = new MqttClient("tcp://localhost:" + port, MqttClient.generateClientId(), new MemoryPersistence());
            broker.connect();
            // Retained, so the message reaches the repository's subscription once it reconnects,
            // whenever that is.
            publish(broker, "live/late", "{}", true);
            broker.disconnect();
            await(() -> heard.contains("{}"));
        } finally {
            mosquitto.destroy();
        }
    }

    /**
     * QoS 1 for every message these tests publish.
     */
    private static void publish(MqttClient broker, String topic, String payload, boolean retained) throws MqttException {
        broker.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, retained);
    }
}
