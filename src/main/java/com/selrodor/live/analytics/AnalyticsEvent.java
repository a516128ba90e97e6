/*
 * Holds an event built by the nested builder. The builder collects parameters in an
 * insertion-ordered LinkedHashMap. build() copies that map, and the event wraps the copy
 * unmodifiably, so later builder calls never change events already built.
 */
package com.selrodor.live.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with its parameters, in the order they were added.
 */
public final class AnalyticsEvent {
    private final String name;
    private final Map<String, String> params;

    private AnalyticsEvent(String name, Map<String, String> params) {
        this.name = name;
        this.params = Collections.unmodifiableMap(params);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static final class AnalyticsEventBuilder {
        private final String name;
        private final Map<String, String> params = new LinkedHashMap<>();

        public AnalyticsEventBuilder(String name) {
            this.name = name;
        }

        public AnalyticsEventBuilder param(String key, String value) {
            // Putting a key that is already present replaces its value but keeps its original
            // position in the order.
            params.put(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            // The copy keeps a builder reused after build() from changing this event's parameters.
            return new AnalyticsEvent(name, new LinkedHashMap<>(params));
        }
    }
}
