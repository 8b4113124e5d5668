/*
 * Moves the links from distribution configurations onto the new ids of iFlows that a
 * synchronization run updated. It reads the run's result from the shared Hazelcast map and maps
 * each updated pair from its left id to its right id. It then fetches the links whose parent is
 * one of the left ids, keeps only children that are latest, not deleted distribution
 * configurations, and adds a link from the matching right id to each of them. It stops early when
 * the request opted out, when no iFlow was updated, or when no such link exists.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * A distribution configuration hangs under the iFlow version it was made for. When the iFlow gets
 * a new version, the configuration follows it, unless the request asked to leave it.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DistributionConfigurationsHandler {

    private final HazelcastInstance hazelcastInstance;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;

    public void checkAndUpdateDistributionConfigurations(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        CttSynchronizationResult synchronizationResult = synchronizationResults.get(synchronizationId);
        // The opt-out flag is checked before anything else, so an opted-out run costs only the map
        // lookup.
        if (synchronizationResult.isDontUpdateCpiIFlowDistributionConfigurationAutomatically()) {
            return;
        }
        CttSynchronizationResultItem iFlowResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CPI_IFLOW);
        if (iFlowResultItem == null || iFlowResultItem.getUpdatedObjectIds().isEmpty()) {
            return;
        }
        boolean batchMode = true;
        // The merge function keeps the later pair when a previous id appears twice: (A,B) followed
        // by (A,C) maps A to C instead of throwing on the duplicate key.
        Map<String, String> previousIFlowIdToNewIFlowId = iFlowResultItem.getUpdatedObjectIds().stream()
            .collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (first, second) -> second));
        List<TrackedObjectToTrackedObjectLink> links =
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(new ArrayList<>(previousIFlowIdToNewIFlowId.keySet()), batchMode);
        if (links.isEmpty()) {
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        // distinct makes a configuration that is linked to several updated iFlows appear in the
        // search only once.
        searchCriteria.setTrackedObjectIds(links.stream().map(TrackedObjectToTrackedObjectLink::getChildId).distinct().toList());
        searchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_DISTRIBUTION_CONFIG));
        // Only latest, not deleted configuration versions qualify; a link to an older or deleted
        // version gets no new link.
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        List<String> distributionConfigurationIds = trackedObjectDao.searchByCriteria(searchCriteria, batchMode).stream()
            .map(TrackedObject::getId)
            .toList();
        // Each link is handled on its own, so a configuration linked to two updated iFlows gets a
        // link to each of their new ids.
        for (TrackedObjectToTrackedObjectLink link : links) {
            if (distributionConfigurationIds.contains(link.getChildId())) {
                // The link's parent id is always a key of the map, because the links were fetched
                // by those keys, so the lookup yields the matching new id.
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(
                    previousIFlowIdToNewIFlowId.get(link.getParentId()), link.getChildId(), batchMode
                );
            }
        }
        log.debug("Distribution configurations of {} updated iFlows were moved to their new versions", previousIFlowIdToNewIFlowId.size());
    }
}
