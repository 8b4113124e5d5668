package com.garravan.irt.testing.polling;

import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Holds the live integration object polling requests of this node. The polling services change the
 * instance they get from here, and later readers must see those changes, so the instances are kept
 * as they are rather than copied into a distributed map. Entries are dropped a day after they were
 * saved.
 */
@Slf4j
@Component
public class IntegrationObjectPollingCache {

    /**
     * One day is 86,400,000 milliseconds.
     */
    private static final long TIME_TO_LIVE_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final Map<String, Entry> requests = new ConcurrentHashMap<>();

    public void save(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        long now = System.currentTimeMillis();
        // Expired entries are pruned only here, on each save; get does not check their age.
        requests.values().removeIf(entry -> now - entry.savedAt() > TIME_TO_LIVE_MILLIS);
        // Saving the same id again replaces its entry and restarts its day.
        requests.put(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId(), new Entry(integrationObjectPollingRequest, now));
        log.trace("Integration object polling request {} is saved", integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
    }

    /**
     * Returns null for an unknown or expired id.
     */
    public IntegrationObjectPollingRequest get(String integrationObjectPollingRequestId) {
        Entry entry = requests.get(integrationObjectPollingRequestId);
        return entry != null ? entry.request() : null;
    }

    /**
     * savedAt is in epoch milliseconds, as returned by System.currentTimeMillis.
     */
    private record Entry(IntegrationObjectPollingRequest request, long savedAt) {
    }
}
