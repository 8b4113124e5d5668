/*
 * Works out which stored links to the given child objects have gone stale after a linking pass. It
 * loads every stored link whose child is one of those objects, keeps the parents that are the
 * agent's latest iFlows, and selects the links from those iFlows that appear in neither the shared
 * iFlow-link set nor the context's processed set.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Finds the links from the agent's latest iFlows to the given objects that the current linking
 * run did not confirm; on a forced rebuild these are stale and removed.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TrackedObjectLinksAggregator {

    private final TrackedObjectDao trackedObjectDao;

    public Set<TrackedObjectToTrackedObjectLink> aggregateLinksToDelete(
        List<TrackedObject> childTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Agent agent,
        boolean batchMode
    ) {
        // A LinkedHashSet keeps the stale links in the order the DAO returned them.
        Set<TrackedObjectToTrackedObjectLink> linksToDelete = new LinkedHashSet<>();
        // With no children, or no stored links to them, the method returns an empty set without
        // searching for parents.
        if (childTrackedObjects.isEmpty()) {
            return linksToDelete;
        }
        List<TrackedObjectToTrackedObjectLink> existentLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
            childTrackedObjects.stream().map(TrackedObject::getId).toList(), batchMode
        );
        if (existentLinks.isEmpty()) {
            return linksToDelete;
        }
        Set<String> parentIds = new HashSet<>();
        existentLinks.forEach(link -> parentIds.add(link.getParentId()));
        // Narrows the stored links' parents to the agent's latest CPI_IFLOW objects; links whose
        // parent is any other object, or an older iFlow version, are never marked stale.
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setTrackedObjectIds(new ArrayList<>(parentIds));
        searchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        searchCriteria.setIsLastObjects(true);
        Set<String> iFlowParentIds = new HashSet<>();
        trackedObjectDao.searchByCriteria(searchCriteria, batchMode).forEach(iFlow -> iFlowParentIds.add(iFlow.getId()));

        for (TrackedObjectToTrackedObjectLink link : existentLinks) {
            // Example: a latest iFlow A links to child X, but neither set contains A→X, so the
            // link is stale. If the current pass re-created A→X, either set would contain it and
            // the link would be kept.
            if (iFlowParentIds.contains(link.getParentId())
                && !processedIFlowToAdditionalObjectLinks.contains(link)
                && !processedTrackedObjectLinks.contains(link)) {
                linksToDelete.add(link);
            }
        }
        log.debug("{} of {} links to {} objects are stale", linksToDelete.size(), existentLinks.size(), childTrackedObjects.size());
        return linksToDelete;
    }
}
