package com.garravan.irt.devops.transport.event;

import com.garravan.irt.common.model.transport.Transport;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A reviewer took over the approval of a transport.
 */
@Getter
@ToString
@AllArgsConstructor
public class ReviewerAssigned {

    /**
     * Carries the transport only; the reviewer is not part of the event.
     */
    private final Transport transport;
}
