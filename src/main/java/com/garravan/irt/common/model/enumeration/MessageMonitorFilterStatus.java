package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;

// The names are the message processing log statuses of Cloud Integration, used as they are in
// the OData filter.
public enum MessageMonitorFilterStatus {

    COMPLETED,
    PROCESSING,
    RETRY,
    ESCALATED,
    FAILED,
    CANCELLED,
    DISCARDED,
    ABANDONED;

    public static List<MessageMonitorFilterStatus> supportedStatuses() {
        // Returns a fixed-size list over a fresh array; add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(values());
    }
}
