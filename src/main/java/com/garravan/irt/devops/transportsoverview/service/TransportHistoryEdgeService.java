/*
 * Keeps the edges of the ticket/transport history through the transport and ticket DAOs. A
 * triggered transport gets a link to its ticket only when that link is absent. Creating or reusing
 * a next ticket relates it to the other tickets linked to the current transport and merges their
 * source tracked object group ids into its additional data, which is then saved once. Candidates
 * for reuse are the PREPARED or IN_DEVELOPMENT tickets of a landscape that neither belong to the
 * current transport's history nor relate to it.
 */
package com.garravan.irt.devops.transportsoverview.service;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The transport history is a graph of tickets and transports: a ticket triggers a transport, and
 * the transport leads to the ticket that carries its objects on the next landscape. The edges are
 * the transport-ticket links and the relations from a next ticket to the transported tickets.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportHistoryEdgeService {

    private final TransportDao transportDao;

    private final TicketDao ticketDao;

    public void addEdgesToGraphBasedOnTriggeredTransport(String transportId, String ticketId, String organizationId, boolean batchMode) {
        // Checking the existing links first means repeated calls leave a single link between the
        // transport and the ticket.
        if (!transportDao.getTicketIdsByTransportId(transportId).contains(ticketId)) {
            transportDao.addLinkBetweenTransportAndTicket(transportId, ticketId);
            log.debug("Ticket {} of organization {} triggered transport {}", ticketId, organizationId, transportId);
        }
    }

    public void updateGraphDuringNextTicketCreation(
        String newTicketId, CreateTicketRequest createTicketRequest, Transport currentTransport, String organizationId, boolean batchMode
    ) {
        log.debug("Ticket {} is created from transport {} with request {}", newTicketId, currentTransport.getId(), createTicketRequest);
        // Creation only adds a log entry; the new ticket is then handled exactly like a reused
        // one.
        updateGraphDuringNextTicketReuse(newTicketId, currentTransport, organizationId, batchMode);
    }

    /**
     * The next ticket takes over the source object groups of the transported tickets and depends
     * on them.
     */
    public void updateGraphDuringNextTicketReuse(String nextTicketId, Transport currentTransport, String organizationId, boolean batchMode) {
        // The next ticket is loaded once, collects group ids from all transported tickets in
        // memory and is written by the single update at the end.
        Ticket nextTicket = ticketDao.getByIdAndOrganizationId(nextTicketId, organizationId, batchMode);
        // Targets of the next ticket's existing relations; the set grows as relations are inserted
        // below, so a ticket id seen twice yields one relation.
        Set<String> relatedTicketIds = ticketDao.getTicketRelationsByTicketId(nextTicketId, batchMode).stream()
            .map(TicketRelation::getSecondTicketId)
            .collect(Collectors.toSet());
        for (String transportedTicketId : transportDao.getTicketIdsByTransportId(currentTransport.getId())) {
            // The next ticket may itself be linked to the transport; it is given no relation to
            // itself.
            if (transportedTicketId.equals(nextTicketId)) {
                continue;
            }
            Ticket transportedTicket = ticketDao.getByIdAndOrganizationId(transportedTicketId, organizationId, batchMode);
            // A transported ticket not found for this organization contributes neither groups nor
            // a relation.
            if (transportedTicket == null) {
                continue;
            }
            // Merges into the deserialized additional data only; nothing is stored until
            // serializeAdditionalData and update at the end.
            nextTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds()
                .addAll(transportedTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds());
            // add returns false when a relation to this ticket already exists, so only new
            // relations are inserted.
            if (relatedTicketIds.add(transportedTicketId)) {
                TicketRelation ticketRelation = new TicketRelation();
                ticketRelation.setFirstTicketId(nextTicketId);
                ticketRelation.setSecondTicketId(transportedTicketId);
                ticketDao.insertTicketRelation(ticketRelation, batchMode);
            }
        }
        // Serializes the merged additional data before the update writes the ticket.
        nextTicket.serializeAdditionalData();
        ticketDao.update(nextTicket, batchMode);
    }

    /**
     * Open tickets of the next landscape that are not yet part of the history of the current
     * transport.
     */
    public List<Ticket> getAvailableTicketsForNextTicketReuse(String landscapeId, String currentTicketId, String currentTransportId, boolean batchMode) {
        // Loaded only for its organization id, which scopes the search; an unknown id ends in an
        // ApplicationException.
        Ticket currentTicket = ticketDao.getById(currentTicketId, batchMode);
        if (currentTicket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", currentTicketId));
        }
        // Every ticket linked to the current transport, plus the current ticket itself.
        Set<String> excludedTicketIds = new HashSet<>(transportDao.getTicketIdsByTransportId(currentTransportId));
        excludedTicketIds.add(currentTicketId);
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(currentTicket.getOrganizationId());
        ticketSearchCriteria.setLandscapeIds(List.of(landscapeId));
        ticketSearchCriteria.setTicketStatuses(List.of(TicketStatus.PREPARED, TicketStatus.IN_DEVELOPMENT));
        // A candidate is dropped when it is excluded itself or has a relation to an excluded
        // ticket, e.g. with transport tickets {A, B} and current ticket C, a ticket D related to B
        // is dropped; relations are read once per candidate.
        return ticketDao.searchByCriteria(ticketSearchCriteria, batchMode).stream()
            .filter(ticket -> !excludedTicketIds.contains(ticket.getId()))
            .filter(ticket -> ticketDao.getTicketRelationsByTicketId(ticket.getId(), batchMode).stream()
                .noneMatch(relation -> excludedTicketIds.contains(relation.getSecondTicketId())))
            .toList();
    }
}
