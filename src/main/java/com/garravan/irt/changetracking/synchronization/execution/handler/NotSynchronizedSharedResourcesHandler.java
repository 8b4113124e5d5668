/*
 * For a CPI agent, re-synchronizes each shared resource that is a parent of an iFlow resource
 * updated in this run. It reads the run's result from the shared Hazelcast map and collects the
 * previous ids of updated resources across every iFlow resource type. It then follows the links
 * from those children to their parents, narrows the parents to latest, not deleted shared
 * resources, and hands each one to the CPI object service. A failing shared resource does not stop
 * the others; its error becomes a warning on the run's result.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * A shared resource is the parent of iFlow resources of several iFlows. When one of those
 * resources got a new version in this run, the shared resource is brought in line with it.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class NotSynchronizedSharedResourcesHandler {

    private final HazelcastInstance hazelcastInstance;
    private final TrackedObjectDao trackedObjectDao;
    private final CpiObjectService cpiObjectService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    public void checkNotSynchronizedSharedResources(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("productLicense") ProductLicense productLicense
    ) {
        // Agents on other platforms return without reading the result map.
        if (agent.getPlatform() != Platform.CPI) {
            return;
        }
        boolean batchMode = true;
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        CttSynchronizationResult synchronizationResult = synchronizationResults.get(synchronizationId);

        // Shared resources stay linked to the versions they were built from, which are the left
        // side of the updated pairs.
        List<String> previousResourceVersionIds = new ArrayList<>();
        for (TrackedObjectType resourceType : TrackedObjectType.getCpiIFlowResourceTypes()) {
            CttSynchronizationResultItem resultItem = synchronizationResult.getObjectInfoByObjectType(resourceType);
            if (resultItem != null) {
                resultItem.getUpdatedObjectIds().stream().map(Pair::getLeft).forEach(previousResourceVersionIds::add);
            }
        }
        if (previousResourceVersionIds.isEmpty()) {
            return;
        }
        // A set, so a shared resource that is the parent of three updated resources is
        // synchronized once, not three times.
        Set<String> parentIds = new HashSet<>();
        trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(previousResourceVersionIds, batchMode)
            .forEach(link -> parentIds.add(link.getParentId()));
        if (parentIds.isEmpty()) {
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setTrackedObjectIds(new ArrayList<>(parentIds));
        // This type filter drops parents of other types found through the links, and the flags
        // below drop older and deleted versions.
        searchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        for (TrackedObject sharedResource : trackedObjectDao.searchByCriteria(searchCriteria, batchMode)) {
            // Any exception is caught per resource, so the loop goes on with the next shared
            // resource.
            try {
                cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, batchMode);
            } catch (Exception ex) {
                // The root cause message goes into the warning text, which is logged together with
                // the stack trace and also appended to the run's result under the same
                // synchronization id.
                String warning = String.format("Couldn't synchronize shared resource %s (agent: %s): %s",
                    sharedResource.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
                log.warn(warning, ex);
                trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, warning);
            }
        }
    }
}
