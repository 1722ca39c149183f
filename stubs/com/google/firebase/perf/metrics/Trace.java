// Stand-in for Firebase Performance's Trace: start/stop times, attributes and metrics are only kept in memory, nothing is sent.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startMillis = -1;
    private long stopMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() {
        if (startMillis < 0) startMillis = System.currentTimeMillis();
    }

    public synchronized void stop() {
        if (startMillis >= 0 && stopMillis < 0) stopMillis = System.currentTimeMillis();
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public synchronized Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        Long old = metrics.get(metricName);
        metrics.put(metricName, (old == null ? 0L : old) + incrementBy);
    }

    public synchronized long getLongMetric(String metricName) {
        Long v = metrics.get(metricName);
        return v == null ? 0L : v;
    }

    /** Milliseconds between start and stop, or -1 while not finished. */
    public synchronized long getDurationMillis() {
        return startMillis >= 0 && stopMillis >= 0 ? stopMillis - startMillis : -1;
    }
}
