package com.garravan.irt.testing.scenariopreparation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Progress of one asynchronous scenario preparation request, kept in the shared map under the
 * request id until the client has read it.
 */
@Getter
@Setter
@ToString
public class ScenarioPreparationResult implements Serializable {

    /**
     * The ids are fixed at construction, and startTime is taken when the router creates the entry.
     * The lists are final but mutable, so progress is appended. The class is Serializable because
     * it is stored as a Hazelcast map value. A value read from the map is a copy, so changes count
     * only once it is put back.
     */
    private final String requestId;
    private final String organizationId;
    private final Date startTime = new Date();
    private long timePassed;
    private boolean finished;
    private final List<String> appliedChanges = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public ScenarioPreparationResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }
}
