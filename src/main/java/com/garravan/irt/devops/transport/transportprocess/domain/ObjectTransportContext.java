package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.TrackedObject;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Result of one object (one target transport item) in a transport or rollback process.
 */
@Getter
@Setter
@ToString
public class ObjectTransportContext implements Serializable {

    private String transportItemId;

    /**
     * Final fields get no Lombok setter; the source agent is fixed at construction.
     */
    private final String sourceAgentId;

    private TrackedObject sourceTrackedObject;

    private TrackedObject prevTrackedObject;

    private TransportedObject transportedObject;

    private TransportProcessStatus status = TransportProcessStatus.NOT_PROCESSED;

    /**
     * A LinkedHashSet holds no duplicates and keeps insertion order. Callers add to it, since it
     * cannot be replaced.
     */
    private final Set<CauseOfSkipped> causesOfSkipped = new LinkedHashSet<>();

    private String errorMessage;

    private String warningMessage;

    private boolean deploymentTriggered;

    /**
     * The newer version of a B2B auxiliary object that replaces this one in the archive, when the
     * user suppressed the version check.
     */
    private String b2bAuxiliaryTrackedObjectIdUsedForReplacement;

    public ObjectTransportContext(String transportItemId, String sourceAgentId) {
        this.transportItemId = transportItemId;
        this.sourceAgentId = sourceAgentId;
    }

    public void appendToErrorMessage(String message) {
        errorMessage = append(errorMessage, message);
    }

    public void appendToWarningMessage(String message) {
        warningMessage = append(warningMessage, message);
    }

    private static String append(String current, String message) {
        // A null, empty or whitespace-only current message is replaced, not appended to. Otherwise
        // messages are joined by the platform line separator, e.g. "A" then "B" gives "A\nB" on
        // Unix.
        return StringUtils.isBlank(current) ? message : current + System.lineSeparator() + message;
    }
}
