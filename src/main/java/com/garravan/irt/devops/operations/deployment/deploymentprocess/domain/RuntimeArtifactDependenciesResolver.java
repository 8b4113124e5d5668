/*
 * Walks the link graph between tracked objects to find what else must be handled when selected
 * objects are deployed or undeployed. prepareForDeploy gathers, for each selected object, all
 * transitive children reachable from container types, plus the nearest integration flow parents of
 * objects that are not flows. prepareForUndeploy gathers all transitive parents. Both run
 * breadth-first searches that query links one object at a time through the DAO and load the linked
 * objects in batches into a per-search cache. The results are merged into maps keyed by the
 * selected object's id.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class RuntimeArtifactDependenciesResolver {

    /**
     * These are the types whose children are expanded during the downward search; a selected
     * object of another type gets no children entry.
     */
    private static final List<TrackedObjectType> ALLOWED_PARENT_TRAVERSAL = List.of(
        TrackedObjectType.CPI_IFLOW,
        TrackedObjectType.CPI_MESSAGE_MAPPING,
        TrackedObjectType.CPI_FUNCTION_LIBRARIES
    );

    /**
     * These child types are followed downward, and they also filter which child objects are
     * loaded, so links to other types are dropped.
     */
    private static final List<TrackedObjectType> ALLOWED_CHILD_TRAVERSAL = List.of(
        TrackedObjectType.VALUE_MAPPING,
        TrackedObjectType.SCRIPT_COLLECTION,
        TrackedObjectType.CPI_IMPORTED_ARCHIVES,
        TrackedObjectType.CPI_FUNCTION_LIBRARIES,
        TrackedObjectType.CPI_MESSAGE_MAPPING
    );

    /**
     * Used to load roots and parents; linked objects of any other type are never loaded, so they
     * are skipped wherever the cache is consulted.
     */
    private static final List<TrackedObjectType> ALL_OBJECT_TYPES = List.of(
        TrackedObjectType.CPI_IFLOW,
        TrackedObjectType.VALUE_MAPPING,
        TrackedObjectType.SCRIPT_COLLECTION,
        TrackedObjectType.CPI_IMPORTED_ARCHIVES,
        TrackedObjectType.CPI_FUNCTION_LIBRARIES,
        TrackedObjectType.CPI_MESSAGE_MAPPING
    );

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Returns both maps keyed by selected object id. Example: selecting a message mapping M that
     * uses script collection S and is used by flow F yields children {M: [S]} and parents {M:
     * [F]}. Selecting F alone yields only a children entry, and selecting S alone yields only a
     * parents entry.
     */
    public RuntimeArtifactDependencies prepareForDeploy(List<TrackedObject> selectedTrackedObjects, String organizationId) {
        log.debug(
            "prepareForDeploy: start, selectedTrackedObjectsCount={}, organizationId={}",
            selectedTrackedObjects.size(),
            organizationId
        );
        // Empty input returns early without touching the DAO.
        if (selectedTrackedObjects.isEmpty()) {
            return RuntimeArtifactDependencies.empty();
        }

        Map<String, Set<TrackedObject>> selectedObjectIdToAllChildren = new HashMap<>();
        Map<String, Set<TrackedObject>> selectedObjectIdToParentIFlows = new HashMap<>();

        for (TrackedObject selectedTrackedObject : selectedTrackedObjects) {
            TrackedObjectType selectedTrackedObjectType = selectedTrackedObject.getObjectType();

            // Message mappings and function libraries match both branches, so they get both a
            // children entry and a parents entry.
            if (ALLOWED_PARENT_TRAVERSAL.contains(selectedTrackedObjectType)) {
                Map<String, Set<TrackedObject>> resolvedChildren =
                    resolveAllChildrenForSelectedObject(selectedTrackedObject.getId(), organizationId);
                mergeAdjacency(selectedObjectIdToAllChildren, resolvedChildren);
            }

            if (!TrackedObjectType.CPI_IFLOW.equals(selectedTrackedObjectType)) {
                Map<String, Set<TrackedObject>> nearestIFlowParents =
                    resolveNearestIflowParents(selectedTrackedObject.getId(), organizationId);
                mergeAdjacency(selectedObjectIdToParentIFlows, nearestIFlowParents);
            }
        }

        return new RuntimeArtifactDependencies(selectedObjectIdToAllChildren, selectedObjectIdToParentIFlows);
    }

    /**
     * Only the second map is filled; for undeploy the children map is always empty.
     */
    public RuntimeArtifactDependencies prepareForUndeploy(List<TrackedObject> selectedTrackedObjects, String organizationId) {
        log.debug(
            "#prepareForUndeploy: selectedTrackedObjectsCount={}, organizationId={}",
            selectedTrackedObjects.size(),
            organizationId
        );
        if (selectedTrackedObjects.isEmpty()) {
            return RuntimeArtifactDependencies.empty();
        }

        Map<String, Set<TrackedObject>> selectedObjectIdToAllParents = new HashMap<>();
        for (TrackedObject selectedTrackedObject : selectedTrackedObjects) {
            Map<String, Set<TrackedObject>> resolvedParents =
                resolveAllParents(selectedTrackedObject.getId(), organizationId);
            mergeAdjacency(selectedObjectIdToAllParents, resolvedParents);
        }

        return new RuntimeArtifactDependencies(Collections.emptyMap(), selectedObjectIdToAllParents);
    }

    private Map<String, Set<TrackedObject>> resolveAllParents(String childTrackedObjectId, String organizationId) {
        log.debug("#resolveAllParents: childTrackedObjectId={}", childTrackedObjectId);

        // Collects every parent that loads, and the walk continues through each loaded parent
        // until no further parent links are found.
        Set<TrackedObject> resolvedParents = traverseUpwards(
            childTrackedObjectId,
            organizationId,
            trackedObject -> true,
            trackedObject -> !ALL_OBJECT_TYPES.contains(trackedObject.getObjectType())
        );

        return Map.of(childTrackedObjectId, resolvedParents);
    }

    /**
     * Breadth-first walk down from one root that returns all descendants under the root's id. Each
     * dequeued object costs one link query plus at most one batched load of unseen children.
     */
    private Map<String, Set<TrackedObject>> resolveAllChildrenForSelectedObject(String rootTrackedObjectId, String organizationId) {
        log.debug("#resolveAllChildrenForSelectedObject:, rootTrackedObjectId={}", rootTrackedObjectId);

        Set<TrackedObject> allResolvedChildren = new LinkedHashSet<>();
        Queue<String> traversalQueue = new ArrayDeque<>();
        Set<String> visitedTrackedObjectIds = new HashSet<>();

        // The root is loaded with every known type so that the cache can tell its type. If the
        // root is missing, deleted or not the latest version, the loop skips it and the result is
        // an empty set.
        Map<String, TrackedObject> rootTrackedObjectsById =
            loadTrackedObjectsByIds(Collections.singleton(rootTrackedObjectId), ALL_OBJECT_TYPES, organizationId);
        Map<String, TrackedObject> trackedObjectCacheById = new HashMap<>(rootTrackedObjectsById);

        traversalQueue.add(rootTrackedObjectId);
        visitedTrackedObjectIds.add(rootTrackedObjectId);

        while (!traversalQueue.isEmpty()) {
            String parentTrackedObjectId = traversalQueue.poll();
            TrackedObject parentTrackedObject = trackedObjectCacheById.get(parentTrackedObjectId);
            // Only container types are expanded. Value mappings, script collections and imported
            // archives are collected as leaves and are never queried for links.
            if (parentTrackedObject == null || !ALLOWED_PARENT_TRAVERSAL.contains(parentTrackedObject.getObjectType())) {
                continue;
            }

            List<TrackedObjectToTrackedObjectLink> links =
                trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
                    Collections.singletonList(parentTrackedObjectId),
                    ALLOWED_CHILD_TRAVERSAL
                );

            if (CollectionUtils.isEmpty(links)) {
                log.debug(
                    "No child links found, parentTrackedObjectId={}, parentObjectType={}",
                    parentTrackedObjectId,
                    parentTrackedObject.getObjectType()
                );
                continue;
            }

            // Ids are deduplicated before loading, so each child is fetched at most once per
            // batch.
            Set<String> childrenIds = links
                .stream()
                .map(TrackedObjectToTrackedObjectLink::getChildId)
                .collect(Collectors.toSet());
            loadMissingTrackedObjectsIntoCacheInternal(
                trackedObjectCacheById,
                childrenIds,
                ALLOWED_CHILD_TRAVERSAL,
                organizationId
            );

            // Counts only the children that were actually loaded, for the debug line.
            Map<TrackedObjectType, Long> fetchedChildrenCountByType = childrenIds
                .stream()
                .map(trackedObjectCacheById::get)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(TrackedObject::getObjectType, Collectors.counting()));
            log.debug(
                "Fetched children: parentTrackedObjectId={}, totalChildren={}, childrenByType={}",
                parentTrackedObjectId,
                fetchedChildrenCountByType.values().stream().mapToLong(Long::longValue).sum(),
                fetchedChildrenCountByType
            );

            int newlyEnqueuedChildrenCount = 0;
            for (TrackedObjectToTrackedObjectLink link : links) {
                TrackedObject childTrackedObject = trackedObjectCacheById.get(link.getChildId());
                if (childTrackedObject == null) {
                    continue;
                }

                // Children come from the shared cache, so a child linked from several parents is
                // the same instance and the result set keeps one copy. The visited set stops
                // cycles and repeated link queries.
                allResolvedChildren.add(childTrackedObject);
                if (visitedTrackedObjectIds.add(childTrackedObject.getId())) {
                    traversalQueue.add(childTrackedObject.getId());
                    newlyEnqueuedChildrenCount++;
                }
            }

            log.debug(
                "Traversal enqueue summary: parentTrackedObjectId={}, newlyEnqueuedChildren={}, queueSize={}",
                parentTrackedObjectId,
                newlyEnqueuedChildrenCount,
                traversalQueue.size()
            );
        }

        log.debug(
            "resolveAllChildrenForSelectedObject: end, rootTrackedObjectId={}, totalResolvedChildren={}",
            rootTrackedObjectId,
            allResolvedChildren.size()
        );

        return Map.of(rootTrackedObjectId, allResolvedChildren);
    }

    /**
     * Walks up from the child, collecting flows without climbing past them, while other parent
     * types are passed through. Example: script collection S under message mapping M, M under flow
     * F1, and S also directly under flow F2 gives {F2, F1}, and the parents of F1 and F2 are never
     * visited.
     */
    private Map<String, Set<TrackedObject>> resolveNearestIflowParents(String childTrackedObjectId, String organizationId) {
        log.debug("#resolveNearestIflowParents: childTrackedObjectId={}", childTrackedObjectId);
        Set<TrackedObject> nearestIflowParents = traverseUpwards(
            childTrackedObjectId,
            organizationId,
            trackedObject -> TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType()),
            trackedObject -> TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())
        );
        return Map.of(childTrackedObjectId, nearestIflowParents);
    }

    /**
     * Generic upward breadth-first search: for each parent, collectCondition decides inclusion and
     * stopTraversalCondition decides whether to climb further. Collection is tested first, so a
     * parent can be both kept and a stopping point.
     */
    private Set<TrackedObject> traverseUpwards(
        String startTrackedObjectId,
        String organizationId,
        Predicate<TrackedObject> collectCondition,
        Predicate<TrackedObject> stopTraversalCondition
    ) {
        log.debug(
            "#traverseUpwards: startTrackedObjectId={}, organizationId={}",
            startTrackedObjectId,
            organizationId
        );

        Set<TrackedObject> collectedTrackedObjects = new LinkedHashSet<>();
        Queue<String> traversalQueue = new ArrayDeque<>();
        Set<String> visitedTrackedObjectIds = new HashSet<>();
        // The cache lives for one call, so separate starts in prepareForDeploy or
        // prepareForUndeploy reload the same parents.
        Map<String, TrackedObject> trackedObjectCacheById = new HashMap<>();

        traversalQueue.add(startTrackedObjectId);
        visitedTrackedObjectIds.add(startTrackedObjectId);

        while (!traversalQueue.isEmpty()) {
            String currentTrackedObjectId = traversalQueue.poll();

            // Parent links are fetched without a type filter; the type filter applies when the
            // parents are loaded.
            List<TrackedObjectToTrackedObjectLink> parentLinks =
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(Collections.singletonList(currentTrackedObjectId));

            if (CollectionUtils.isEmpty(parentLinks)) {
                continue;
            }

            Set<String> parentTrackedObjectIds = parentLinks
                .stream()
                .map(TrackedObjectToTrackedObjectLink::getParentId)
                .collect(Collectors.toSet());

            log.debug(
                "Found parent links: childTrackedObjectId={}, parentCount={}",
                currentTrackedObjectId,
                parentTrackedObjectIds.size()
            );

            loadMissingParentTrackedObjectsIntoCache(trackedObjectCacheById, parentTrackedObjectIds, organizationId);

            for (TrackedObjectToTrackedObjectLink parentLink : parentLinks) {
                TrackedObject parentTrackedObject = trackedObjectCacheById.get(parentLink.getParentId());
                if (parentTrackedObject == null) {
                    continue;
                }

                if (collectCondition.test(parentTrackedObject)) {
                    collectedTrackedObjects.add(parentTrackedObject);
                }

                if (stopTraversalCondition.test(parentTrackedObject)) {
                    log.debug(
                        "Stopping upward traversal at trackedObjectId={}, objectType={}",
                        parentTrackedObject.getId(),
                        parentTrackedObject.getObjectType()
                    );
                    // A stopping parent is not marked visited, so it can be reached again via
                    // another path, but the collected set keeps only one copy of it.
                    continue;
                }

                // Visited ids prevent loops in cyclic link data and repeated link queries.
                if (visitedTrackedObjectIds.add(parentTrackedObject.getId())) {
                    traversalQueue.add(parentTrackedObject.getId());
                }
            }
        }

        log.debug(
            "traverseUpwards: end, startTrackedObjectId={}, totalCollectedParents={}",
            startTrackedObjectId,
            collectedTrackedObjects.size()
        );
        return collectedTrackedObjects;
    }

    private void loadMissingParentTrackedObjectsIntoCache(
        Map<String, TrackedObject> trackedObjectCacheById,
        Set<String> parentTrackedObjectIds,
        String organizationId
    ) {
        loadMissingTrackedObjectsIntoCacheInternal(
            trackedObjectCacheById,
            parentTrackedObjectIds,
            ALL_OBJECT_TYPES,
            organizationId
        );
    }

    /**
     * Loads only the ids not already cached, restricted to the given types and organization. Ids
     * that do not match stay absent from the cache, and callers treat a cache miss as an object to
     * skip.
     */
    private void loadMissingTrackedObjectsIntoCacheInternal(
        Map<String, TrackedObject> trackedObjectCacheById,
        Set<String> trackedObjectIds,
        List<TrackedObjectType> trackedObjectTypes,
        String organizationId
    ) {
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return;
        }

        Set<String> missingTrackedObjectIds = new HashSet<>(trackedObjectIds);
        missingTrackedObjectIds.removeAll(trackedObjectCacheById.keySet());
        if (missingTrackedObjectIds.isEmpty()) {
            return;
        }

        Map<String, TrackedObject> loadedTrackedObjectsById =
            loadTrackedObjectsByIds(missingTrackedObjectIds, trackedObjectTypes, organizationId);

        Map<TrackedObjectType, Long> loadedCountByType = loadedTrackedObjectsById
            .values()
            .stream()
            .filter(Objects::nonNull)
            .collect(Collectors.groupingBy(TrackedObject::getObjectType, Collectors.counting()));
        log.debug(
            "loadMissingTrackedObjectsIntoCacheInternal: loadedTrackedObjects={}, loadedByType={}",
            loadedTrackedObjectsById.size(),
            loadedCountByType
        );

        trackedObjectCacheById.putAll(loadedTrackedObjectsById);
    }

    /**
     * Unions the sets for ids present in both maps, so overlapping results from several selected
     * objects merge into one insertion-ordered set per key instead of overwriting each other.
     */
    private void mergeAdjacency(Map<String, Set<TrackedObject>> target, Map<String, Set<TrackedObject>> source) {
        for (Map.Entry<String, Set<TrackedObject>> entry : source.entrySet()) {
            target
                .computeIfAbsent(entry.getKey(), key -> new LinkedHashSet<>())
                .addAll(entry.getValue());
        }
    }

    /**
     * Queries latest, non-deleted versions only; Collectors.toMap throws IllegalStateException if
     * two results share an id.
     */
    private Map<String, TrackedObject> loadTrackedObjectsByIds(
        Set<String> trackedObjectIds,
        List<TrackedObjectType> trackedObjectTypes,
        String organizationId
    ) {
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return Collections.emptyMap();
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(
            organizationId
        );
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(trackedObjectTypes);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));

        return trackedObjectDao
            .searchByCriteria(trackedObjectSearchCriteria)
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
    }
}
