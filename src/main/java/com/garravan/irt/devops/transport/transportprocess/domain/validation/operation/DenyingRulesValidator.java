/*
 * Checks transports and tickets against the denying and exclusion rules of their landscape. For a
 * transport, it loads tags on the source objects and asks both filtering services which objects
 * match. It then records an error on each matching transport item and on the overall validation
 * result. For tickets, it checks the attached objects of each ticket against the denying rules
 * only, and throws on the first ticket that has denied objects.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.ExclusionRulesFilteringService;
import com.garravan.irt.devops.transport.validation.TransportValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Objects whose transport the landscape denies, or whose type it cannot transport, make tickets
 * and transports invalid.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DenyingRulesValidator {

    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final ExclusionRulesFilteringService exclusionRulesFilteringService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketDao ticketDao;

    /**
     * Marks the transport invalid instead of throwing, so every offending item gets its own error.
     */
    public void requireThatTransportDoesntHaveDeniedOrExcludedObjects(TransportValidationResult transportValidationResult, Transport transport, boolean batchMode) {
        List<TransportItem> sourceTransportItems = transport.getSourceTransportItems();
        List<TrackedObject> trackedObjects = sourceTransportItems.stream()
            .map(TransportItem::getTrackedObject)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(ArrayList::new));
        // A transport whose items carry no tracked objects leaves the validation result as it was.
        if (trackedObjects.isEmpty()) {
            return;
        }
        // Tags are loaded onto the objects before either filter runs, so both filters see them.
        trackedObjectModelInitializationService.initTags(trackedObjects, transport.getOrganizationId(), batchMode);
        // Each filter gets a fresh copy of the list, so nothing a filter does to its argument
        // reaches the other filter or trackedObjects. No group ids are passed; denying rules take
        // the Landscape, exclusion rules only its id.
        List<TrackedObject> deniedObjects = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
            new ArrayList<>(trackedObjects), null, transport.getLandscape(), batchMode);
        List<TrackedObject> excludedObjects = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
            new ArrayList<>(trackedObjects), null, transport.getLandscapeId(), batchMode);
        // Matches are kept as tracked object ids, and the loop below maps them back to items
        // through getTrackedObjectId.
        Set<String> deniedIds = deniedObjects.stream().map(TrackedObject::getId).collect(Collectors.toSet());
        Set<String> excludedIds = excludedObjects.stream().map(TrackedObject::getId).collect(Collectors.toSet());
        for (TransportItem transportItem : sourceTransportItems) {
            String trackedObjectId = transportItem.getTrackedObjectId();
            // Denial wins: an object that is both denied and excluded gets only the denying-rule
            // message.
            String error = deniedIds.contains(trackedObjectId) ? "Transport of the object is denied by the landscape's denying rules"
                : excludedIds.contains(trackedObjectId) ? "The object type cannot be transported in this landscape" : null;
            if (error != null) {
                // The error goes onto the item's own validation errors and, prefixed with the
                // object name, onto the transport result, for example "Orders: The object type
                // cannot be transported in this landscape".
                transportItem.getDeserializedAdditionalData().getValidationErrors().add(error);
                transportValidationResult.setValid(false);
                transportValidationResult.getValidationErrors().add(String.format("%s: %s", transportItem.getTrackedObject().getName(), error));
            }
        }
    }

    /**
     * Unlike the transport check, this throws an ApplicationException on the first failing ticket
     * and does not apply exclusion rules.
     */
    public void requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<String> ticketIds, String organizationId) {
        // Every lookup in this method runs with batch mode off.
        boolean batchMode = false;
        for (String ticketId : ticketIds) {
            Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
            // A ticket id that is unknown within the organization fails the whole check.
            if (ticket == null) {
                throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
            }
            // Only objects flagged as attached to the ticket are checked; Boolean.TRUE.equals
            // treats a null flag as not attached, and a ticket with no attached objects is
            // skipped.
            List<TrackedObject> attachedObjects = ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(ticketId, true, organizationId, batchMode).stream()
                .filter(trackedObject -> Boolean.TRUE.equals(trackedObject.getAttachedToTicket()))
                .collect(Collectors.toCollection(ArrayList::new));
            if (attachedObjects.isEmpty()) {
                continue;
            }
            // The denying rules come from the ticket's main landscape.
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMainLandscapeId(), organizationId, batchMode);
            // An empty set of source tracked object group ids is passed as null, the same value
            // the transport check uses.
            List<TrackedObject> deniedObjects = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                attachedObjects, ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().isEmpty()
                    ? null
                    : ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(),
                landscape, batchMode);
            if (!deniedObjects.isEmpty()) {
                // The message names the ticket by technical id and lists every denied object's
                // name, for example "Ticket T1 has objects whose transport is denied: A, B".
                throw new ApplicationException(String.format(
                    "Ticket %s has objects whose transport is denied: %s",
                    ticket.getTechnicalTicketId(),
                    deniedObjects.stream().map(TrackedObject::getName).collect(Collectors.joining(", "))
                ));
            }
        }
    }
}
