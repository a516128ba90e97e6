package com.selrodor.live.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.selrodor.live.repository.ApiKeyStore;
import com.selrodor.live.utils.AppExecutors;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's initialisation and waiting on work that other threads finish.
 */
public final class CueTestSupport {
    private CueTestSupport() { }

    public static Application initApp() {
        Application app = RuntimeEnvironment.getApplication();
        ApiKeyStore.INSTANCE.init(app);
        AppExecutors.init();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build(), null, false);
        // Android's part: paho's client binds its service, which Robolectric does not start.
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        return app;
    }

    /**
     * Runs the main looper, its clock moving with the real one, until the condition holds; fails
     * after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Observes the LiveData and collects what it emits.
     */
    public static <T> List<T> record(LiveData<T> liveData) {
        List<T> values = new ArrayList<>();
        Observer<T> observer = values::add;
        liveData.observeForever(observer);
        return values;
    }

    /**
     * The first value the LiveData emits.
     */
    public static <T> T first(LiveData<T> liveData) {
        List<T> values = record(liveData);
        await(() -> !values.isEmpty());
        return values.get(0);
    }

    /**
     * Lets background work run for a while, for checks that something did not happen.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20L));
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
