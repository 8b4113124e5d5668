package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Links a ticket to the tickets it depends on: those that already carried (transported or
 * completed) the versions of the source objects the ticket now holds.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketLinkingService {

    private static final Set<TicketStatus> DELIVERING_STATUSES = Set.of(TicketStatus.IN_TRANSPORT, TicketStatus.COMPLETED, TicketStatus.MIGRATED);

    private final TicketDao ticketDao;

    /**
     * Adds a relation from this ticket (first) to each other ticket attached to any of the source
     * objects and in a delivering status. A null or empty list does nothing.
     */
    public void lookupAndLinkTicketsThatDeliveredCurrentSourceState(String ticketId, List<String> sourceTrackedObjectIds, boolean batchMode) {
        if (CollectionUtils.isEmpty(sourceTrackedObjectIds)) {
            return;
        }
        // Only relations where this ticket is first count, so a relation in the opposite direction
        // does not block a new one.
        Set<String> alreadyLinkedTicketIds = ticketDao.getTicketRelationsByTicketId(ticketId, batchMode).stream()
            .filter(relation -> ticketId.equals(relation.getFirstTicketId()))
            .map(TicketRelation::getSecondTicketId)
            .collect(Collectors.toSet());
        // Collecting into a set keeps each candidate once even when it shares several source
        // objects, so at most one relation is inserted per candidate.
        Set<String> candidateTicketIds = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectIds(sourceTrackedObjectIds, batchMode).stream()
            .filter(TicketToTrackedObjectLink::isAttached)
            .map(TicketToTrackedObjectLink::getTicketId)
            .filter(candidateId -> !Objects.equals(candidateId, ticketId) && !alreadyLinkedTicketIds.contains(candidateId))
            .collect(Collectors.toSet());
        if (candidateTicketIds.isEmpty()) {
            return;
        }
        // Loaded only when candidates exist; its organization limits which candidates are
        // accepted.
        Ticket ticket = ticketDao.getById(ticketId, batchMode);
        for (String candidateTicketId : candidateTicketIds) {
            Ticket candidateTicket = ticketDao.getByIdAndOrganizationId(candidateTicketId, ticket.getOrganizationId(), batchMode);
            // Candidates outside the ticket's organization come back null and are skipped, as are
            // those not yet delivered.
            if (candidateTicket == null || !DELIVERING_STATUSES.contains(candidateTicket.getStatus())) {
                continue;
            }
            TicketRelation ticketRelation = new TicketRelation();
            ticketRelation.setFirstTicketId(ticketId);
            ticketRelation.setSecondTicketId(candidateTicketId);
            ticketDao.insertTicketRelation(ticketRelation, batchMode);
            log.debug("Ticket {} depends on ticket {} which delivered the same source state", ticketId, candidateTicketId);
        }
    }
}
