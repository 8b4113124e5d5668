/*
 * Loads related data for transports from the DAOs and the user search service, attaches it to the
 * given objects in place, and works out which landscape item a transport can be imported to,
 * rolled back from or completed on. Each public method runs its own queries and keeps no state
 * between calls beyond the injected collaborators. initDependentObjectsForTransportItems first
 * runs the flag computation and then links each item to its landscape item and tracked object.
 * checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport reads the tracked
 * objects already set on the transport items, so one of the tracked-object initializers must run
 * before it.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TransportShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.IMPORTED_SUCCESSFULLY;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.NOT_IMPORTED_YET;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.OBJECT_NOT_FOUND;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.REVERTED;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.REVERT_FAILED;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.SKIPPED;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.SYNCHRONIZATION_REQUIRED;
import static com.garravan.irt.common.model.enumeration.TransportItemStatus.UPLOADED_TO_CHANGELIST;
import static com.garravan.irt.common.model.enumeration.TransportType.WEB_SERVICE;

@Slf4j
@Service
@RequiredArgsConstructor
public class TransportModelInitializationService {

    private final TransportDao transportDao;

    private final TicketDao ticketDao;

    private final TrackedObjectDao trackedObjectDao;

    private final UserSearchService userSearchService;

    /**
     * Replaces the transport's ticket list with a single search scoped to the transport's
     * organization, using the ticket ids linked to this transport.
     */
    public void initTickets(Transport transport) {
        List<String> ticketIds = transportDao.getTicketIdsByTransportId(transport.getId());
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(transport.getOrganizationId());
        ticketSearchCriteria.setTicketIds(ticketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria);
        transport.setTickets(tickets);
    }

    /**
     * Batch variant: one link query and at most one ticket query for the whole list, instead of
     * two queries per transport.
     */
    public void initTickets(List<Transport> transports, String organizationId) {
        // Groups link rows by transport id, e.g. links (A,t1), (A,t2), (B,t2) give A -> [t1, t2]
        // and B -> [t2].
        Map<String, List<String>> transportIdToTicketIdsMap = transportDao.selectTransportToTicketLinksByTransportIds(transports.stream().map(AbstractEntity::getId).toList()).stream()
                .collect(Collectors.groupingBy(TransportToTicketLink::getTransportId, Collectors.mapping(TransportToTicketLink::getTicketId, Collectors.toList())));
        // Inverse index from ticket id to every transport that links it, so one fetched ticket can
        // be added to several transports.
        Map<String, List<Transport>> ticketIdToTransports = new HashMap<>();
        for (Transport transport : transports) {
            // Resets the list first, so a transport with no links ends with an empty list and the
            // loop below only ever appends.
            transport.setTickets(new ArrayList<>());
            List<String> ticketIds = transportIdToTicketIdsMap.getOrDefault(transport.getId(), new ArrayList<>());
            for (String ticketId : ticketIds) {
                if (!ticketIdToTransports.containsKey(ticketId)) {
                    ticketIdToTransports.put(ticketId, new ArrayList<>());
                }
                ticketIdToTransports.get(ticketId).add(transport);
            }
        }
        // With no links at all, the ticket search is skipped. With A -> [t1, t2] and B -> [t2],
        // one search for t1 and t2 runs, and t2 is added to both A and B.
        if (!ticketIdToTransports.isEmpty()) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIdToTransports.keySet()));
            ticketDao.searchByCriteria(ticketSearchCriteria).forEach(ticket ->
                    ticketIdToTransports.get(ticket.getId()).forEach(transport ->
                            transport.getTickets().add(ticket))
            );
        }
    }

    /**
     * Sets the tracked object on each item from one search over all distinct non-null tracked
     * object ids; batchMode is passed straight to the DAO search.
     */
    public void initTrackedObjectsForTransportItems(List<TransportItem> transportItems, String organizationId, boolean batchMode) {
        log.debug("#initTrackedObjectsForTransportItems(List<TransportItem> transportItems, String organizationId, boolean batchMode): {} entries, {}, {}", CollectionUtils.size(transportItems), organizationId, batchMode);
        // Null or empty input returns before any query is built.
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        Map<String, TrackedObject> idToTrackedObjectMap = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                        .trackedObjectIds(transportItems.stream()
                                .map(TransportItem::getTrackedObjectId)
                                .filter(Objects::nonNull)
                                .distinct()
                                .collect(Collectors.toList()))
                        .build(),
                batchMode
        ).stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        // Items with a null id are left untouched; an id the search did not return sets the
        // tracked object to null.
        for (TransportItem transportItem : transportItems) {
            if (transportItem.getTrackedObjectId() != null) {
                transportItem.setTrackedObject(idToTrackedObjectMap.get(transportItem.getTrackedObjectId()));
            }
        }
    }

    /**
     * Runs the import, rollback and completion flag computation on the transport's landscape
     * first, then attaches each item's landscape item and tracked object by id.
     */
    public void initDependentObjectsForTransportItems(Transport transport, String organizationId, boolean completingTransport) {
        Landscape landscape = transport.getLandscape();
        detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, completingTransport);

        Map<String, LandscapeItem> landscapeItemsMap = buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);
        // Unlike initTrackedObjectsForTransportItems, this search passes false for the DAO's
        // boolean flag and does not filter nulls or duplicates from the id list.
        List<String> trackedObjectIds = getValuesList(transport.getTransportItems(), TransportItem::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        Map<String, TrackedObject> trackedObjectsMap = buildIdToObjectMap(trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false), AbstractEntity::getId);

        for (TransportItem transportItem : transport.getTransportItems()) {
            transportItem.setLandscapeItem(landscapeItemsMap.get(transportItem.getLandscapeItemId()));
            transportItem.setTrackedObject(trackedObjectsMap.get(transportItem.getTrackedObjectId()));
            // Only items whose additional data lists unresolved security content references get a
            // message; it joins their readable forms with ", ".
            if (CollectionUtils.isNotEmpty(transportItem.getDeserializedAdditionalData().getNotFoundSecurityContentReferences())) {
                String securityContentValidationErrors = String.format(
                        "The following security content references are not found on the system: %s",
                        StringUtils.join(transportItem.getDeserializedAdditionalData().getReadableNotFoundSecurityContentReferences(), ", ")
                );
                transportItem.setSecurityContentValidationErrors(
                        securityContentValidationErrors
                );
            }
        }
    }

    /**
     * Fills the list of other transports sharing this transport's batch id, excluding the
     * transport itself; with no batch id the existing list is left as is.
     */
    public void initTransportsWithTheSameBatchId(Transport transport) {
        if (transport.getBatchId() == null) {
            return;
        }
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
        transportSearchCriteria.setBatchId(transport.getBatchId());
        // Each matching transport except this one, compared by id, is reduced to a
        // TransportShortInfo.
        List<TransportShortInfo> transportsWithTheSameBatchId = transportDao.searchByCriteria(transportSearchCriteria).stream()
                .filter(currentTransport -> !transport.getId().equals(currentTransport.getId()))
                .map(TransportShortInfo::new)
                .collect(Collectors.toList());
        transport.setTransportsWithTheSameBatchId(transportsWithTheSameBatchId);
    }

    /**
     * Rewrites the caller's list in place so that CTS_CHILD transports on the PRO platform
     * disappear from the top level and hang under their CTS_ROOT parents instead. Transports on
     * other platforms and of other types stay in place, keeping their order.
     */
    public void filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(List<Transport> transports) {
        // Built from the full input before filtering, so a child that is present in the input is
        // reused as the same instance under its root rather than loaded again.
        Map<String, Transport> idToTransportMap = Utils.buildMapFromList(transports, AbstractEntity::getId, Transport::getSelf);
        List<Transport> rootTransports = new ArrayList<>();
        for (Transport transport : transports) {
            // Every transport must have a landscape here; the platform check reads it without a
            // null guard.
            boolean isPiTransport = Platform.PRO.equals(transport.getLandscape().getPlatform());
            if (!isPiTransport || !TransportType.CTS_CHILD.equals(transport.getTransportType())) {
                rootTransports.add(transport);
            }
            // Child ids come from the DAO; children missing from the input are fetched one by one.
            // They are appended to whatever child list the root already holds.
            if (isPiTransport && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId());
                for (String childTransportId : ctsChildTransportIds) {
                    if (idToTransportMap.containsKey(childTransportId)) {
                        transport.getCtsChildTransports().add(idToTransportMap.get(childTransportId));
                    } else {
                        transport.getCtsChildTransports().add(transportDao.getByIdAndOrganizationId(childTransportId, transport.getOrganizationId()));
                    }
                }
            }
        }
        // Clearing and refilling keeps the caller's list reference while replacing its contents
        // with the root transports only.
        transports.clear();
        transports.addAll(rootTransports);
    }

    /**
     * Resolves creator, importer and reviewer technical ids to display names for each transport
     * and for its CTS children, using a single user lookup per call.
     */
    public void initUserDisplayedNames(List<Transport> transports, String organizationId) {
        // Collectors.toMap throws if two users share a technical id or a user has a null name.
        Map<String, String> userTechnicalIdToUserName = userSearchService.getUsersAndClients(organizationId)
                .stream()
                .collect(Collectors.toMap(AuthorizedUser::getTechnicalId, AuthorizedUser::getName));
        transports.forEach(transport -> {
            fillDisplayedNames(transport, userTechnicalIdToUserName);
            if (!transport.getCtsChildTransports().isEmpty()) {
                transport.getCtsChildTransports().forEach(ctsChildTransport -> fillDisplayedNames(ctsChildTransport, userTechnicalIdToUserName));
            }
        });
    }

    /**
     * Walks the landscape items in order, treating index 0 as the source and every later item as a
     * target. It sets each target's import, rollback and completion flags from the statuses of its
     * transport items, and copies the chosen item ids and true flags onto the transport. Items are
     * grouped by landscape item id, so a target is expected to have an entry in that grouping.
     */
    public void detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(Landscape landscape, Transport transport, boolean completingTransport) {
        Map<String, List<TransportItem>> landscapeItemIdToTransportItems = buildMultiValueMapFromList(transport.getTransportItems(),
                TransportItem::getLandscapeItemId,
                TransportItem::getSelf
        );
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        // A transport with no items leaves every flag, including the source item's, untouched.
        if (MapUtils.isEmpty(landscapeItemIdToTransportItems)) {
            return;
        }
        // The source item can never be imported to or rolled back.
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);
        sourceLandscapeItem.setPossibilityToImportTo(false);
        sourceLandscapeItem.setPossibilityToRollback(false);
        boolean hasRevertedTransportItem = false;
        // Any REVERTED or REVERT_FAILED item on any target blocks importing to every target below;
        // the labelled break stops the scan at the first one.
        targetLandscapeItemsLoop:
        for (LandscapeItem landscapeItem : landscape.getTargetLandscapeItems()) {
            for (TransportItem transportItem : landscapeItemIdToTransportItems.get(landscapeItem.getId())) {
                if (Arrays.asList(REVERTED, REVERT_FAILED).contains(transportItem.getStatus())) {
                    hasRevertedTransportItem = true;
                    break targetLandscapeItemsLoop;
                }
            }
        }
        // Tracks the last target that allowed rollback, so the loop after the walk can clear
        // earlier ones.
        int indexOfLastLandscapeItemWithPossibilityToRollback = -1;
        for (int i = 1; i < landscapeItems.size(); i++) {
            LandscapeItem currentLandscapeItem = landscapeItems.get(i);
            List<TransportItem> transportItemsForCurrentLandscapeItem = landscapeItemIdToTransportItems.get(currentLandscapeItem.getId());
            boolean possibleToImportTo = false;
            boolean possibilityToRollback = false;
            boolean allTransportItemsAlreadyImported = true;
            boolean allTransportItemsSkipped = true;
            boolean allTransportItemsRequireSynchronization = true;
            boolean hasUploadedToChangelistTransportItem = false;
            // One pass derives all per-item facts. Any status outside the seven listed makes the
            // item directly importable. "Already imported" also accepts
            // HANDLED_BY_ANOTHER_TRANSPORT. Rollback needs an imported or not-found item, and on
            // PRO only WEB_SERVICE transports qualify.
            for (TransportItem transportItemForCurrentLandscapeItem : transportItemsForCurrentLandscapeItem) {
                if (!Arrays.asList(
                        IMPORTED_SUCCESSFULLY,
                        SKIPPED_BECAUSE_ALREADY_EXIST,
                        NOT_IMPORTED_YET,
                        SKIPPED,
                        REVERTED,
                        REVERT_FAILED,
                        UPLOADED_TO_CHANGELIST
                ).contains(transportItemForCurrentLandscapeItem.getStatus())) {
                    possibleToImportTo = true;
                }
                if (!Arrays.asList(
                        IMPORTED_SUCCESSFULLY,
                        HANDLED_BY_ANOTHER_TRANSPORT,
                        SKIPPED_BECAUSE_ALREADY_EXIST
                ).contains(transportItemForCurrentLandscapeItem.getStatus())) {
                    allTransportItemsAlreadyImported = false;
                }
                if (!SKIPPED.equals(transportItemForCurrentLandscapeItem.getStatus())) {
                    allTransportItemsSkipped = false;
                }
                if (
                        Arrays.asList(
                                IMPORTED_SUCCESSFULLY,
                                OBJECT_NOT_FOUND
                        ).contains(transportItemForCurrentLandscapeItem.getStatus()) &&
                                (!Platform.PRO.equals(landscape.getPlatform()) || TransportType.WEB_SERVICE.equals(transport.getTransportType()))
                ) {
                    possibilityToRollback = true;
                }
                if (UPLOADED_TO_CHANGELIST.equals(transportItemForCurrentLandscapeItem.getStatus())) {
                    hasUploadedToChangelistTransportItem = true;
                }
                if (!SYNCHRONIZATION_REQUIRED.equals(transportItemForCurrentLandscapeItem.getStatus())) {
                    allTransportItemsRequireSynchronization = false;
                }
            }
            // Both flags start true, so a target with no items counts as all imported and all
            // skipped.
            currentLandscapeItem.setAllTransportItemsAlreadyImported(allTransportItemsAlreadyImported);
            currentLandscapeItem.setAllTransportItemsSkipped(allTransportItemsSkipped);

            // Import is considered only while the transport is IN_PROGRESS, with no reverted item
            // on any target, no item uploaded to a changelist on this target, and not every item
            // awaiting synchronization; otherwise it is forced false.
            if (TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && !hasRevertedTransportItem && !hasUploadedToChangelistTransportItem && !allTransportItemsRequireSynchronization) {
                // A target whose items all sit in the listed done or pending states becomes
                // importable only when the previous item in order is ready. That holds if it has a
                // source item, if all its items share one status among IMPORTED_SUCCESSFULLY,
                // SKIPPED_BECAUSE_ALREADY_EXIST and SKIPPED, or if its statuses are exactly
                // IMPORTED_SUCCESSFULLY plus SKIPPED_BECAUSE_ALREADY_EXIST. For example, a
                // previous set of {IMPORTED_SUCCESSFULLY, SKIPPED} does not qualify.
                if (!allTransportItemsAlreadyImported && !allTransportItemsSkipped && !possibleToImportTo) {
                    LandscapeItem previousLandscapeItem = landscapeItems.get(i - 1);
                    List<TransportItem> transportItemsForPreviousLandscapeItem = landscapeItemIdToTransportItems.get(previousLandscapeItem.getId());
                    boolean hasSourceTransportItem = getValuesSet(transportItemsForPreviousLandscapeItem, TransportItem::isSourceTransportItem).contains(true);
                    Set<TransportItemStatus> previousTransportItemStatuses = getValuesSet(transportItemsForPreviousLandscapeItem, TransportItem::getStatus);
                    if (hasSourceTransportItem ||
                            (
                                    previousTransportItemStatuses.size() == 1 && (
                                            previousTransportItemStatuses.contains(IMPORTED_SUCCESSFULLY) ||
                                                    previousTransportItemStatuses.contains(SKIPPED_BECAUSE_ALREADY_EXIST) ||
                                                    previousTransportItemStatuses.contains(SKIPPED)
                                    )
                            ) ||
                            (
                                    previousTransportItemStatuses.size() == 2 &&
                                            previousTransportItemStatuses.contains(IMPORTED_SUCCESSFULLY) &&
                                            previousTransportItemStatuses.contains(SKIPPED_BECAUSE_ALREADY_EXIST)
                            )
                    ) {
                        possibleToImportTo = true;
                    }

                }
                currentLandscapeItem.setPossibilityToImportTo(possibleToImportTo);
            } else {
                currentLandscapeItem.setPossibilityToImportTo(false);
            }

            // For binary landscapes this overrides the decision above: a fully imported or fully
            // skipped target stays importable while completing an IN_PROGRESS transport.
            if (landscape.isBinary() && (allTransportItemsAlreadyImported || allTransportItemsSkipped) && TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && completingTransport) {
                currentLandscapeItem.setPossibilityToImportTo(true);
            }
            if (landscape.isBinary() && (allTransportItemsAlreadyImported || allTransportItemsSkipped) && TransportStatus.IN_PROGRESS.equals(transport.getStatus())) {
                currentLandscapeItem.setPossibilityToCompleteTransport(true);
            } else {
                currentLandscapeItem.setPossibilityToCompleteTransport(false);
            }

            // A valid WEB_SERVICE transport to the PI integration directory with a created
            // changelist can be completed on any target of a binary PI landscape, whatever its
            // item statuses.
            if (landscape.isBinary() && landscape.getPlatform().isPi()
                    && transport.getDeserializedAdditionalData().getRegistryType() == RegistryType.INTEGRATION_DIRECTORY
                    && transport.getTransportType() == WEB_SERVICE
                    && transport.getValid() == Boolean.TRUE
                    && transport.getDeserializedAdditionalData().getCreatedChangelistToActivate() != null
            ) {
                currentLandscapeItem.setPossibilityToCompleteTransport(true);
            }

            // Rollback is offered only for an active transport that is not CREATED, REVERTED,
            // CANCELED or DECLINED; each rollbackable target overwrites the transport's rollback
            // target, so the last one in order wins.
            if (!Arrays.asList(TransportStatus.CREATED, TransportStatus.REVERTED, TransportStatus.CANCELED, TransportStatus.DECLINED).contains(transport.getStatus()) && transport.isActive()) {
                currentLandscapeItem.setPossibilityToRollback(possibilityToRollback);
                if (possibilityToRollback) {
                    indexOfLastLandscapeItemWithPossibilityToRollback = i;
                    transport.setLandscapeItemIdToRollback(currentLandscapeItem.getId());
                    transport.setPossibleToRollback(true);
                }
            } else {
                currentLandscapeItem.setPossibilityToRollback(false);
            }
            // The transport's import and completion targets are also overwritten per item, so each
            // ends as the last qualifying target. These transport flags are only ever set to true
            // here, never reset to false.
            if (currentLandscapeItem.isPossibilityToImportTo() && Boolean.TRUE.equals(transport.getValid())) {
                transport.setLandscapeItemIdToImportTo(currentLandscapeItem.getId());
                transport.setPossibleToImport(true);
            }
            if (currentLandscapeItem.isPossibilityToCompleteTransport()) {
                transport.setLandscapeItemIdToCompleteTransport(currentLandscapeItem.getId());
                transport.setPossibleToCompleteTransport(true);
            }
        }
        // Clears rollback on every target before the last rollbackable one. For example, with
        // rollback found at indices 1 and 3, the last index is 3, indices 1 and 2 are cleared, and
        // only 3 keeps it.
        for (int ind = 1; ind < indexOfLastLandscapeItemWithPossibilityToRollback; ind++) {
            landscapeItems.get(ind).setPossibilityToRollback(false);
        }
    }

    /**
     * Compares the objects linked to the real transport's tracked object with the tracked objects
     * of the IRT transport's SOURCE items. It records each linked one that is absent, either as a
     * found tracked object or, when none exists on the source agent, as a bare id.
     */
    public void checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(Transport transport, String organizationId) {
        String sourceAgentId = transport.getLandscape().getSourceAgentId();
        List<TrackedObject> transportTrackedObjects = getTransportTrackedObjects(transport, sourceAgentId, organizationId);
        // With several matches only the first is used; with none there is nothing to compare
        // against, so the check ends.
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            return;
        }
        TrackedObject transportTrackedObject = transportTrackedObjects.get(0);

        List<String> externalVersionAndSwcIds = getExternalVersionAndSwcIdsOfSourceTransportItems(transport);
        List<String> externalVersionAndSwcIdsNotAddedToIrtTransport = getExternalVersionAndSwcIdsNotAddedToIrtTransport(transportTrackedObject, externalVersionAndSwcIds);

        // Nothing is queried or recorded when every linked id is already covered.
        if (CollectionUtils.isEmpty(externalVersionAndSwcIdsNotAddedToIrtTransport)) {
            return;
        }

        Map<String, TrackedObject> externalVersionAndSwcIdsToTrackedObjectNotAddedToIrtTransport =
                getExternalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport(externalVersionAndSwcIdsNotAddedToIrtTransport, sourceAgentId, organizationId);
        handleExternalVersionAndSwcIdsNotAddedToIrtTransport(transport, externalVersionAndSwcIdsNotAddedToIrtTransport, externalVersionAndSwcIdsToTrackedObjectNotAddedToIrtTransport);
    }

    /**
     * Only names found in the lookup are written, so unknown or null ids keep whatever display
     * name the transport already had.
     */
    private void fillDisplayedNames(Transport transport, Map<String, String> userTechnicalIdToUserName) {
        String createdByName = userTechnicalIdToUserName.get(transport.getCreatedBy());
        if (createdByName != null) {
            transport.setCreatedByDisplayedName(createdByName);
        }
        String importedByName = userTechnicalIdToUserName.get(transport.getImportedBy());
        if (importedByName != null) {
            transport.setImportedByDisplayedName(importedByName);
        }
        String assignedReviewerName = userTechnicalIdToUserName.get(transport.getAssignedReviewer());
        if (assignedReviewerName != null) {
            transport.setAssignedReviewerDisplayedName(assignedReviewerName);
        }
    }

    /**
     * Searches the source agent for the latest non-deleted tracked objects whose external id
     * equals the transport's external id.
     */
    private List<TrackedObject> getTransportTrackedObjects(Transport transport, String sourceAgentId, String organizationId) {
        TrackedObjectSearchCriteria transportTrackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        transportTrackedObjectSearchCriteria.setAgentId(sourceAgentId);
        transportTrackedObjectSearchCriteria.setExternalIds(Collections.singletonList(transport.getExternalId()));
        transportTrackedObjectSearchCriteria.setIsLastObjects(true);
        transportTrackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(transportTrackedObjectSearchCriteria, false);
    }

    /**
     * Considers SOURCE items only; those without an attached tracked object are skipped, so
     * results depend on an initializer having run first.
     */
    private List<String> getExternalVersionAndSwcIdsOfSourceTransportItems(Transport transport) {
        List<String> externalVersionAndSwcIds = new ArrayList<>();
        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            if (TransportItemStatus.SOURCE.equals(sourceTransportItem.getStatus()) && sourceTransportItem.getTrackedObject() != null) {
                externalVersionAndSwcIds.add(sourceTransportItem.getTrackedObject().getExternalVersionIdAndSwcId());
            }
        }
        return externalVersionAndSwcIds;
    }

    /**
     * Keeps linked ids that the SOURCE items lack, preserving the linked list's order and any
     * duplicates it contains; the contains check is linear per id.
     */
    private List<String> getExternalVersionAndSwcIdsNotAddedToIrtTransport(TrackedObject transportTrackedObject,
                                                                                                   List<String> externalVersionAndSwcIds) {
        List<String> externalVersionAndSwcIdsNotAddedToIrtTransport = new ArrayList<>();
        for (String externalVersionAndSwcId : transportTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds()) {
            if (!externalVersionAndSwcIds.contains(externalVersionAndSwcId)) {
                externalVersionAndSwcIdsNotAddedToIrtTransport.add(externalVersionAndSwcId);
            }
        }
        return externalVersionAndSwcIdsNotAddedToIrtTransport;
    }

    /**
     * Fetches tracked objects on the source agent for the missing ids and keys them by external
     * version and SWC id, so the caller can look up each missing id directly.
     */
    private Map<String, TrackedObject> getExternalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport
            (List<String> externalVersionAndSwcIdsNotAddedToIrtTransport, String sourceAgentId, String organizationId) {

        TrackedObjectSearchCriteria trackedObjectsNotAddedToIrtTransport = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectsNotAddedToIrtTransport.setAgentId(sourceAgentId);
        trackedObjectsNotAddedToIrtTransport.setExternalVersionAndSwcIds(externalVersionAndSwcIdsNotAddedToIrtTransport);

        return buildIdToObjectMap(
                trackedObjectDao.searchByCriteria(trackedObjectsNotAddedToIrtTransport, false),
                TrackedObject::getExternalVersionIdAndSwcId
        );
    }

    private void handleExternalVersionAndSwcIdsNotAddedToIrtTransport(Transport transport,
                                                            List<String> externalVersionAndSwcIdsNotAddedToIrtTransport,
                                                            Map<String, TrackedObject> externalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport) {
        // An id with a matching tracked object adds that object; an id without one is recorded as
        // text, so each missing id ends up in exactly one of the two transport lists.
        for (String externalVersionAndSwcIdNotUsedInTransport : externalVersionAndSwcIdsNotAddedToIrtTransport) {
            if (externalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport.containsKey(externalVersionAndSwcIdNotUsedInTransport)) {
                transport.getTrackedObjectsNotAddedToIrtTransport().add(externalVersionAndSwcIdToTrackedObjectNotAddedToIrtTransport.get(externalVersionAndSwcIdNotUsedInTransport));
            } else {
                transport.getExternalVersionAndSwcIdsNotAddedToIrtTransport().add(externalVersionAndSwcIdNotUsedInTransport);
            }
        }
    }
}
