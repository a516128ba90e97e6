/*
 * Publishes each detected tone's trigger, together with the API key, as JSON on the "watcher" MQTT
 * topic. updateFlags must be called with the current CUEData before onTone, because both flags
 * start false and onTone publishes nothing until usesMqtt is set.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.CUEToneWatcherPayload;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttException;

public final class ToneWatcher {

    private static final boolean DEBUG = false;

    private final MqttRepository publisher;

    private final String topic;

    private final Gson gson;

    private boolean usesMqtt;
    private boolean usesMqttDryRun;

    public ToneWatcher(Context context) {
        this.publisher = new MqttRepository(context);
        this.topic = "watcher";
        this.gson = new Gson();
    }

    /**
     * Updates Tone Watcher transport flags from the given CueData.
     * A dry run counts as using MQTT, but nothing is published then.
     */
    public final void updateFlags(CUEData cueData) {
        usesMqtt = cueData.getUsesMqtt() || cueData.getUsesMqttDryRun();
        usesMqttDryRun = cueData.getUsesMqttDryRun();
    }

    public final void onTone(CUETone tone) {
        // Publishing happens only when usesMqtt is true and usesMqttDryRun is false. For example,
        // usesMqtt false with a dry run gives flags true and true, so the method returns here.
        if (!usesMqtt || usesMqttDryRun) return;
        String payload = gson.toJson(new CUEToneWatcherPayload(tone.getTrigger(),ApiKeyStore.INSTANCE.getApiKey()));
        try {
            publisher.publish(topic, payload);
        } catch (MqttException e) {
            if (DEBUG) {
                Log.e("CUEToneWatcher", "Failed to publish a tone", e);
            }
        }
    }
}
