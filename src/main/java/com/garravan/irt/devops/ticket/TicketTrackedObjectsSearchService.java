/*
 * Resolves the tracked objects linked to a ticket and marks each with whether and when it is
 * attached. Links come from TicketDao; their tracked-object ids become search criteria for a
 * search service or DAO, and each result is paired back to its link by id. The latest-version path
 * groups results by group id, keeps the highest revision per group and nests older revisions under
 * it as child objects. The target filter reuses that grouped list, unfolding the children of
 * integration advisory objects before filtering by attachment, registry and landscape.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsSearchService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final LandscapeDao landscapeDao;

    /**
     * Delegates with batchMode set to false.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId) {
        return getTrackedObjectsByTicketId(ticketId, organizationId, false);
    }

    /**
     * Returns one latest-version object per group, with older revisions nested as children, not
     * the flat list of linked versions.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        log.debug("#getTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode): {}, {}, {}",
                ticketId, organizationId, batchMode);
        return findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode);
    }

    /**
     * Unlike findTrackedObjectsForTicket, this queries trackedObjectDao directly, narrows the
     * search by agent id and drops objects whose link is not attached instead of only flagging
     * them.
     */
    public List<TrackedObject> getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(
            String ticketId,
            String agentId,
            String organizationId
    ) {
        log.debug("#getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(String ticketId, String agentId, String organizationId): {}, {}, {}",
            ticketId, agentId, organizationId);
        boolean batchMode = false;
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, false);
        // Collecting into a set means an id linked more than once is searched only once.
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        List<TrackedObject> attachedTrackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            // Each result was searched by a linked id, so its link is looked up by that same id.
            if (trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).isAttached()) {
                trackedObject.setAttachedToTicket(true);
                trackedObject.setAttachedToTicketAt(
                    trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).getAttachedAt()
                );
                attachedTrackedObjects.add(trackedObject);
            }
        }
        return attachedTrackedObjects;
    }


    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, String organizationId, boolean batchMode) {
        return findLatestTrackedObjectsForTicket(ticketId, false, organizationId, batchMode);
    }

    /**
     * initTags is passed through to the search service; the grouping below does not depend on it.
     */
    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TrackedObject> trackedObjects = findTrackedObjectsForTicket(ticketId, initTags, organizationId, batchMode);
        List<TrackedObject> latestVersions = new ArrayList<>();
        // Keys are group ids and getSelf makes the values the objects themselves, so each list
        // holds every linked revision of one group.
        Map<String, List<TrackedObject>> groupIdToTrackedObjectLinks =
                Utils.buildMultiValueMapFromList(
                        trackedObjects,
                        TrackedObject::getGroupId,
                        TrackedObject::getSelf
                );
        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjectLinks.entrySet()) {
            List<TrackedObject> trackedObjectsGroup = entry.getValue();
            // Sorting is descending with nulls last, so revisions 3, null, 5 end up ordered 5, 3,
            // null.
            trackedObjectsGroup.sort(
                    Comparator.comparing(
                            TrackedObject::getRevision,
                            Comparator.nullsLast(Comparator.reverseOrder())
                    )
            );
            // With revisions 5, 3 and null, the object with revision 5 is returned and the other
            // two become its children.
            TrackedObject latestTrackedObjectVersion = trackedObjectsGroup.get(0);
            if (trackedObjectsGroup.size() > 1) {
                // This mutates the returned object's own child list in place, adding every
                // revision after the head.
                latestTrackedObjectVersion.getChildObjects().addAll(trackedObjectsGroup.subList(1, trackedObjectsGroup.size()));
            }
            // The result holds one object per group, in map iteration order rather than by
            // revision.
            latestVersions.add(latestTrackedObjectVersion);
        }
        return latestVersions;
    }

    /**
     * Returns every linked version as a flat list; each object gets the attached flag and attach
     * time of its own link, so unattached objects are kept and flagged rather than removed.
     */
    public List<TrackedObject> findTrackedObjectsForTicket(String ticketId, boolean initTags, String organizationId, boolean batchMode) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, initTags, batchMode);
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        for (TrackedObject trackedObject : trackedObjects) {
            trackedObject.setAttachedToTicket(trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).isAttached());
            trackedObject.setAttachedToTicketAt(
                trackedObjectVersionIdToLinkWithTicketMap.get(trackedObject.getId()).getAttachedAt()
            );
        }
        return trackedObjects;
    }


    public List<TrackedObject> findAttachedTargetNonIrtTrackedObjectsByTicketId(String ticketId, String organizationId, boolean batchMode) {
        // The ticket is needed both for its main landscape and for its stored source group ids,
        // which the filter reads.
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        // Short-circuiting skips the landscape lookup when the ticket has no main landscape, and
        // the flag is then false.
        boolean isLandscapeIdempotent = ticket.getMainLandscapeId() != null &&
            isLandscapeIdempotent(ticket.getMainLandscapeId(), organizationId, batchMode);

        // The kept objects must be attached (a null flag counts as not attached) and outside the
        // IRT registry. They must also be either security content on an idempotent main landscape
        // or in a group that is not one of the ticket's source groups.
        return getTrackedObjectsByTicketId(ticketId, organizationId, batchMode).stream()
            .flatMap(
                object -> {
                    // Children here are the older revisions nested by the latest-version grouping;
                    // only for integration advisory objects are they filtered alongside their
                    // parent, while other types contribute only their latest revision.
                    if (TrackedObjectType.isIntegrationAdvisoryObject(object.getObjectType())) {
                        return Stream.concat(Stream.of(object), object.getChildObjects().stream());
                    }

                    return Stream.of(object);
                }
            )
            .filter(
                trackedObject -> Boolean.TRUE.equals(trackedObject.getAttachedToTicket())
                    && !trackedObject.getRegistryType().equals(RegistryType.IRT_REGISTRY)
                    && (
                    isSecurityContentAndLandscapeIdempotent(trackedObject, isLandscapeIdempotent)
                        || isNotSourceTrackedObject(trackedObject, ticket)
                )
            ).collect(Collectors.toList());
    }

    /**
     * The landscape is fetched scoped to the organization and only its idempotent flag is used.
     */
    private boolean isLandscapeIdempotent(String landscapeId, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        return landscape.isIdempotent();
    }

    private boolean isSecurityContentAndLandscapeIdempotent(TrackedObject trackedObject, boolean isLandscapeIdempotent) {
        // Both conditions must hold: a security content object on a non-idempotent landscape fails
        // here but can still pass through the source-group check.
        return trackedObject.getRegistryType().equals(RegistryType.SECURITY_CONTENT) && isLandscapeIdempotent;
    }

    private boolean isNotSourceTrackedObject(TrackedObject trackedObject, Ticket ticket) {
        // Membership is tested by group id, so every revision of a source object's group counts as
        // a source.
        return !ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId());
    }
}
