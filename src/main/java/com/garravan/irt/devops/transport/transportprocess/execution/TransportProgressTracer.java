/*
 * Writes one progress line per processed item, labelled "import" or "rollback", and syncs the
 * process result after each one. Both public methods pass their label to trace along with the
 * 1-based position, the item count and the start time in milliseconds. A null context only
 * produces a failure line. Otherwise the context is added to the process result if it is not there
 * yet, and the line shows its name, status, duration and any error or warning.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Records the outcome of each object in the process result and its progress log.
 */
@Slf4j
@Service
public class TransportProgressTracer {

    public void traceTransportProgressForItem(TransportProcess transportProcess, ObjectTransportContext objectTransportContext, int position, int total, long startTime) {
        trace("import", transportProcess, objectTransportContext, position, total, startTime);
    }

    public void traceRollbackProgressForItem(TransportProcess transportProcess, ObjectTransportContext objectTransportContext, int position, int total, long startTime) {
        trace("rollback", transportProcess, objectTransportContext, position, total, startTime);
    }

    private void trace(String operation, TransportProcess transportProcess, ObjectTransportContext objectTransportContext, int position, int total, long startTime) {
        // Wall-clock duration in milliseconds; a start of 1000 traced at 1250 gives 250 ms.
        long duration = System.currentTimeMillis() - startTime;
        if (objectTransportContext == null) {
            transportProcess.logProgress(String.format("%d/%d: %s failed before the object could be resolved (%d ms)", position, total, operation, duration));
        } else {
            // Added only if absent, so tracing a context that is already in the result does not
            // add it a second time.
            transportProcess.addResultItemIfAbsent(objectTransportContext);
            // Falls back to the transport item id when no source object was set, for instance when
            // an item was skipped before importObject ran.
            String name = objectTransportContext.getSourceTrackedObject() != null ? objectTransportContext.getSourceTrackedObject().getName() : objectTransportContext.getTransportItemId();
            // For example, "3/7: import of Orders finished with status
            // OBJECT_CREATED_ON_THE_TARGET_SYSTEM in 250 ms", followed by ". Error: ..." or ".
            // Warning: ..." when those are set.
            StringBuilder line = new StringBuilder(String.format("%d/%d: %s of %s finished with status %s in %d ms", position, total, operation, name, objectTransportContext.getStatus(), duration));
            if (objectTransportContext.getErrorMessage() != null) {
                line.append(". Error: ").append(objectTransportContext.getErrorMessage());
            }
            if (objectTransportContext.getWarningMessage() != null) {
                line.append(". Warning: ").append(objectTransportContext.getWarningMessage());
            }
            transportProcess.logProgress(line.toString());
        }
        // The result is synced in both branches, including after a failure line for a null
        // context.
        transportProcess.syncResult();
    }
}
