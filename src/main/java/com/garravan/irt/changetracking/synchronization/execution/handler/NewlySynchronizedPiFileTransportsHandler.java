/*
 * Re-runs the matching of not synchronized transport items for a PRO agent when a run created at
 * least one file transport. It reads the run's result from the shared Hazelcast map and adds up
 * the created object ids over every file transport object type. When the sum is positive, it
 * passes the same synchronization id and agent on to the transport items handler.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Component;

/**
 * Transport items imported into a PI system through a file transport can be matched with their
 * tracked objects only after that file transport itself was synchronized; when a run brought new
 * file transports, the matching of not synchronized transport items is run once more.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class NewlySynchronizedPiFileTransportsHandler {

    private final HazelcastInstance hazelcastInstance;
    private final NotSynchronizedTransportItemsHandler notSynchronizedTransportItemsHandler;

    public void checkImportForNewlySynchronizedFileTransportsIfNeeds(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        // Agents on any other platform return before the shared map is touched.
        if (agent.getPlatform() != Platform.PRO) {
            return;
        }
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        CttSynchronizationResult synchronizationResult = synchronizationResults.get(synchronizationId);
        int newFileTransports = 0;
        // Only created ids count, so updated or deleted file transports do not trigger a new
        // match. Example: 2 created of one type and 0 of another give 2, and the match runs once,
        // not once per type.
        for (TrackedObjectType fileTransportType : TrackedObjectType.getFileTransportObjectTypes()) {
            CttSynchronizationResultItem resultItem = synchronizationResult.getObjectInfoByObjectType(fileTransportType);
            // A type that has no item in the result contributes nothing.
            if (resultItem != null) {
                newFileTransports += resultItem.getCreatedObjectIds().size();
            }
        }
        if (newFileTransports > 0) {
            log.debug("{} new file transports were synchronized for agent {}, matching transport items again", newFileTransports, agent.getSystemId());
            notSynchronizedTransportItemsHandler.checkNotSynchronizedTransportItems(synchronizationId, agent);
        }
    }
}
