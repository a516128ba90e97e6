package com.selrodor.live.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;


import com.selrodor.engine.CUEEngine;
import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.live.MainActivity;
import com.selrodor.live.R;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the host's part that the app needs, and waiting on work that other
 * threads finish.
 */
public final class CueTestSupport {
    private CueTestSupport() { }

    public static Application initApp() {
        Application app = RuntimeEnvironment.getApplication();
        // One process has one Application; Robolectric makes one per test, so what the libraries
        // keep for the process (the view model factory, the file provider's roots) must not
        // outlive the test.
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Android's part: paho's client binds its service, which Robolectric does not start.
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        return app;
    }

    /**
     * The app's context with some string resources, such as a server's url, set to other values.
     */
    public static Context withStrings(Application app, Map<Integer, String> strings) {
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return strings.containsKey(id) ? strings.get(id) : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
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

    /**
     * The engine's part: hands the registered callback a heard trigger.
     */
    public static void hearFromEngine(String symbol, int mode) throws ReflectiveOperationException {
        Field field = CUEEngine.class.getDeclaredField("receiverCallback");
        field.setAccessible(true);
        ((CUEReceiverCallbackInterface) field.get(CUEEngine.getInstance()))
                .run("{\"mode\": " + mode + ", \"rawIndices\": \"" + symbol + "\", \"latency\": 40}");
    }

    /**
     * Launches the app's launcher activity and waits for its CUE data.
     */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        await(() -> ViewModelProviders.of(activity).get(CUEDataViewModel.class).getCueData().getValue() != null);
        return controller;
    }

    /**
     * The service screen on show in the launcher activity, or null.
     */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("cue:screens")
                .getChildFragmentManager().findFragmentById(R.id.cue_screen_container);
    }
}
