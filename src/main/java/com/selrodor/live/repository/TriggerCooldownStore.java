/*
 * Persists the most recently detected trigger as JSON, plus one cooldown value per trigger, in the
 * private "restore-trigger" preferences file. saveTrigger, loadTrigger and clearTrigger share the
 * single "trigger" entry, so each save replaces the previous one. Cooldowns are separate long
 * entries keyed by the trigger string.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Objects;

public final class TriggerCooldownStore {

    @NonNull
    private final SharedPreferences prefs;

    @NonNull
    private final Gson gson = new Gson();

    private static final CooldownKeys cooldownKeys = new CooldownKeys();


    private static final class CooldownKeys {

        private CooldownKeys() { }

        /**
         * For example, trigger "abc" maps to "cooldown-abc"; the prefix keeps these keys apart
         * from the "trigger" entry.
         */
        private String prefixKey(String trigger) {
            return "cooldown-" + trigger;
        }
    }

    /**
     * A detected trigger: its mode, tone, detection latency and timestamp.
     */
    public static final class CueTriggerSource {

        private final int mode;

        @NonNull
        private final String tone;

        private final long detectionLatency;

        private final long timestamp;

        public CueTriggerSource(int mode, @NonNull String tone, long detectionLatency, long timestamp) {
            this.mode = mode;
            this.tone = tone;
            this.detectionLatency = detectionLatency;
            this.timestamp = timestamp;
        }

        public final long getDetectionLatency() {
            return detectionLatency;
        }

        public final int getMode() {
            return mode;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final String getTone() {
            return tone;
        }

        /**
         * Two sources are equal only when all four fields match.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CueTriggerSource)) return false;
            CueTriggerSource that = (CueTriggerSource)other;
            if (this.mode != that.mode) return false;
            if (!Objects.equals(this.tone, that.tone)) return false;
            if (this.detectionLatency != that.detectionLatency) return false;
            return this.timestamp == that.timestamp;
        }
        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, in the same order and with
            // factor 31, so equal sources get equal hashes.
            int result = Integer.hashCode(this.mode);
            result = result * 31 + this.tone.hashCode();
            result = result * 31 + Long.hashCode(this.detectionLatency);
            result = result * 31 + Long.hashCode(this.timestamp);
            return result;
        }
        @Override
        public String toString() {
            return "CUETriggerSource(mode=" + this.mode + ", tone=" + this.tone + ", detectionLatency=" + this.detectionLatency + ", timestamp=" + this.timestamp + ")";
        }
    }

    private static final String PREF_FILENAME = "restore-trigger";

    public TriggerCooldownStore(Context context) {
        this.prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Gson writes all four private fields, and apply makes the new value visible to reads at once
     * while the disk write happens asynchronously.
     */
    public final void saveTrigger(@NonNull CueTriggerSource trigger) {
        prefs.edit()
                .putString("trigger", gson.toJson(trigger))
                .apply();
    }

    @Nullable
    public final CueTriggerSource loadTrigger() {
        String json = prefs.getString("trigger", null);
        // Returns null when nothing was saved or the entry was cleared; otherwise Gson rebuilds
        // the object from its stored fields.
        return json != null ? gson.fromJson(json, CueTriggerSource.class) : null;
    }

    public final void clearTrigger() {
        prefs.edit().remove("trigger").apply();
    }

    public final void setCooldown(@NonNull String trigger, long cooldown) {
        // The value is stored exactly as given; this class attaches no unit to it.
        prefs.edit().putLong(cooldownKeys.prefixKey(trigger), cooldown).apply();
    }

    public final long getCooldown(@NonNull String trigger) {
        // Returns 0 for a trigger whose cooldown was never set.
        return prefs.getLong(cooldownKeys.prefixKey(trigger), 0L);
    }
}
