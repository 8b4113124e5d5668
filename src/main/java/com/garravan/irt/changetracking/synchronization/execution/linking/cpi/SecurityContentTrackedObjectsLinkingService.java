/*
 * Rebuilds links between IFlow tracked objects and security content tracked objects after a
 * synchronization. The public transactional entry point picks one of two paths from the
 * synchronization result. A forced rebuild loads every latest, non-deleted security content object
 * of the agent, deletes the links the aggregator returns and then relinks. The normal path reloads
 * only the modified security content objects and relinks them without deleting anything. Both
 * paths end in the same linking step, which hands each IFlow to the CPI linker with one shared set
 * of existing links and one shared counter.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectLinksAggregator trackedObjectLinksAggregator;
    private final CpiExternalResourcesLinker cpiExternalResourcesLinker;

    /**
     * Runs in one transaction, so the deletions and new links of the forced path commit together.
     * batchMode is fixed to true and passed to every DAO and helper call below;
     * processedIFlowToAdditionalObjectLinks is read only on the forced path.
     */
    @Transactional
    public void buildLinksSecurityContentObjectsAndIFlowTrackedObjects(CttSynchronizationResult synchronizationResult,
                                                                       List<TrackedObject> iflowTrackedObjects,
                                                                       Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
                                                                       Agent agent) {
        log.debug("#buildLinksSecurityContentObjectsAndIFlowTrackedObjects: agent: {}, iflowTrackedObjects size: {}, processedIFlowToAdditionalObjectLinks size: {}", agent, CollectionUtils.size(iflowTrackedObjects), CollectionUtils.size(processedIFlowToAdditionalObjectLinks));
        boolean batchMode = true;

        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(processedIFlowToAdditionalObjectLinks, agent, iflowTrackedObjects, batchMode);
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, iflowTrackedObjects, batchMode);
        }
    }

    private void updateChangedTrackedObjectsLinks(CttSynchronizationResult synchronizationResult,
                                                  Agent agent,
                                                  List<TrackedObject> iflowTrackedObjects,
                                                  boolean batchMode) {
        // Reloads only the ids recorded as modified security content in the synchronization
        // result, keeping latest, non-deleted versions in the agent's organization.
        List<TrackedObject> securityContentObjects = getSecurityContentObjectsByIds(synchronizationResult.getModifiedSecurityContentObjectIds(), agent.getOrganizationId(), batchMode);

        // If nothing was modified, or every modified object is now deleted, no linking call is
        // made and the IFlows keep their current links.
        if (CollectionUtils.isEmpty(securityContentObjects)) {
            return;
        }

        linkIFlowsWithSecurityContentObjects(iflowTrackedObjects, securityContentObjects, batchMode);
    }

    private void updateLinksBetweenAllLatestObjects(Set<TrackedObjectToTrackedObjectLink> processedIFlowsToAdditionalObjects,
                                                    Agent agent,
                                                    List<TrackedObject> iflowTrackedObjects,
                                                    boolean batchMode) {
        // Unlike the incremental path, this loads every latest, non-deleted SECURITY_CONTENT
        // object of the agent, not just the modified ones.
        List<TrackedObject> securityContentObjects = getAllSecurityContentObjectsByAgentId(agent, batchMode);

        // The aggregator receives the freshly loaded objects, the IFlow links already processed in
        // this run and a new empty insertion-ordered set, and returns the links to remove.
        Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinksToDelete = trackedObjectLinksAggregator.aggregateLinksToDelete(
            securityContentObjects,
            processedIFlowsToAdditionalObjects,
            new LinkedHashSet<>(),
            agent,
            batchMode
        );

        // Deletion runs before linking, so the existing-link query inside the linking step no
        // longer returns the removed links; an empty set skips the DAO call entirely.
        if (CollectionUtils.isNotEmpty(trackedObjectToTrackedObjectLinksToDelete)) {
            trackedObjectDao.deleteTrackedObjectLinksUsingCompositeKey(trackedObjectToTrackedObjectLinksToDelete, batchMode);
            log.debug("{} links were deleted", trackedObjectToTrackedObjectLinksToDelete.size());
        }

        linkIFlowsWithSecurityContentObjects(iflowTrackedObjects, securityContentObjects, batchMode);
    }

    private void linkIFlowsWithSecurityContentObjects(List<TrackedObject> iflowTrackedObjects,
                                                      List<TrackedObject> securityContentObjects,
                                                      boolean batchMode) {
        // Existing links whose child is one of the security content objects are fetched in one
        // query and copied into a mutable HashSet. The same instance goes to every linker call
        // below, so whatever one call records in it is seen by the next.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                securityContentObjects
                    .stream()
                    .map(TrackedObject::getId)
                    .collect(Collectors.toList()),
                true
            )
        );
        // One MutableInt is shared by all linker calls, so the log reports a total across IFlows:
        // if the linker counts 2 links for one IFlow and 3 for another, it shows 5.
        MutableInt newLinksCounter = new MutableInt();
        for (TrackedObject iflowTrackedObject : iflowTrackedObjects) {
            cpiExternalResourcesLinker.processSecurityContentDependencies(
                null,
                null,
                iflowTrackedObject,
                existentTrackedObjectLinks,
                securityContentObjects,
                newLinksCounter,
                batchMode
            );
        }

        log.debug("{} links between IFlows and security content objects were added", newLinksCounter.getValue());
    }

    /**
     * Filters by the given ids only, with no registry-type restriction, unlike the agent-wide
     * query below.
     */
    private List<TrackedObject> getSecurityContentObjectsByIds(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Restricts the search to the agent, its organization and SECURITY_CONTENT only, keeping
     * latest versions and excluding deleted ones.
     */
    private List<TrackedObject> getAllSecurityContentObjectsByAgentId(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }


}
