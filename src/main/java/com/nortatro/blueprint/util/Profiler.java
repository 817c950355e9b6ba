/*
 * Provides tag-based start and stop profiling hooks whose bodies are empty, so calls have no
 * effect. A map from tag to Long sits in a nested holder class, so it is built only when
 * profiles() first runs.
 */
package com.nortatro.blueprint.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Profiler {
    private Profiler() { }

    private static final boolean PROFILING_DISABLED = true;

    private static Map<String, Long> profiles() { return LazyHolder._profiles; }

    private static class LazyHolder {
        private static final Map<String, Long> _profiles = new ConcurrentHashMap<>();
    }

    // Profiling is disabled, so these calls do nothing.
    public static void startProfiling(String tag) {
    }

    public static void stopProfiling(String tag) {
        // Passing 0 as limitMs routes the one-argument form through the two-argument overload.
        stopProfiling(tag, 0);
    }

    public static void stopProfiling(String tag, int limitMs) {
    }
}
