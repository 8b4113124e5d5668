/*
 * Changes existing tickets in two ways: editing their descriptive fields, and reusing a ticket of
 * the next landscape during a transport. Editing loads the ticket, refuses final statuses, copies
 * six fields from the request and validates the merged ticket as an update before saving it. Reuse
 * checks the ticket's landscape and the transport, then attaches the objects through the linking
 * service. The transport history graph is updated only after that attach returns.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.UpdateTicketRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketUpdateService {

    /**
     * Statuses in which a ticket can no longer be edited; any other status allows edits.
     */
    private static final Set<TicketStatus> FINAL_STATUSES = Set.of(TicketStatus.COMPLETED, TicketStatus.CANCELED, TicketStatus.MIGRATED);

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketValidationService ticketValidationService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TransportHistoryEdgeService transportHistoryEdgeService;

    /**
     * Only the descriptive fields can be changed; type, status and landscapes stay as they are.
     */
    @Transactional
    public void updateTicket(UpdateTicketRequest updateTicketRequest, String organizationId) {
        boolean batchMode = false;
        Ticket changes = updateTicketRequest.getTicket();
        // Only the id of the request's ticket is used for lookup; its other fields are read
        // selectively below.
        Ticket ticket = ticketDao.getByIdAndOrganizationId(changes.getId(), organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", changes.getId()));
        }
        if (FINAL_STATUSES.contains(ticket.getStatus())) {
            throw new ApplicationException(String.format("Ticket %s in status %s cannot be updated", ticket.getTechnicalTicketId(), ticket.getStatus()));
        }
        // All six fields are overwritten even when the request leaves them null, so a null
        // assignee email clears the stored one.
        ticket.setName(changes.getName());
        ticket.setDescriptionLog(changes.getDescriptionLog());
        ticket.setAssigneeEmail(changes.getAssigneeEmail());
        ticket.setExternalTicketId(changes.getExternalTicketId());
        ticket.setExternalTicketLink(changes.getExternalTicketLink());
        ticket.setReleaseId(changes.getReleaseId());
        // Validates the merged ticket with creation false, so no license count is checked. The
        // stored type and landscapes are still validated, and an archived main landscape blocks
        // the edit. Validation also sets the loaded landscape on the ticket before it is saved.
        ticketValidationService.validateTicketBeforeCreationOrUpdate(ticket, false, organizationId, batchMode);
        ticketDao.update(ticket, batchMode);
    }

    /**
     * An existing ticket of the next landscape takes over the objects of the transported ticket
     * instead of a new ticket being created for them.
     */
    @Transactional
    public AttachTrackedObjectsResult reuseExistingTicketAsNextTicketForTransport(
        String ticketId,
        List<String> trackedObjectIds,
        String previousTicketId,
        String transportId,
        String targetLandscapeId,
        boolean validateTicketStatus,
        boolean validateObjectLicense,
        String organizationId,
        boolean batchMode
    ) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
        }
        // Objects.equals treats two null landscape ids as a match.
        if (!Objects.equals(ticket.getMainLandscapeId(), targetLandscapeId)) {
            throw new ApplicationException(String.format("Ticket %s doesn't belong to the next landscape of the transport", ticket.getTechnicalTicketId()));
        }
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId);
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", transportId));
        }
        // The objects are attached before the history graph changes, and the attach result is
        // returned unchanged. Both validation flags and the batch mode are passed straight
        // through.
        AttachTrackedObjectsResult result = ticketTrackedObjectsLinkingService.attachTrackedObjects(
            ticketId, trackedObjectIds, previousTicketId, validateTicketStatus, validateObjectLicense, organizationId, batchMode);
        transportHistoryEdgeService.updateGraphDuringNextTicketReuse(ticketId, transport, organizationId, batchMode);
        return result;
    }
}
