/*
 * Holds the progress of one transport creation, on top of the request and organization ids of
 * AbstractProgressResult. It records who started the creation, the request it came from, whether a
 * new transport is made or an existing one extended, its stage and its transport ids. The
 * synchronization fields hold the synchronization requests linked to this creation, those already
 * finished, and their finished events.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of the creation of one transport, kept in the cluster-wide map while the creation runs.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateTransportResult extends AbstractProgressResult {

    public enum Stage {
        PREPARE_DATA_FOR_CREATION,
        PREPARE_DATA_FOR_UPDATE,
        SOURCE_SYSTEM_SYNCHRONIZATION,
        CREATION_IN_PROGRESS,
        UPDATE_IN_PROGRESS,
        CREATED_SUCCESSFULLY,
        FAILED
    }

    public enum Mode {
        NEW_TRANSPORT,
        APPEND_TO_EXISTENT_TRANSPORT
    }

    private String currentUserName;

    private String currentUserEmail;

    private CreateTransportRequest initialRequest;

    private Mode mode;

    private Stage stage;

    private String existentTransportId;

    /**
     * Read by CreateTransportsProcessApi as the created transport id whenever the error message is
     * null.
     */
    private String createdTransportId;

    private boolean alreadyTriedToPerformSynchronization;

    private Set<String> relatedSynchronizationRequests = new HashSet<>();

    private Set<String> finishedSynchronizationRequests = new HashSet<>();

    private List<SynchronizationFinishedEvent> synchronizationFinishedEvents = new ArrayList<>();

    public CreateTransportResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }
}
