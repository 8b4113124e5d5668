package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketDeletionService {

    private final TicketDao ticketDao;

    private final TicketModelInitializationService ticketModelInitializationService;

    /**
     * Tickets in transport or with active transports are refused, so no transport loses its
     * tickets; all tickets are checked before the first one is deleted.
     */
    @Transactional
    public int deleteTickets(List<String> ticketIds, String organizationId) {
        boolean batchMode = false;
        // Every id must resolve within the given organization; one unknown id aborts the whole
        // call before anything is deleted.
        List<Ticket> tickets = ticketIds.stream().map(ticketId -> {
            Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
            if (ticket == null) {
                throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
            }
            return ticket;
        }).toList();
        // Replaces each ticket's transports with only its active ones, so the check below ignores
        // inactive transports.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);
        // Every ticket is checked before any deletion, so one blocked ticket leaves the whole
        // batch untouched.
        for (Ticket ticket : tickets) {
            if (TicketStatus.IN_TRANSPORT.equals(ticket.getStatus()) || !ticket.getTransports().isEmpty()) {
                throw new ApplicationException(String.format(
                    "Ticket %s cannot be deleted because it is in transport or has active transports", ticket.getTechnicalTicketId()));
            }
        }
        // Tracked-object links are removed before the tickets themselves; a ticket with no links
        // skips the delete call.
        for (Ticket ticket : tickets) {
            List<String> trackedObjectIds = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticket.getId(), batchMode).stream()
                .map(TicketToTrackedObjectLink::getTrackedObjectId)
                .toList();
            if (!trackedObjectIds.isEmpty()) {
                ticketDao.deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticket.getId(), trackedObjectIds, batchMode);
            }
        }
        // Deletes by the requested ids, each already resolved to a ticket of this organization
        // above.
        int deletedTicketsNumber = ticketDao.deleteByIds(ticketIds, batchMode);
        log.debug("{} tickets were deleted", deletedTicketsNumber);
        return deletedTicketsNumber;
    }
}
