package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * The same object exists once per system of a landscape, and objects of a landscape may come
 * from the landscapes before it. These lookups find the versions of an object on the systems of
 * a landscape and of the development landscapes that feed it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsLookupAcrossLandscapeService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Collects the landscapes at the start of the predecessor chains of the landscape; a
     * landscape without predecessors is its own development landscape.
     */
    public void determineDevelopmentLandscapes(Landscape landscape, List<Landscape> developmentLandscapes) {
        // A fresh visited set per call stops endless recursion when predecessor links form a
        // cycle.
        determineDevelopmentLandscapes(landscape, developmentLandscapes, new HashSet<>());
    }

    public GetTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes getTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes(
        TrackedObject trackedObject,
        Landscape landscape,
        List<Landscape> developmentLandscapes,
        String organizationId,
        boolean batchMode
    ) {
        // Agent ids shared by several landscapes are kept once, in the order first seen.
        Set<String> landscapeAgentIds = new LinkedHashSet<>(agentIds(landscape));
        Set<String> developmentAgentIds = new LinkedHashSet<>();
        for (Landscape developmentLandscape : developmentLandscapes) {
            // A development landscape without items adds no development agent id.
            if (!developmentLandscape.getLandscapeItems().isEmpty()) {
                // Only the source item's agent counts as a development agent. The other systems of
                // a development landscape are searched but not marked.
                developmentAgentIds.add(developmentLandscape.getSourceLandscapeItem().getAgentId());
            }
            landscapeAgentIds.addAll(agentIds(developmentLandscape));
        }
        List<TrackedObject> trackedObjectsAcrossLandscape = findLatestObjectsWithTheSameName(trackedObject, new ArrayList<>(landscapeAgentIds), organizationId, batchMode);
        Set<String> trackedObjectIdsRelatedToDevelopmentLandscapes = new LinkedHashSet<>();
        for (TrackedObject trackedObjectAcrossLandscape : trackedObjectsAcrossLandscape) {
            // Say a development landscape has source agent A and another agent B. Objects on A and
            // on B are both in the result, but only the object on A has its id in this set.
            if (developmentAgentIds.contains(trackedObjectAcrossLandscape.getAgentId())) {
                trackedObjectIdsRelatedToDevelopmentLandscapes.add(trackedObjectAcrossLandscape.getId());
            }
        }
        return new GetTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes(
            trackedObjectsAcrossLandscape, trackedObjectIdsRelatedToDevelopmentLandscapes
        );
    }

    /**
     * In a binary landscape the objects of a target system are copies of the development
     * system's objects; this finds the development system's versions of the given groups.
     */
    public List<TrackedObject> lookupDevelopmentTrackedObjectsAcrossLandscape(
        LookupTrackedObjectsAcrossLandscapeRequest request,
        Landscape landscape,
        boolean batchMode
    ) {
        // An empty group id list or a landscape without items gives an empty, modifiable list and
        // runs no query.
        if (CollectionUtils.isEmpty(request.getTrackedObjectGroupIds()) || landscape.getLandscapeItems().isEmpty()) {
            return new ArrayList<>();
        }
        String developmentAgentId = landscape.getSourceLandscapeItem().getAgentId();
        TrackedObjectSearchCriteria groupCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
        groupCriteria.setGroupIds(request.getTrackedObjectGroupIds());
        groupCriteria.setIsLastObjects(true);
        List<TrackedObject> requestedObjects = trackedObjectDao.searchByCriteria(groupCriteria, batchMode);
        List<TrackedObject> developmentObjects = new ArrayList<>();
        for (TrackedObject requestedObject : requestedObjects) {
            // A requested object already on the development agent is returned as is. The group
            // search sets no deleted filter, so this holds for deleted last objects too.
            if (developmentAgentId.equals(requestedObject.getAgentId())) {
                developmentObjects.add(requestedObject);
                continue;
            }
            TrackedObjectSearchCriteria developmentCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            developmentCriteria.setAgentId(developmentAgentId);
            developmentCriteria.setObjectNames(Collections.singletonList(requestedObject.getName()));
            developmentCriteria.setObjectTypes(Collections.singletonList(requestedObject.getObjectType()));
            developmentCriteria.setIsDeleted(false);
            // Without this flag, every non-deleted version on the development agent is returned,
            // not just the last one.
            if (request.isDoesSelectOnlyLastObjects()) {
                developmentCriteria.setIsLastObjects(true);
            }
            // Results are not de-duplicated. Two requested objects with the same name and type
            // yield the same development object twice.
            developmentObjects.addAll(trackedObjectDao.searchByCriteria(developmentCriteria, batchMode));
        }
        return developmentObjects;
    }

    private void determineDevelopmentLandscapes(Landscape landscape, List<Landscape> developmentLandscapes, Set<String> visitedLandscapeIds) {
        if (!visitedLandscapeIds.add(landscape.getId())) {
            return;
        }
        if (CollectionUtils.isEmpty(landscape.getPredecessors())) {
            // The list may already hold entries from the caller. This check keeps each landscape
            // in it once across calls.
            if (!developmentLandscapes.contains(landscape)) {
                developmentLandscapes.add(landscape);
            }
            return;
        }
        for (Landscape predecessor : landscape.getPredecessors()) {
            determineDevelopmentLandscapes(predecessor, developmentLandscapes, visitedLandscapeIds);
        }
    }

    private List<TrackedObject> findLatestObjectsWithTheSameName(TrackedObject trackedObject, List<String> agentIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setObjectNames(Collections.singletonList(trackedObject.getName()));
        searchCriteria.setObjectTypes(Collections.singletonList(trackedObject.getObjectType()));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        List<TrackedObject> result = new ArrayList<>();
        for (TrackedObject found : trackedObjectDao.searchByCriteria(searchCriteria, batchMode)) {
            // The search is not restricted by agent, so objects of other agents are dropped here
            // in memory.
            if (agentIds.contains(found.getAgentId())) {
                result.add(found);
            }
        }
        return result;
    }

    private static List<String> agentIds(Landscape landscape) {
        return landscape.getLandscapeItems().stream().map(LandscapeItem::getAgentId).toList();
    }

    public record GetTrackedObjectsAcrossLandscapeAndTrackedObjectIdsRelatedToDevelopmentLandscapes(
        List<TrackedObject> trackedObjectsAcrossLandscape,
        Set<String> trackedObjectIdsRelatedToDevelopmentLandscapes
    ) {
    }
}
