package com.garravan.irt.framework.util.trace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the traces of the latest errors in memory, so that a trace id shown to a user can be
 * matched to its details; the oldest traces are dropped first.
 */
public final class TraceRegistry {

    private static final int MAX_TRACES = 1000;

    /**
     * Insertion order (access order false): reads do not refresh an entry, and putting an existing
     * id again keeps its old position.
     */
    private static final Map<String, Trace> TRACES = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Trace> eldest) {
            // Checked after each insert, so at most MAX_TRACES entries remain; the 1001st put
            // evicts the oldest.
            return size() > MAX_TRACES;
        }
    });

    private TraceRegistry() {
    }

    public static void putTrace(String traceId, Trace trace) {
        TRACES.put(traceId, trace);
    }
}
