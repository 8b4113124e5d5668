/*
 * Ends transport processes held in TransportProcessManager, either normally after execution and
 * post synchronization or as failed from any route step. The normal path tries to move the
 * transport to its next status, recording a failure as an error instead of aborting, and adds
 * warnings for skipped objects and B2B issues. Every path ends in finish, which sets the finished
 * stage, end time and flag under the manager's per-process lock. The failure paths look processes
 * up by request id and ignore ids that are null or not registered.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Last step of a transport process: the transport moves on to its next status and the process
 * ends with the outcome of its objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessFinalizer {

    private final TransportProcessManager transportProcessManager;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TransportProcessSynchronizationService transportProcessSynchronizationService;

    public void finishTransportProcess(@Body TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // A failed status transition is logged and recorded as an error, but the process is still
        // marked finished below.
        try {
            transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(
                request.getTransport(), request.getCurrentUserName(), request.getCurrentUserTechnicalId());
        } catch (Exception ex) {
            log.error("Status of transport {} couldn't be updated", request.getTransport().getTechnicalTransportId(), ex);
            transportProcess.appendToErrorMessage("Status of the transport couldn't be updated: " + ExceptionUtils.getMessage(ex));
        }
        // Example: 2 skipped out of 5 result items adds the warning "2 of 5 objects were skipped";
        // no warning is added when none were skipped.
        List<ObjectTransportContext> skipped = transportProcess.getResultItems().stream()
            .filter(resultItem -> TransportProcessStatus.SKIPPED.equals(resultItem.getStatus()))
            .toList();
        if (!skipped.isEmpty()) {
            transportProcess.appendToWarningMessage(String.format("%d of %d objects were skipped", skipped.size(), transportProcess.getResultItems().size()));
        }
        if (transportProcess.getB2bTransportWarningMessage() != null) {
            transportProcess.appendToWarningMessage(transportProcess.getB2bTransportWarningMessage());
        }
        // The closing progress message depends only on the rollback flag of the request, whatever
        // errors were recorded above.
        finish(transportProcess, String.format("%s is finished", request.isRollback() ? "Rollback" : "Import"));
    }

    /**
     * Also called for a process that was never registered or is already gone; then nothing
     * happens.
     */
    public void finishTransportProcessWithFailure(@Header("processId") String requestId, @Header("errorMessage") String errorMessage) {
        // Checking isRegistered first avoids the not-found exception of getTransportProcess, for
        // example for an entry that expired after 12 hours or a missing processId header.
        if (requestId == null || !transportProcessManager.isRegistered(requestId)) {
            log.warn("Transport process {} failed but is not registered: {}", requestId, errorMessage);
            return;
        }
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(requestId);
        transportProcess.appendToErrorMessage(errorMessage);
        finish(transportProcess, "Process failed: " + errorMessage);
    }

    /**
     * A failed synchronization ends every process that waited for it.
     */
    public void finishTransportProcessesOfFailedSynchronization(
        @Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent, @Header("errorMessage") String errorMessage
    ) {
        // A null list ends the call without finishing anything.
        List<String> requestIds = transportProcessSynchronizationService.extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent);
        if (requestIds == null) {
            return;
        }
        // Each id is handled on its own, so unregistered ids are only logged and the other
        // processes still finish.
        requestIds.forEach(requestId -> finishTransportProcessWithFailure(requestId, errorMessage));
    }

    private void finish(TransportProcess transportProcess, String message) {
        // All changes run inside the update callback while the manager holds the process monitor.
        // The entry is then put back into the cache, which restarts its expiry.
        transportProcessManager.updateTransportProcess(transportProcess.getRequestId(), process -> {
            process.setStage(TransportProcessStage.FINISHED);
            process.logProgress(message);
            process.setEndTime(new Date());
            process.setFinished(true);
            process.syncResult();
        });
    }
}
