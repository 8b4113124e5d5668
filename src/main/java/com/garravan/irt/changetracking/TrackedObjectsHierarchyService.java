package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Walks the child links below a tracked object to find the objects of given types it is built
 * from, e.g. the licensable objects of a transport or an integrated configuration.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsHierarchyService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Objects of the searched types are collected and not descended into; objects of the
     * skipped types are neither collected nor descended into. When descendedTypes is given, only
     * objects of those types are descended into. A file transport without child links but with
     * XI references has only phantom links and is reported in the given list.
     */
    public List<TrackedObject> findTrackedObjectsInHierarchy(
        TrackedObject trackedObject,
        Set<String> visitedTrackedObjectIds,
        List<TrackedObjectType> searchedObjectTypes,
        List<TrackedObjectType> descendedObjectTypes,
        List<TrackedObjectType> skippedObjectTypes,
        List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
        boolean batchMode
    ) {
        // Objects are appended here while walking. The visited set and the phantom-link list are
        // filled in place, so a caller reusing the set skips objects already seen in earlier
        // calls.
        List<TrackedObject> foundTrackedObjects = new ArrayList<>();
        // The start object itself is never added to the result, even when its type is searched.
        collect(trackedObject, visitedTrackedObjectIds, searchedObjectTypes, descendedObjectTypes, skippedObjectTypes,
            fileTransportTrackedObjectsHavingOnlyPhantomLinks, foundTrackedObjects, batchMode);
        return foundTrackedObjects;
    }

    private void collect(
        TrackedObject parent,
        Set<String> visitedTrackedObjectIds,
        List<TrackedObjectType> searchedObjectTypes,
        List<TrackedObjectType> descendedObjectTypes,
        List<TrackedObjectType> skippedObjectTypes,
        List<TrackedObject> fileTransportTrackedObjectsHavingOnlyPhantomLinks,
        List<TrackedObject> foundTrackedObjects,
        boolean batchMode
    ) {
        // Links may form cycles (e.g. channels and systems), so each object is visited once.
        if (!visitedTrackedObjectIds.add(parent.getId())) {
            return;
        }
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(parent.getId(), batchMode);
        // Only objects without child links are checked for phantom links. A file transport that
        // has children is never reported.
        if (CollectionUtils.isEmpty(childIds)) {
            if (TrackedObjectType.getFileTransportObjectTypes().contains(parent.getObjectType())
                && CollectionUtils.isNotEmpty(parent.getDeserializedAdditionalData().getXiReferenceMetadataList())) {
                fileTransportTrackedObjectsHavingOnlyPhantomLinks.add(parent);
            }
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(parent.getOrganizationId());
        searchCriteria.setTrackedObjectIds(childIds);
        for (TrackedObject child : trackedObjectDao.searchByCriteria(searchCriteria, batchMode)) {
            TrackedObjectType childType = child.getObjectType();
            // Skipped types are tested first, so a type listed as both skipped and searched is
            // skipped. A null skip list skips nothing, but searchedObjectTypes must not be null.
            if (skippedObjectTypes != null && skippedObjectTypes.contains(childType)) {
                continue;
            }
            if (searchedObjectTypes.contains(childType)) {
                // Marking a found object as visited means it is reported once, even when several
                // parents link to it.
                if (visitedTrackedObjectIds.add(child.getId())) {
                    foundTrackedObjects.add(child);
                }
                continue;
            }
            // A null descend list descends into every type that is neither searched nor skipped.
            if (descendedObjectTypes == null || descendedObjectTypes.contains(childType)) {
                collect(child, visitedTrackedObjectIds, searchedObjectTypes, descendedObjectTypes, skippedObjectTypes,
                    fileTransportTrackedObjectsHavingOnlyPhantomLinks, foundTrackedObjects, batchMode);
            }
        }
    }
}
