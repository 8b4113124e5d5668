package com.garravan.irt.devops.transport.event;

import com.garravan.irt.common.model.transport.Transport;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The approval of a transport started (it waits for a reviewer) or was completed.
 */
@Getter
@ToString
@AllArgsConstructor
public class ApprovalStartedOrCompleted {

    /**
     * One event type covers both start and completion; it carries only the transport, with no flag
     * telling which.
     */
    private final Transport transport;
}
