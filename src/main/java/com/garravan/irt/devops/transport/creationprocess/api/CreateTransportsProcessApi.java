/*
 * Starts a batch of transport creations and tracks their joint outcome in a Hazelcast map keyed by
 * a random operation id. startCreation gives each request an id and the operation id, stores the
 * operation result in the map, and only then sends each request to the create route. When a
 * creation finishes, registerFinishedTransportCreation takes a map lock on the operation id. It
 * records the creation as created or failed, and marks the operation finished once every started
 * id is reported. getProcessResult reads the state back for the same organization.
 */
package com.garravan.irt.devops.transport.creationprocess.api;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.transport.creationprocess.TransportCreationPipeline;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportsProcessResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts the creation of several transports at once. Each creation runs on the transport creation
 * route; the operation is finished when the last creation reports back.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CreateTransportsProcessApi {

    /**
     * A distributed Hazelcast map, so every member of the cluster sees the same operation results.
     */
    static final String RESULT_MAP_NAME = "createTransportsProcessResultMap";

    private final ProducerTemplate producerTemplate;

    private final HazelcastInstance hazelcastInstance;

    /**
     * Runs a plain start, with no replication process id on the result.
     */
    public String createTransports(List<CreateTransportRequest> createTransportRequests, String organizationId, String currentUserName, String currentUserEmail) {
        return startCreation(createTransportRequests, organizationId, currentUserName, currentUserEmail, null);
    }

    /**
     * Same as createTransports, but tags the operation result with the replication process id.
     */
    public String createTransportsForReplication(
        List<CreateTransportRequest> createTransportRequests, String organizationId, String currentUserName, String currentUserEmail, String replicationProcessId
    ) {
        return startCreation(createTransportRequests, organizationId, currentUserName, currentUserEmail, replicationProcessId);
    }

    public CreateTransportsProcessResult getProcessResult(String requestId, String organizationId) {
        CreateTransportsProcessResult result = resultMap().get(requestId);
        // An unknown id and an id of another organization fail with the same message, so the two
        // cases cannot be told apart.
        if (result == null || !result.getOrganizationId().equals(organizationId)) {
            throw new ApplicationException(String.format("Cannot find start transports operation %s", requestId));
        }
        result.syncResult();
        return result;
    }

    /**
     * Finishing step of each creation, consumed from the route the transport service reports to.
     */
    public void registerFinishedTransportCreation(@Body CreateTransportResult createTransportResult) {
        // The operation id comes from the request carried in the result; startCreation set it on
        // every request of the operation.
        String operationId = createTransportResult.getInitialRequest().getStartTransportRequestId();
        IMap<String, CreateTransportsProcessResult> resultMap = resultMap();
        // The key lock serializes concurrent finishes of the same operation across the cluster, so
        // the read-modify-put below does not lose an update. The unlock in finally releases the
        // lock on every path, including the early return.
        resultMap.lock(operationId);
        try {
            CreateTransportsProcessResult result = resultMap.get(operationId);
            // If the entry is gone, the finish is only logged and then dropped.
            if (result == null) {
                log.warn("Start transports operation {} is not registered anymore", operationId);
                return;
            }
            // The finished ids form a set, so a repeated report of the same request counts once.
            result.getFinishedCreationRequestIds().add(createTransportResult.getRequestId());
            // A non-null error message marks the creation as failed, and no transport id is
            // recorded for it.
            if (createTransportResult.getErrorMessage() != null) {
                result.appendToErrorMessage(String.format("%s: %s", createTransportResult.getInitialRequest().getName(), createTransportResult.getErrorMessage()));
                result.logProgress(String.format("Creation of transport %s failed", createTransportResult.getInitialRequest().getName()));
            } else {
                result.getCreatedTransportIds().add(createTransportResult.getCreatedTransportId());
                result.logProgress(String.format("Transport %s was created", createTransportResult.getInitialRequest().getName()));
            }
            // For example, with three started requests, the third report completes the finished
            // set, and if one of them failed the summary reads "2 of 3 transports were created".
            if (result.allCreationsFinished()) {
                result.setFinished(true);
                result.setEndTime(new Date());
                result.logProgress(String.format("%d of %d transports were created", result.getCreatedTransportIds().size(), result.getCreationRequestIds().size()));
            }
            result.syncResult();
            // IMap.get returns a deserialized copy, so the changed result only takes effect once
            // it is put back.
            resultMap.put(operationId, result);
        } finally {
            resultMap.unlock(operationId);
        }
    }

    private String startCreation(
        List<CreateTransportRequest> createTransportRequests, String organizationId, String currentUserName, String currentUserEmail, String replicationProcessId
    ) {
        // A fresh operation id is created; request ids set by the caller are kept, and null ones
        // get a random UUID.
        String operationId = UUID.randomUUID().toString();
        CreateTransportsProcessResult result = new CreateTransportsProcessResult(operationId, organizationId);
        result.setReplicationProcessId(replicationProcessId);
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            if (createTransportRequest.getRequestId() == null) {
                createTransportRequest.setRequestId(UUID.randomUUID().toString());
            }
            createTransportRequest.setStartTransportRequestId(operationId);
            result.getCreationRequestIds().add(createTransportRequest.getRequestId());
        }
        result.logProgress(String.format("Creation of %d transports started by %s", createTransportRequests.size(), currentUserName));
        // With no requests, nothing will ever report back, so the operation is finished at once.
        if (createTransportRequests.isEmpty()) {
            result.setFinished(true);
            result.setEndTime(new Date());
        }
        // The result is stored before any request is sent, so a creation that finishes quickly
        // still finds its operation in the map.
        resultMap().put(operationId, result);
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            Map<String, Object> headers = new HashMap<>();
            headers.put("requestId", createTransportRequest.getRequestId());
            headers.put("organizationId", organizationId);
            headers.put("currentUserName", currentUserName);
            headers.put("currentUserEmail", currentUserEmail);
            // Sending to a SEDA endpoint only queues the exchange, so the operation id is returned
            // without waiting for any creation.
            producerTemplate.sendBodyAndHeaders(TransportCreationPipeline.CREATE_TRANSPORT_ROUTE, createTransportRequest, headers);
        }
        return operationId;
    }

    private IMap<String, CreateTransportsProcessResult> resultMap() {
        return hazelcastInstance.getMap(RESULT_MAP_NAME);
    }
}
