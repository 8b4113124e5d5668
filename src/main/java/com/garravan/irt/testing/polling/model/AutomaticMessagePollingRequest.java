package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Counts down the messages still to be sent for each test run; a run whose last message is sent
 * moves to the list of runs ready for polling.
 */
@Getter
@ToString
public class AutomaticMessagePollingRequest implements Serializable {

    private final String requestId;
    private final String organizationId;
    /**
     * A plain HashMap and ArrayList with no locking here; callers sharing one request across
     * threads must synchronize themselves.
     */
    private final Map<String, Integer> testRunIdToMessagesCountMap = new HashMap<>();
    /**
     * Keeps insertion order and does not prevent duplicates.
     */
    private final List<String> testRunIdsForPolling = new ArrayList<>();

    public AutomaticMessagePollingRequest(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }
}
