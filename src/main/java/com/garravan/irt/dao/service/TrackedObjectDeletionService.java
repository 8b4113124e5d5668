/*
 * Removes tracked objects together with their links to other tracked objects, the unique keys of
 * their groups, and the blob entries named by their payload ids. Whole groups can be removed,
 * either named directly or found through an agent. A single version can also be cut out of its
 * version chain, with its neighbours joined to each other. Each path deletes links first, then
 * unique keys where a whole group goes, then the objects, then their blob entries.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deleting tracked objects takes their links, unique keys and payloads with them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectDeletionService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The agent lookup and every delete run in one Spring transaction, because the group deletion
     * is called from inside this method. A runtime failure in any step rolls all of them back.
     */
    @Transactional
    public void deleteWithRelatingObjectsByAgentId(String agentId, String organizationId) {
        // Each object of the agent adds its group id, and distinct keeps one per group. Deleting
        // by group then removes every version in these groups, not only the objects this search
        // returned.
        List<String> groupIds = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).agentId(agentId).build(),
                false
            )
            .stream()
            .map(TrackedObject::getGroupId)
            .distinct()
            .toList();
        // Batch mode is always false on this path.
        deleteTrackedObjectsWithRelatedObjectsByGroupIds(groupIds, organizationId, false);
    }

    /**
     * Deletes every version of the groups. Returns the number of deleted objects.
     */
    public int deleteTrackedObjectsWithRelatedObjectsByGroupIds(List<String> groupIds, String organizationId, boolean batchMode) {
        // Null or empty groups make no query and report 0 deleted.
        if (CollectionUtils.isEmpty(groupIds)) {
            return 0;
        }
        // All versions of the groups are read first, because links and payloads are removed by
        // object id, not by group.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).groupIds(new ArrayList<>(groupIds)).build(),
            batchMode
        );
        List<String> ids = trackedObjects.stream().map(TrackedObject::getId).toList();
        // Links are removed in both directions: links where a deleted object is the child, and
        // links where it is the parent.
        trackedObjectDao.deleteTrackedObjectLinksByChildIds(ids, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(ids, batchMode);
        trackedObjectDao.deleteTrackedObjectUniqueKeysByGroupIds(new ArrayList<>(groupIds), batchMode);
        // The returned value is the DAO's count of deleted rows, which need not equal ids.size(),
        // the number the log line reports.
        int deleted = trackedObjectDao.deleteByIds(ids, batchMode);
        // Payload ids come from the objects read above, covering both the payload and the internal
        // payload id of each object.
        blobStoreEntryDao.deleteByIds(payloadIds(trackedObjects), batchMode);
        log.debug("Deleted {} tracked objects of {} groups", ids.size(), groupIds.size());
        return deleted;
    }

    /**
     * Deletes one version; its previous and next versions are linked to each other instead.
     */
    public void deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        // Both neighbours are read before any update so that each can be pointed at the other.
        // Example: deleting B from A->B->C sets A.next to C and C.previous to A. Deleting the head
        // A of A->B sets B.previous to null.
        TrackedObject previousVersion = trackedObject.getPreviousVersionId() == null
            ? null
            : trackedObjectDao.getByIdAndOrganizationId(trackedObject.getPreviousVersionId(), organizationId, batchMode);
        TrackedObject nextVersion = trackedObject.getNextVersionId() == null
            ? null
            : trackedObjectDao.getByIdAndOrganizationId(trackedObject.getNextVersionId(), organizationId, batchMode);
        if (previousVersion != null) {
            previousVersion.setNextVersionId(nextVersion == null ? null : nextVersion.getId());
            trackedObjectDao.update(previousVersion, batchMode);
        }
        if (nextVersion != null) {
            nextVersion.setPreviousVersionId(previousVersion == null ? null : previousVersion.getId());
            trackedObjectDao.update(nextVersion, batchMode);
        }
        List<String> ids = List.of(trackedObject.getId());
        trackedObjectDao.deleteTrackedObjectLinksByChildIds(ids, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(ids, batchMode);
        // Unique keys are deleted by group, so this happens only when neither neighbour was found,
        // which treats the object as the last version left in its group.
        if (previousVersion == null && nextVersion == null) {
            trackedObjectDao.deleteTrackedObjectUniqueKeysByGroupIds(List.of(trackedObject.getGroupId()), batchMode);
        }
        trackedObjectDao.deleteByIds(ids, batchMode);
        blobStoreEntryDao.deleteByIds(payloadIds(List.of(trackedObject)), batchMode);
    }

    /**
     * Collects both payload id fields of every object, dropping nulls and duplicates. Empty input
     * gives an empty list, which is still passed to deleteByIds.
     */
    private List<String> payloadIds(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .flatMap(trackedObject -> Stream.of(trackedObject.getPayloadId(), trackedObject.getInternalPayloadId()))
            .filter(Objects::nonNull)
            .distinct()
            .toList();
    }
}
