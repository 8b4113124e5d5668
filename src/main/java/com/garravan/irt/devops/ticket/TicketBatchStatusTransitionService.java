package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForTicketTransitionSelection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transports started together share a batch id; their tickets should change their status together,
 * so the user is offered all tickets of the batch before a transition.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketBatchStatusTransitionService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TicketStatusTransitionService ticketStatusTransitionService;

    /**
     * The ticket itself comes first, followed by the other tickets of its batch; a single entry
     * means no other ticket is affected.
     */
    public List<TicketDtoForTicketTransitionSelection> getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition) {
        Ticket ticket = loadTicket(ticketId, organizationId);
        List<TicketDtoForTicketTransitionSelection> result = new ArrayList<>();
        result.add(new TicketDtoForTicketTransitionSelection(ticket, ticketTransition, hasTransportInProgress(ticket)));
        for (Ticket relatedTicket : getTicketsOfTheSameBatch(ticket, organizationId).values()) {
            result.add(new TicketDtoForTicketTransitionSelection(relatedTicket, ticketTransition, hasTransportInProgress(relatedTicket)));
        }
        return result;
    }

    public void addTicketWithInProgressTransportationIfExists(
        List<TicketDtoForTicketTransitionSelection> ticketsForTransitionSelection, String ticketId, TicketTransition ticketTransition, String organizationId
    ) {
        Ticket ticket = loadTicket(ticketId, organizationId);
        // The ticket is loaded first, so an unknown id throws even when the ticket is already
        // listed. The list passed in is changed in place.
        boolean alreadyListed = ticketsForTransitionSelection.stream().anyMatch(dto -> dto.getTicket().getId().equals(ticketId));
        if (!alreadyListed && hasTransportInProgress(ticket)) {
            ticketsForTransitionSelection.add(new TicketDtoForTicketTransitionSelection(ticket, ticketTransition, true));
        }
    }

    @Transactional
    public void resolveTicketsInTheSameBatch(
        ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail
    ) {
        // Items run in request order within one transaction. An exception from any item rolls back
        // the transitions already applied.
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            switch (item.getTicketTransition()) {
                case RESOLVE -> ticketStatusTransitionService.moveTicketToNextStage(item.getTicketId(), organizationId, currentUserName);
                case TO_DEVELOPMENT -> ticketStatusTransitionService.moveTicketToPrevStage(item.getTicketId(), organizationId, currentUserName, currentUserEmail);
                case CANCEL -> ticketStatusTransitionService.cancelTicket(item.getTicketId(), organizationId, currentUserName, currentUserEmail);
            }
        }
    }

    public List<TicketShortInfo> getTicketsRelatedToTheSameBatch(Ticket ticket, String organizationId) {
        List<TicketShortInfo> result = new ArrayList<>();
        for (Ticket relatedTicket : getTicketsOfTheSameBatch(ticket, organizationId).values()) {
            TicketShortInfo shortInfo = new TicketShortInfo();
            shortInfo.setId(relatedTicket.getId());
            shortInfo.setTechnicalTicketId(relatedTicket.getTechnicalTicketId());
            shortInfo.setName(relatedTicket.getName());
            shortInfo.setStatus(relatedTicket.getStatus());
            result.add(shortInfo);
        }
        return result;
    }

    private Map<String, Ticket> getTicketsOfTheSameBatch(Ticket ticket, String organizationId) {
        // Transports are loaded only when the list is empty. A ticket that really has none
        // triggers the lookup on every call.
        if (ticket.getTransports().isEmpty()) {
            ticketModelInitializationService.initActiveTransports(List.of(ticket), organizationId);
        }
        Map<String, Ticket> relatedTickets = new LinkedHashMap<>();
        // Transports without a batch id are ignored. Several transports of the same batch cause
        // only one search.
        List<String> batchIds = ticket.getTransports().stream().map(Transport::getBatchId).filter(Objects::nonNull).distinct().toList();
        for (String batchId : batchIds) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setBatchId(batchId);
            for (Transport transport : transportDao.searchByCriteria(transportSearchCriteria)) {
                // Inactive transports of the batch do not pull their tickets into the result.
                if (!transport.isActive()) {
                    continue;
                }
                for (String relatedTicketId : transportDao.getTicketIdsByTransportId(transport.getId())) {
                    // The ticket itself is excluded, and each related ticket is loaded once. The
                    // LinkedHashMap keeps the order of first discovery.
                    if (!relatedTicketId.equals(ticket.getId()) && !relatedTickets.containsKey(relatedTicketId)) {
                        relatedTickets.put(relatedTicketId, loadTicket(relatedTicketId, organizationId));
                    }
                }
            }
        }
        return relatedTickets;
    }

    private boolean hasTransportInProgress(Ticket ticket) {
        if (ticket.getTransports().isEmpty()) {
            ticketModelInitializationService.initActiveTransports(List.of(ticket), ticket.getOrganizationId());
        }
        // Only IN_PROGRESS counts. Any other transport status leaves the ticket selectable without
        // the in-progress flag.
        return ticket.getTransports().stream().anyMatch(transport -> TransportStatus.IN_PROGRESS.equals(transport.getStatus()));
    }

    private Ticket loadTicket(String ticketId, String organizationId) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, false);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
        }
        return ticket;
    }
}
