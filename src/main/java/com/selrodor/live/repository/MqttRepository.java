/*
 * Keeps one MQTT client connection and routes incoming messages by topic to registered listeners.
 * Listeners live in a topic-to-set map that outlives the connection. subscribe records the
 * listener and sends a broker subscribe only when the client is connected and no first connect is
 * pending. A successful connect sets the offline buffer and replays every recorded topic. A failed
 * first connect is retried on the main looper every CONNECT_RETRY_MS. Payloads are UTF-8 in both
 * directions, and publishes and subscriptions use QoS 2.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.selrodor.live.R;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

@SuppressWarnings("WeakerAccess")
public final class MqttRepository {

    private static final boolean DEBUG = false;
    private static final String TAG = "CUEMqttRepository";
    /**
     * Pause between attempts while the first connect keeps failing.
     */
    private static final long CONNECT_RETRY_MS = 5000L;

    public interface MessageListener {
        void onMessage(String topic, String message);
    }

    /**
     * Logs action outcomes only when DEBUG is on; the constructor subclasses it to add connect and
     * retry handling.
     */
    private static class LoggingActionListener implements IMqttActionListener {

        private final String actionName;

        public LoggingActionListener(String actionName) {
            this.actionName = actionName;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            if (DEBUG) {
                Log.d(TAG, actionName + " success");
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (DEBUG) {
                Log.e(TAG, actionName + " failed", exception);
            }
        }
    }

    /**
     * Insertion-ordered map and sets: delivery and replay follow registration order, and adding
     * the same listener twice to a topic stores it once.
     */
    private final Map<String, Set<MessageListener>> subscriptions = new LinkedHashMap<>();
    private final MqttAndroidClient client;

    /**
     * Non-null while the first connect, or a retry of it, is pending; cleared once it succeeds.
     */
    private IMqttToken connectToken;

    public MqttRepository(Context context) {
        MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Lookup is by exact topic string, so a message whose topic has no entry in the
                // map is dropped.
                String decodedMessage = new String(message.getPayload(), StandardCharsets.UTF_8);
                Set<MessageListener> listeners = subscriptions.get(topic);
                if (listeners == null) {
                    return;
                }

                for (MessageListener listener : listeners) {
                    listener.onMessage(topic, decodedMessage);
                }
            }

            @SuppressWarnings("CheckResult")
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (DEBUG) {
                    Log.i(TAG, "Connection to MQTT established. reconnect=" + reconnect);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (DEBUG) {
                    Log.w(TAG, "Connection to MQTT server is lost", cause);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }
        };

        // A fresh client id is generated for each instance.
        client = new MqttAndroidClient(context.getApplicationContext(),
                context.getString(R.string.cue_mqtt_connection_url), MqttClient.generateClientId());
        client.setCallback(mqttCallback);

        MqttConnectOptions connectOptions = new MqttConnectOptions();
        // With automatic reconnect and a persistent session, dropped connections are restored by
        // the client and the broker keeps the session state.
        connectOptions.setAutomaticReconnect(true);
        connectOptions.setCleanSession(false);

        try {
            connectToken = client.connect(connectOptions, null, new LoggingActionListener("mqtt connection") {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    super.onSuccess(asyncActionToken);

                    // Buffer size 1 keeps at most one outgoing message while disconnected, to be
                    // sent on reconnect.
                    DisconnectedBufferOptions disconnectedOptions = new DisconnectedBufferOptions();
                    disconnectedOptions.setBufferEnabled(true);
                    disconnectedOptions.setBufferSize(1);

                    client.setBufferOpts(disconnectedOptions);
                    // Clearing the token before resubscribeAll lets subscribe see the connection
                    // as ready and issue the broker subscriptions.
                    connectToken = null;
                    resubscribeAll();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    super.onFailure(asyncActionToken, exception);
                    // Automatic reconnect only follows a connection that was up, so a failed
                    // first connect is tried again after a pause.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // Inside the lambda, this is the enclosing connect listener, so each
                            // retry reuses the same success and failure handling. A synchronous
                            // exception goes through onFailure and schedules another attempt.
                            connectToken = client.connect(connectOptions, null, this);
                        } catch (MqttException e) {
                            onFailure(null, e);
                        }
                    }, CONNECT_RETRY_MS);
                }
            });
        } catch (MqttException mqttException) {
            // A synchronous failure of the first connect schedules no retry; connectToken stays
            // null.
            if (DEBUG) {
                Log.e(TAG, "Failed to connect to server", mqttException);
            }
        }
    }

    /**
     * Goes through subscribe once per listener, so a topic with three listeners gets three broker
     * subscribe calls. Re-adding each listener leaves the sets unchanged.
     */
    private void resubscribeAll() {
        for (String topic : subscriptions.keySet()) {
            Set<MessageListener> listeners = subscriptions.get(topic);
            if (listeners == null) {
                continue;
            }

            for (MessageListener listener : listeners) {
                subscribe(topic, listener);
            }
        }
    }

    public void publish(String topic, String message) throws MqttException {
        // QoS 2 and not retained; a synchronous client failure is thrown to the caller.
        client.publish(topic, message.getBytes(StandardCharsets.UTF_8), 2, false,
                null, new LoggingActionListener("publish-" + topic));
    }

    public void subscribe(String topic, MessageListener listener) {
        try {
            Set<MessageListener> listeners = subscriptions.get(topic);
            if (listeners == null) {
                listeners = new LinkedHashSet<>();
                subscriptions.put(topic, listeners);
            }

            listeners.add(listener);

            // While a first connect is pending or the client is offline, the listener is only
            // recorded; resubscribeAll sends the subscription after the connect succeeds.
            boolean connecting = connectToken != null && !connectToken.isComplete();
            if (connecting || !client.isConnected()) {
                // Will be subscribed later when the connection is established.
                return;
            }

            client.subscribe(topic, 2, null, new LoggingActionListener("subscription"));
        } catch (MqttException error) {
            if (DEBUG) {
                Log.e(TAG, "Failed to subscribe to topic", error);
            }
        }
    }

    /**
     * The broker unsubscribe happens only when the last listener leaves. The empty set stays in
     * the map, and resubscribeAll then loops over nothing for that topic.
     */
    public void unsubscribe(String topic, MessageListener listener) throws MqttException {
        Set<MessageListener> listeners = subscriptions.get(topic);
        if (listeners == null) {
            return;
        }

        listeners.remove(listener);
        if (listeners.isEmpty()) {
            client.unsubscribe(topic);
        }
    }
}
