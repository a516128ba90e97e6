package com.selrodor.live.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's worker threads: one for disk work, a few for the network, one for the rest.
 */
public final class AppExecutors {
    private static AppExecutors instance;

    private final ExecutorService diskIO = Executors.newSingleThreadExecutor(daemon("cue-disk"));
    private final ExecutorService networkIO = Executors.newFixedThreadPool(3, daemon("cue-network"));
    private final ExecutorService background = Executors.newSingleThreadExecutor(daemon("cue-background"));

    private AppExecutors() { }

    /**
     * Safe to call more than once; the first call makes the executors.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new AppExecutors();
        }
    }

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor getBackground() {
        return background;
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
