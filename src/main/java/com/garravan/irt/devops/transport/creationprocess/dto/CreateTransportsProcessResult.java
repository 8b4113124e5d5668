/*
 * Tracks one start-transports operation: the ids of the creations it started, the ids reported
 * finished, and the ids of the transports that were created. The two id sets keep insertion order.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of one start-transports operation: the creations it started and their outcomes.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateTransportsProcessResult extends AbstractProgressResult {

    private String replicationProcessId;

    private final Set<String> creationRequestIds = new LinkedHashSet<>();

    private final Set<String> finishedCreationRequestIds = new LinkedHashSet<>();

    private final List<String> createdTransportIds = new ArrayList<>();

    public CreateTransportsProcessResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * True once every started id is among the finished ones. With no started ids, containsAll is
     * true at once, and finished ids that were never started do not matter.
     */
    public boolean allCreationsFinished() {
        return finishedCreationRequestIds.containsAll(creationRequestIds);
    }
}
