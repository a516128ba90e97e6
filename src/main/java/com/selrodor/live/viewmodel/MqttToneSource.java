package com.selrodor.live.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selrodor.live.analytics.Analytics;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CueMqttPayload;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.repository.MqttRepository;
import com.selrodor.live.utils.TimeUtils;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Tone source that receives triggers over MQTT through {@link MqttRepository}.
 *
 * @see CueMqttPayload
 * @see CueToneLiveData
 */

public final class MqttToneSource extends ToneDetector implements MqttRepository.MessageListener {
    private final Context appContext;
    private final Gson gson;
    private boolean started;
    private boolean enabled;
    private boolean dryRun;
    private final MqttRepository mqttClient;
    private final Handler handler;

    /**
     * The topic is fixed from the API key read when the instance is created.
     */
    private final String topic = "live/" + ApiKeyStore.INSTANCE.getApiKey();

    private static final boolean LOGGABLE = false;

    public MqttToneSource(Context context, CueToneLiveData.TriggerCallback callback) {
        super(callback);

        this.appContext = context.getApplicationContext();
        this.gson = new Gson();
        this.mqttClient = new MqttRepository(context);
        // The no-argument Handler binds to the Looper of the constructing thread and throws if
        // there is none. Delayed triggers run on that thread.
        this.handler = new Handler();

    }

    /**
     *
     * Method that handles the incoming {@link CUEData}.
     *
     * Detects if it's Mqtt enabled and checks for dry run.
     *
     * Starts the Mqtt client if the service associated with the {@link CUEData}
     * is Mqtt enabled.
     *
     * @see CUEData
     *
     * @param cueData Containing all the service metadata and CueMqtt data.
     */
    @Override
    public void onCueData(CUEData cueData) {
        super.onCueData(cueData);

        // Dry run counts as enabled. The source then subscribes and tracks analytics but never
        // fires the callback.
        this.enabled = cueData.getUsesMqtt() || cueData.getUsesMqttDryRun();
        this.dryRun = cueData.getUsesMqttDryRun();

        if (LOGGABLE) {
            Log.i("CUEMqttToneSource", "MQTT is enabled=" + this.enabled + " isStarted=" + this.started);
        }

        // A later disabling CUEData stops an active subscription.
        if (this.enabled && !this.started) {
            this.start();
        } else if (!this.enabled && this.started) {
            this.stop();
        }
    }

    /**
     *
     * Implementation of {@link ToneDetector#start}.
     *
     * Starts the client with the linked Topic if enabled.
     */
    @Override
    public void start() {
        // start does nothing until onCueData has enabled MQTT.
        if (!this.enabled) {
            return;
        }
        this.started = true;

        mqttClient.subscribe(this.topic, this);
    }

    /**
     *
     * Implementation of {@link ToneDetector#stop}.
     *
     * Stops the client from listening and attempts to unsubscribe.
     */

    @Override
    public void stop() {
        // This unsubscribes whether or not start subscribed.
        try {
            mqttClient.unsubscribe(this.topic, this);
        } catch (MqttException e) {
            if (LOGGABLE) {
                Log.e("CUEMqttToneSource", "Failed to unsubscribe", e);
            }
        }

        this.started = false;
    }

    /**
     *
     * Implementation of {@link MqttRepository.MessageListener#onMessage}.
     *
     * Converts the payload to {@link CueMqttPayload} and reports it to analytics. Unless dry run
     * is enabled, the trigger fires at the payload's timestamp plus its delay, measured against
     * the current server time.
     *
     * @param topic of where the message is coming from
     * @param payload containing the Mqtt message and attributes.
     */
    @Override
    public void onMessage(String topic, String payload) {
        if (LOGGABLE) {
            Log.d("CUEMqttToneSource", "payload topic=" + topic + " data=" + payload);

        }
        // TextUtils.isEmpty is true for null as well as for "".
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        CueMqttPayload message = this.gson.fromJson(payload, CueMqttPayload.class);

        AnalyticsEvent.AnalyticsEventBuilder builder = new AnalyticsEvent.AnalyticsEventBuilder("event_mqtt_triggerHeard");
        builder.param("timestampTrigger", System.currentTimeMillis() + "-" + message.getTrigger());
        Analytics.track(this.appContext, builder.build());

        if (LOGGABLE) {
            Log.i("CUEMqttToneSource", "isDryRun=" + this.dryRun);
        }

        if (!this.dryRun) {
            // The payload timestamp is compared with server time. sysnow is used only for logging.
            long now = TimeUtils.INSTANCE.currentServerTimeMillis();
            long sysnow = System.currentTimeMillis();

            if (LOGGABLE) {
                Log.d("CUEMqttToneSource", "now system=" + sysnow + " truetime=" + now + " diff=" + (sysnow - now));
            }
            if (LOGGABLE) {
                Log.d("CUEMqttToneSource", "timestamp=" + message.getTimestamp() + " delay=" + message.getDelay());
                Log.d("CUEMqttToneSource", "timestamp - now = " + (message.getTimestamp() - now));
            }

            // For example, timestamp 10000, delay 500 and now 10200 give a 300 ms wait. A now of
            // 10800 gives -300, so the trigger fires at once.
            long triggerTimeout = message.getTimestamp() + message.getDelay() - now;

            if (LOGGABLE) {
                Log.d("CUEMqttToneSource", "trigger timeout=" + triggerTimeout);
            }
            if (triggerTimeout > 0L) {
                // Delayed triggers report latency 0. stop does not cancel them once posted.
                this.handler.postDelayed(() -> {
                    this.getCallback().onTriggerHeard(0, message.getTrigger(), 0, this);

                }, triggerTimeout);
            } else {
                // Late triggers fire immediately, with the lateness in ms passed as latency.
                this.getCallback().onTriggerHeard(0, message.getTrigger(), -triggerTimeout, this);
            }
        }
    }

    /**
     * Implementation of {@link ToneDetector#getName()}
     *
     * @return the name of the listener
     */
    @Override
    public String getName() {
        return "CUEMqttToneSource";
    }
}
