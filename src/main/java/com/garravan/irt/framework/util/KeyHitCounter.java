package com.garravan.irt.framework.util;

import java.util.concurrent.ConcurrentMap;

/**
 * Counts, per key, the pieces of work in flight; the map may be cluster-wide, so increments and
 * decrements made on different members add up. A key whose count falls to zero is removed.
 */
public class KeyHitCounter {

    private final ConcurrentMap<String, Long> hits;

    public KeyHitCounter(ConcurrentMap<String, Long> hits) {
        this.hits = hits;
    }

    public long increment(String key) {
        // Atomic on the map; an absent key starts at 1.
        return hits.merge(key, 1L, Long::sum);
    }

    public long decrement(String key) {
        // Returning null removes the key, so no count stays at zero; an absent key stays absent
        // and yields 0.
        Long remaining = hits.computeIfPresent(key, (currentKey, count) -> count > 1 ? count - 1 : null);
        return remaining != null ? remaining : 0L;
    }
}
