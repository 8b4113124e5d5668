package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A running import or rollback of one transport into one target landscape item, as the user polls
 * it: stage, progress lines and the result of each object.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TransportProcess extends AbstractProgressResult {

    /**
     * Only created and deleted objects count as changes on the target; any other status is left
     * out of getTransportedObjects.
     */
    private static final Set<TransportProcessStatus> STATUSES_THAT_CHANGED_THE_TARGET = EnumSet.of(
        TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM,
        TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM
    );

    private final StartTransportProcessRequest startTransportProcessRequest;

    @ToString.Include
    private TransportProcessStage stage = TransportProcessStage.CREATED;

    /**
     * Streaming over a synchronized list is not atomic, so every method that iterates it locks on
     * the list itself.
     */
    private final List<ObjectTransportContext> resultItems = Collections.synchronizedList(new ArrayList<>());

    /**
     * Source iflow id to the id of its configuration object before the initial synchronization.
     */
    private final Map<String, String> trackedObjectIFlowIdToIFlowConfigurationId = new HashMap<>();

    private Set<String> relatedSynchronizationRequests = new HashSet<>();

    private final Set<String> finishedSynchronizationRequests = new HashSet<>();

    private final List<SynchronizationFinishedEvent> synchronizationFinishedEvents = new ArrayList<>();

    private String b2bTransportWarningMessage;

    public TransportProcess(StartTransportProcessRequest startTransportProcessRequest) {
        // The process id equals the request id.
        super(startTransportProcessRequest.getRequestId(), startTransportProcessRequest.getOrganizationId());
        this.startTransportProcessRequest = startTransportProcessRequest;
    }

    public boolean hasUnfinishedSynchronizationRequests() {
        // True while any related request has not finished. With no related requests the result is
        // false.
        return !finishedSynchronizationRequests.containsAll(relatedSynchronizationRequests);
    }

    /**
     * The result entry of a target item; a new entry is not added to the results here, the
     * progress tracer adds it once the item is processed.
     */
    public ObjectTransportContext getResultItemByTargetTransportItemId(String targetTransportItemId) {
        synchronized (resultItems) {
            return resultItems.stream()
                .filter(resultItem -> Objects.equals(resultItem.getTransportItemId(), targetTransportItemId))
                .findFirst()
                .orElseGet(() -> new ObjectTransportContext(
                    targetTransportItemId,
                    startTransportProcessRequest.getSourceAgent() != null ? startTransportProcessRequest.getSourceAgent().getId() : null
                ));
        }
    }

    public void addResultItemIfAbsent(ObjectTransportContext objectTransportContext) {
        synchronized (resultItems) {
            // Compares by identity, not by item id, so another context for the same item id is
            // still added.
            if (resultItems.stream().noneMatch(resultItem -> resultItem == objectTransportContext)) {
                resultItems.add(objectTransportContext);
            }
        }
    }

    /**
     * The objects this process changed on the target system, which the post synchronization
     * reads.
     */
    public List<TransportedObject> getTransportedObjects() {
        synchronized (resultItems) {
            return resultItems.stream()
                .filter(resultItem -> resultItem.getTransportedObject() != null && STATUSES_THAT_CHANGED_THE_TARGET.contains(resultItem.getStatus()))
                .map(ObjectTransportContext::getTransportedObject)
                .toList();
        }
    }
}
