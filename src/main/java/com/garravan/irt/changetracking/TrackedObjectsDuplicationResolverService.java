/*
 * Merges duplicate tracked objects of one organization into a single survivor per duplicate group.
 * resolveDuplicates takes each duplicate key from trackedObjectDao.selectDuplicates and loads the
 * matching objects, newest first. The newest object becomes the main one. Tags and attached ticket
 * links of the older objects are moved onto it, and their transport items are repointed to it. The
 * older objects are then deleted by group id. All of this runs inside one Spring transaction, so a
 * runtime exception at any step rolls back the changes made before it.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.migration.v2109.TrackedObjectsDuplicationResolverInterface;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Slf4j
public class TrackedObjectsDuplicationResolverService implements TrackedObjectsDuplicationResolverInterface {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final TagDao tagDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;

    @Transactional
    @Override
    public void resolveDuplicates(String organizationId, boolean batchMode) {
        log.debug("#resolveDuplicates(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);

        List<TrackedObjectDuplicate> trackedObjectDuplicates = trackedObjectDao.selectDuplicates(organizationId, batchMode);
        for (TrackedObjectDuplicate trackedObjectDuplicate : trackedObjectDuplicates) {
            List<TrackedObject> trackedObjects = searchDuplicateTrackedObjects(trackedObjectDuplicate, organizationId, batchMode);
            // CollectionUtils.size returns 0 for null, so a null or empty result is skipped as
            // well. A key whose search now finds a single object has nothing to merge, and that
            // object is left untouched.
            if (CollectionUtils.size(trackedObjects) < 2) {
                continue;
            }

            // The newest object is kept; tags, tickets and transport items of the others are moved to it
            TrackedObject mainTrackedObject = trackedObjects.get(0);
            // Collected once, before the loop, from the main object only. Tickets moved onto it
            // during the loop are added to this list as well.
            List<String> linkedTicketIds = getLinkedTicketIdsForMainTrackedObject(mainTrackedObject, batchMode);

            // Both lists hold only the older objects, from index 1 on; the main object at index 0
            // is never added, so it is never deleted.
            List<TrackedObject> trackedObjectsToDelete = new ArrayList<>();
            List<String> groupIdsToDelete = new ArrayList<>();
            for (int i = 1; i < trackedObjects.size(); i++) {
                TrackedObject currentTrackedObject = trackedObjects.get(i);
                attachTags(mainTrackedObject, currentTrackedObject, batchMode);
                attachTickets(mainTrackedObject, currentTrackedObject, linkedTicketIds, batchMode);

                trackedObjectsToDelete.add(currentTrackedObject);
                groupIdsToDelete.add(currentTrackedObject.getGroupId());
            }

            // Runs once after the loop, so a single query covers every object being removed. It
            // runs before the deletion call, while the older objects' ids are still in place for
            // the lookup.
            updateTransportItems(mainTrackedObject, trackedObjectsToDelete, batchMode);

            // Deletion goes by group id rather than object id, so the whole group of each older
            // object is handed to the deletion service.
            trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsByGroupIds(groupIdsToDelete, organizationId, batchMode);
        }
    }

    /**
     * Builds one criteria per duplicate key: same organization, same agent, and a single combined
     * id made by IrtUtils.joinIds from the external id and swc id. Only objects flagged as last
     * and not deleted are matched.
     */
    private List<TrackedObject> searchDuplicateTrackedObjects(TrackedObjectDuplicate trackedObjectDuplicate, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(trackedObjectDuplicate.getAgentId());
        trackedObjectSearchCriteria.setExternalObjectAndSwcIds(Collections.singletonList(IrtUtils.joinIds(trackedObjectDuplicate.getExternalId(), trackedObjectDuplicate.getSwcId())));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, true, batchMode);
        // newest first
        trackedObjects.sort(Comparator.comparing(TrackedObject::getCreationDate).reversed());
        return trackedObjects;
    }

    /**
     * Only links with isAttached true are collected. Detached links of the main object do not stop
     * the same ticket from being moved onto it from an older object.
     */
    private List<String> getLinkedTicketIdsForMainTrackedObject(TrackedObject mainTrackedObject, boolean batchMode) {
        List<TicketToTrackedObjectLink> firstTicketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(
            mainTrackedObject.getId(), batchMode
        );
        List<String> linkedTicketIds = new ArrayList<>();
        for (TicketToTrackedObjectLink ticketToTrackedObjectLink : firstTicketToTrackedObjectLinks) {
            if (ticketToTrackedObjectLink.isAttached()) {
                linkedTicketIds.add(ticketToTrackedObjectLink.getTicketId());
            }
        }
        return linkedTicketIds;
    }

    /**
     * Tag.contains relies on Tag equality. Each new tag is linked to the main object's group, not
     * to its object id, and is also added to the in-memory tag list. For example, with main tags
     * {A}, a first older object with {A, B} and a second with {B, C}, only B and then C are
     * inserted.
     */
    private void attachTags(TrackedObject mainTrackedObject, TrackedObject currentTrackedObject, boolean batchMode) {
        for (Tag tag : currentTrackedObject.getTags()) {
            if (!mainTrackedObject.getTags().contains(tag)) {
                tagDao.insertTagToTrackedObjectGroupLink(tag.getId(), mainTrackedObject.getGroupId(), batchMode);
                mainTrackedObject.getTags().add(tag);
            }
        }
    }

    /**
     * Links that are not attached, or whose ticket is already on the main object, are left
     * unchanged on the older object here.
     */
    private void attachTickets(TrackedObject mainTrackedObject, TrackedObject currentTrackedObject, List<String> linkedTicketIds, boolean batchMode) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(
            currentTrackedObject.getId(), batchMode
        );
        for (TicketToTrackedObjectLink ticketToTrackedObjectLink : ticketToTrackedObjectLinks) {
            // A ticket moved to the main object is added to the list below, so it is not moved
            // again from another older object.
            if (ticketToTrackedObjectLink.isAttached() && !linkedTicketIds.contains(ticketToTrackedObjectLink.getTicketId())) {
                // The old tracked object id is read before the setter overwrites it. The update
                // changes part of the row's key, so the old id is passed alongside the ticket id
                // for the update to work with.
                String oldTrackedObjectId = ticketToTrackedObjectLink.getTrackedObjectId();
                ticketToTrackedObjectLink.setTrackedObjectId(mainTrackedObject.getId());
                ticketToTrackedObjectLink.setGroupId(mainTrackedObject.getGroupId());
                ticketDao.updateTicketToTrackedObjectLinkIncludingPrimaryKey(
                    ticketToTrackedObjectLink,
                    oldTrackedObjectId,
                    ticketToTrackedObjectLink.getTicketId(),
                    batchMode
                );
                linkedTicketIds.add(ticketToTrackedObjectLink.getTicketId());
            }
        }
    }

    /**
     * Only the tracked object id of each item is changed, one update per item.
     * trackedObjectsToDelete is never empty here, because a group reaches this point only with at
     * least two objects.
     */
    private void updateTransportItems(TrackedObject mainTrackedObject, List<TrackedObject> trackedObjectsToDelete, boolean batchMode) {
        List<TransportItem> transportItems = transportDao.getTransportItemsByTrackedObjectIds(
            Utils.getValuesList(trackedObjectsToDelete, AbstractEntity::getId), batchMode
        );
        for (TransportItem transportItem : transportItems) {
            transportItem.setTrackedObjectId(mainTrackedObject.getId());
            transportDao.updateTransportItem(transportItem, batchMode);
        }
    }

}
