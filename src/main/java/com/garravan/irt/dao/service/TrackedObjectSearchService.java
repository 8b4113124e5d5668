/*
 * Reads tracked objects and the parent/child links between them. Most lookups build a
 * TrackedObjectSearchCriteria scoped to an organization and pass it to the DAO. Others walk links
 * level by level, loading each level's objects with one query through getByIds. Versions of an
 * object share a group id and are chained by previous and next version ids. "Last" is chosen
 * either by the DAO's isLastObjects criterion or in memory by the next-version id. Payloads, tags
 * and ticket counts are filled in only on request, by separate calls. Single lookups either throw
 * ApplicationException or return null, depending on a flag or the method.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectSearchService {

    private final TrackedObjectDao trackedObjectDao;
    private final TicketDao ticketDao;
    /**
     * Fills tags and payloads on objects the DAO has already returned.
     */
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean initTags, boolean batchMode) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Tags for the whole list are initialized in one call, using the organization from the
        // criteria.
        if (initTags) {
            trackedObjectModelInitializationService.initTags(trackedObjects, trackedObjectSearchCriteria.getOrganizationId(), batchMode);
        }
        return trackedObjects;
    }

    /**
     * The first match in search order.
     */
    public Optional<TrackedObject> findOneByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        // The full search runs and only its first element is kept; an empty result gives
        // Optional.empty().
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream().findFirst();
    }

    /**
     * Keeps one object per group: the one without a next version, or else the one changed last.
     */
    public List<TrackedObject> findLastTrackedObjectInEachGroup(List<TrackedObject> trackedObjects) {
        // LinkedHashMap keeps groups in the order in which their first object appears in the
        // input.
        Map<String, TrackedObject> groupIdToLastObject = new LinkedHashMap<>();
        // Ranking puts objects without a next version highest (true sorts after false), then
        // higher revision, then later change date, with a null date lowest. Example: in group G, A
        // has revision 3 and a next version while B has revision 2 and none; B wins because the
        // next-version key is compared first. Revisions must be non-null whenever two objects tie
        // on that first key.
        Comparator<TrackedObject> lastFirst = Comparator
            .comparing((TrackedObject trackedObject) -> trackedObject.getNextVersionId() == null)
            .thenComparing(TrackedObject::getRevision)
            .thenComparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()));
        for (TrackedObject trackedObject : trackedObjects) {
            // merge stores the first object of a group as it is. Each later object replaces it
            // only when it ranks strictly higher, so on a full tie the earlier one stays.
            groupIdToLastObject.merge(trackedObject.getGroupId(), trackedObject,
                (current, candidate) -> lastFirst.compare(candidate, current) > 0 ? candidate : current);
        }
        return new ArrayList<>(groupIdToLastObject.values());
    }

    /**
     * Sets the number of tickets each object is linked to.
     */
    public void findCountOfTickets(List<TrackedObject> trackedObjects, boolean batchMode) {
        // Null or empty input returns without a query and sets nothing.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        List<String> trackedObjectIds = trackedObjects.stream().map(TrackedObject::getId).toList();
        // One query loads the links for all ids; groupingBy counts the link rows per tracked
        // object id.
        Map<String, Long> trackedObjectIdToCount = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectIds(trackedObjectIds, batchMode)
            .stream()
            .collect(Collectors.groupingBy(TicketToTrackedObjectLink::getTrackedObjectId, Collectors.counting()));
        // Objects with no link rows get 0; the Long count is narrowed to int.
        trackedObjects.forEach(trackedObject -> trackedObject.setTicketsCount(trackedObjectIdToCount.getOrDefault(trackedObject.getId(), 0L).intValue()));
    }

    public List<TrackedObject> getAllChildObjects(String objectId, Set<String> visitedObjectIds, String organizationId, boolean batchMode) {
        // Delegates without loading payloads and without skipping any types.
        return getAllChildObjects(objectId, visitedObjectIds, organizationId, false, Collections.emptyList(), batchMode);
    }

    /**
     * All objects reachable downwards from the object, each once; objects of the skipped types
     * are neither returned nor followed. visitedObjectIds holds the ids already seen, so cycles
     * end.
     */
    public List<TrackedObject> getAllChildObjects(String objectId,
                                                  Set<String> visitedObjectIds,
                                                  String organizationId,
                                                  boolean initPayload,
                                                  List<TrackedObjectType> objectTypesToSkip,
                                                  boolean batchMode) {
        List<TrackedObject> result = new ArrayList<>();
        List<String> currentLevel = List.of(objectId);
        // The start id is marked visited before the walk, so a link back to it is never followed
        // and it never appears in the result. The caller's set is changed and keeps every id seen
        // after the call returns.
        visitedObjectIds.add(objectId);
        // The walk is breadth-first: each pass loads the links of the whole current level in one
        // query, then the new children in another. Example: with A->B, A->C and B->C, the first
        // pass yields B and C. In the second pass, C is already visited and is dropped; the level
        // becomes empty and the loop ends.
        while (!currentLevel.isEmpty()) {
            List<String> childIds = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(currentLevel, batchMode)
                .stream()
                .map(TrackedObjectToTrackedObjectLink::getChildId)
                .filter(visitedObjectIds::add)
                .toList();
            List<TrackedObject> children = getByIds(childIds, organizationId, batchMode)
                .stream()
                .filter(child -> objectTypesToSkip == null || !objectTypesToSkip.contains(child.getObjectType()))
                .toList();
            if (initPayload) {
                children.forEach(child -> trackedObjectModelInitializationService.initPayload(child, batchMode));
            }
            result.addAll(children);
            // Only the kept children form the next level, which is how a skipped type also stops
            // the descent below it.
            currentLevel = children.stream().map(TrackedObject::getId).toList();
        }
        return result;
    }

    /**
     * All objects reachable upwards from the given objects, each once.
     */
    public List<TrackedObject> getAllParentObjects(List<String> childObjectIds, String organizationId, boolean batchMode) {
        List<TrackedObject> result = new ArrayList<>();
        // The given ids are marked visited from the start, so none of them is returned as its own
        // ancestor; the caller's list itself is not changed.
        Set<String> visitedObjectIds = new HashSet<>(childObjectIds);
        // An empty input list skips the loop and returns an empty result without a query.
        List<String> currentLevel = childObjectIds;
        while (!currentLevel.isEmpty()) {
            List<String> parentIds = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(currentLevel, batchMode)
                .stream()
                .map(TrackedObjectToTrackedObjectLink::getParentId)
                .filter(visitedObjectIds::add)
                .toList();
            // Unlike the child walk, no types are skipped and no payloads are loaded.
            List<TrackedObject> parents = getByIds(parentIds, organizationId, batchMode);
            result.addAll(parents);
            currentLevel = parents.stream().map(TrackedObject::getId).toList();
        }
        return result;
    }

    public List<TrackedObject> getChildObjects1stLevel(String agentId, String parentId, String organizationId, boolean batchMode) {
        // Delegates without loading payloads.
        return getChildObjects1stLevel(agentId, parentId, organizationId, false, batchMode);
    }

    public List<TrackedObject> getChildObjects1stLevel(String agentId, String parentId, String organizationId, boolean initPayload, boolean batchMode) {
        // Only one level is read, so no visited set is kept.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(parentId, batchMode);
        List<TrackedObject> children = getByIds(childIds, organizationId, batchMode)
            .stream()
            .filter(child -> agentId == null || agentId.equals(child.getAgentId()))
            .toList();
        if (initPayload) {
            children.forEach(child -> trackedObjectModelInitializationService.initPayload(child, batchMode));
        }
        return children;
    }

    /**
     * Uses ceiling division. Example: 25 objects at 10 per page gives (25+9)/10 = 3, 20 gives 2,
     * and 0 gives 0. A page size of zero or less counts all objects as one page, or 0 pages when
     * there are none. A count near Integer.MAX_VALUE overflows the sum and gives a negative
     * result.
     */
    public int getCountOfPages(int countOfObjects, int countOfObjectsOnPage) {
        if (countOfObjectsOnPage <= 0) {
            return countOfObjects > 0 ? 1 : 0;
        }
        return (countOfObjects + countOfObjectsOnPage - 1) / countOfObjectsOnPage;
    }

    public TrackedObject getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        // Throwing here means every caller of this method gets a non-null object.
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", id));
        }
        return trackedObject;
    }

    public TrackedObject getByIdAndOrganizationIdWithPayload(String id, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = getObjectByIdAndOrganizationId(id, organizationId, batchMode);
        // The payload is loaded only after the existence check has passed.
        trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        return trackedObject;
    }

    /**
     * The object with its parents and its children; children are followed down all levels
     * unless the parameters ask for the first level only.
     */
    public TrackedObject getObjectByIdWithLinkedObjects(String id,
                                                        String organizationId,
                                                        TrackedObjectInitializationParameters parameters,
                                                        boolean batchMode) {
        // The object is checked first, so a missing id fails before any link query.
        TrackedObject trackedObject = getObjectByIdAndOrganizationId(id, organizationId, batchMode);
        List<TrackedObject> childObjects = parameters.isInitOnlyFirstLevelOfChilds()
            ? getChildObjects1stLevel(null, id, organizationId, batchMode)
            : getAllChildObjects(id, new HashSet<>(), organizationId, batchMode);
        trackedObject.setChildObjects(childObjects);
        // Parents are only the direct ones from the DAO's parent links, never further levels,
        // whatever the parameters say.
        trackedObject.setParentObjects(getByIds(trackedObjectDao.getAllParentLinksByObjectId(id, batchMode), organizationId, batchMode));
        return trackedObject;
    }

    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId) {
        return getLastVersionOfObjectByGroupId(groupId, organizationId, false);
    }

    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId, boolean batchMode) {
        // The DAO picks the last version through isLastObjects; if several rows match, the first
        // is taken. A group with no match gives null, not an exception.
        return findOneByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .groupIds(Collections.singletonList(groupId))
                .isLastObjects(true)
                .build(),
            batchMode
        ).orElse(null);
    }

    public TrackedObject getLastVersionOfObjectByGroupIdAndInitializePayload(String groupId, String organizationId) {
        TrackedObject trackedObject = getLastVersionOfObjectByGroupId(groupId, organizationId, false);
        if (trackedObject != null) {
            // The payload is loaded only for a found object, with batch mode off.
            trackedObjectModelInitializationService.initPayload(trackedObject, false);
        }
        return trackedObject;
    }

    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String name, TrackedObjectType objectType, String agentId, String organizationId) {
        // Delegates with the not-found error enabled and batch mode off.
        return getLastVersionOfObjectByNameTypeAndAgentId(name, objectType, agentId, organizationId, false, false);
    }

    /**
     * Without returnNullIfNotFound a missing object is an error.
     */
    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String name,
                                                                   TrackedObjectType objectType,
                                                                   String agentId,
                                                                   String organizationId,
                                                                   boolean returnNullIfNotFound,
                                                                   boolean batchMode) {
        // The criteria narrow to the agent, one type, one name and last versions. isDeleted is not
        // set here, unlike the criteria in the null-returning lookup below.
        TrackedObject trackedObject = findOneByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(Collections.singletonList(objectType))
                .objectNames(Collections.singletonList(name))
                .isLastObjects(true)
                .build(),
            batchMode
        ).orElse(null);
        // With the flag off, a miss throws with the type and name in the message.
        return requireFound(trackedObject, returnNullIfNotFound, name, objectType);
    }

    public TrackedObject getLastVersionOfObjectByDisplayedNameTypeAndAgentId(String displayedName,
                                                                            TrackedObjectType objectType,
                                                                            String agentId,
                                                                            String organizationId,
                                                                            boolean returnNullIfNotFound,
                                                                            boolean batchMode) {
        TrackedObject trackedObject = findOneByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(Collections.singletonList(objectType))
                .objectDisplayedNames(Collections.singletonList(displayedName))
                .isLastObjects(true)
                .build(),
            batchMode
        ).orElse(null);
        // The displayed name fills the name slot of the not-found message.
        return requireFound(trackedObject, returnNullIfNotFound, displayedName, objectType);
    }

    public TrackedObject getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(String name,
                                                                                                               TrackedObjectType objectType,
                                                                                                               String agentId,
                                                                                                               String organizationId) {
        // The same criteria as the name lookup plus isDeleted(false); this method always returns
        // null on a miss, with batch mode off.
        return findOneByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(Collections.singletonList(objectType))
                .objectNames(Collections.singletonList(name))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            false
        ).orElse(null);
    }

    /**
     * The latest, not deleted configuration object linked below the iflow, or null.
     */
    public TrackedObject getIFlowConfigurationTrackedObject(TrackedObject iFlowTrackedObject, boolean batchMode) {
        // The iflow's id is the only parent and one configuration type the only child type. When
        // several configurations come back, the first in DAO order is taken.
        List<TrackedObject> configurations = trackedObjectDao.getLatestNotDeletedChildObjectsByIdsAndObjectTypes(
            Collections.singletonList(iFlowTrackedObject.getId()),
            Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION),
            batchMode
        );
        return configurations.isEmpty() ? null : configurations.get(0);
    }

    public TrackedObject getIFlowConfigurationTrackedObject(String organizationId, String agentId, String trackedObjectId, boolean batchMode) {
        TrackedObject iFlowTrackedObject = getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // A null agentId skips the ownership check. Existence is checked first, so a missing id
        // throws "Cannot find" before the agent is compared.
        if (agentId != null && !agentId.equals(iFlowTrackedObject.getAgentId())) {
            throw new ApplicationException(String.format("Tracked object %s does not belong to agent %s", trackedObjectId, agentId));
        }
        return getIFlowConfigurationTrackedObject(iFlowTrackedObject, batchMode);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(String parentId,
                                                                                              List<TrackedObjectType> childObjectTypes,
                                                                                              boolean batchMode) {
        // distinct is needed because several links can name the same child. The DAO then keeps
        // only the latest, not deleted ones among those ids.
        List<String> childIds = trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(Collections.singletonList(parentId), childObjectTypes, batchMode)
            .stream()
            .map(TrackedObjectToTrackedObjectLink::getChildId)
            .distinct()
            .toList();
        return trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(childIds, batchMode);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedParentObjectsByChildIdAndObjectTypes(String childId,
                                                                                              List<TrackedObjectType> parentObjectTypes,
                                                                                              boolean batchMode) {
        // distinct is needed because several links can name the same parent. The DAO then keeps
        // only the latest, not deleted ones among those ids.
        List<String> parentIds = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(Collections.singletonList(childId), parentObjectTypes, batchMode)
            .stream()
            .map(TrackedObjectToTrackedObjectLink::getParentId)
            .distinct()
            .toList();
        return trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(parentIds, batchMode);
    }

    /**
     * Not deleted children of the given types, one per group (the last version).
     */
    public List<TrackedObject> getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(List<String> parentIds,
                                                                                                       List<TrackedObjectType> childObjectTypes,
                                                                                                       boolean batchMode) {
        // Deleted children are dropped before picking one per group. Example: if the newest
        // version of a group is deleted, the remaining versions all have a next version, so the
        // one with the highest revision is returned instead.
        List<TrackedObject> children = trackedObjectDao.getChildObjectsByIdsAndObjectTypes(parentIds, childObjectTypes, batchMode)
            .stream()
            .filter(child -> !child.isDeleted())
            .toList();
        return findLastTrackedObjectInEachGroup(children);
    }

    public Map<String, List<TrackedObjectShortInfo>> getChildIdToParentsMap(List<String> childIds, List<TrackedObjectType> parentObjectTypes) {
        // Batch mode is taken from the DAO's current context rather than from the caller.
        return getChildIdToParentsMap(childIds, parentObjectTypes, trackedObjectDao.isBatchContext());
    }

    /**
     * For each child id, the latest not deleted parents of the given types; children without
     * such parents are absent.
     */
    public Map<String, List<TrackedObjectShortInfo>> getChildIdToParentsMap(List<String> childIds,
                                                                          List<TrackedObjectType> parentObjectTypes,
                                                                          boolean batchMode) {
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByChildIdsAndParentObjectTypes(childIds, parentObjectTypes, batchMode);
        // One short-info query covers all distinct parents of all the children.
        List<String> parentIds = links.stream().map(TrackedObjectToTrackedObjectLink::getParentId).distinct().toList();
        Map<String, TrackedObjectShortInfo> parentIdToParent = trackedObjectDao.getLatestNotDeletedTrackedObjectShortInfoListByIds(parentIds, batchMode)
            .stream()
            .collect(Collectors.toMap(TrackedObjectShortInfo::getId, Function.identity(), (first, second) -> first));
        Map<String, List<TrackedObjectShortInfo>> childIdToParents = new HashMap<>();
        // Iterating links rather than parents adds one entry per link, so a child linked twice to
        // the same parent lists it twice. Parents the DAO did not return are skipped.
        for (TrackedObjectToTrackedObjectLink link : links) {
            TrackedObjectShortInfo parent = parentIdToParent.get(link.getParentId());
            if (parent != null) {
                childIdToParents.computeIfAbsent(link.getChildId(), key -> new ArrayList<>()).add(parent);
            }
        }
        return childIdToParents;
    }

    /**
     * For each parent id, its latest not deleted children of the given types.
     */
    public Map<String, List<TrackedObject>> getParentIdToTrackedObjectsChildrenMap(List<String> parentIds,
                                                                                 List<TrackedObjectType> childObjectTypes,
                                                                                 String organizationId) {
        // Batch mode is fixed to false for the link query and the object load.
        List<TrackedObjectToTrackedObjectLink> links = trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(parentIds, childObjectTypes, false);
        Map<String, TrackedObject> childIdToChild = getByIds(links.stream().map(TrackedObjectToTrackedObjectLink::getChildId).distinct().toList(), organizationId, false)
            .stream()
            .filter(child -> child.getNextVersionId() == null && !child.isDeleted())
            .collect(Collectors.toMap(TrackedObject::getId, Function.identity()));
        Map<String, List<TrackedObject>> parentIdToChildren = new HashMap<>();
        for (TrackedObjectToTrackedObjectLink link : links) {
            TrackedObject child = childIdToChild.get(link.getChildId());
            if (child != null) {
                // Parents left with no kept children are absent from the map.
                parentIdToChildren.computeIfAbsent(link.getParentId(), key -> new ArrayList<>()).add(child);
            }
        }
        return parentIdToChildren;
    }

    private List<TrackedObject> getByIds(List<String> ids, String organizationId, boolean batchMode) {
        // Null or empty ids return a new mutable list without a query. Non-empty ids are copied
        // into an ArrayList for the criteria.
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(new ArrayList<>(ids)).build(),
            batchMode
        );
    }

    /**
     * The type is written into the message by String.format, which uses its toString.
     */
    private TrackedObject requireFound(TrackedObject trackedObject, boolean returnNullIfNotFound, String name, TrackedObjectType objectType) {
        if (trackedObject == null && !returnNullIfNotFound) {
            throw new ApplicationException(String.format("Cannot find %s with name %s", objectType, name));
        }
        return trackedObject;
    }
}
