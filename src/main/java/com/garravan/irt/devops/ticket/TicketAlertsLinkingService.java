package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links alerts of one organization to a ticket of the same organization within one transaction.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketAlertsLinkingService {

    private final TicketDao ticketDao;

    private final AlertDao alertDao;

    /**
     * Alerts already linked to the ticket are skipped, so repeating the request changes nothing.
     */
    @Transactional
    public void attachAlerts(AttachAlertsToTicketRequest attachAlertsToTicketRequest, String organizationId) {
        boolean batchMode = false;
        Ticket ticket = ticketDao.getByIdAndOrganizationId(attachAlertsToTicketRequest.getTicketId(), organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", attachAlertsToTicketRequest.getTicketId()));
        }
        // The set is loaded once and updated in the loop, so an id repeated in the request is
        // linked only once.
        Set<String> linkedAlertIds = alertDao.getByTicketId(ticket.getId(), batchMode).stream().map(AbstractEntity::getId).collect(Collectors.toSet());
        for (String alertId : attachAlertsToTicketRequest.getAlertIds()) {
            if (linkedAlertIds.contains(alertId)) {
                continue;
            }
            // An unknown alert throws. Under @Transactional, any links already added by this call
            // are rolled back with it.
            if (alertDao.getByIdAndOrganizationId(alertId, organizationId) == null) {
                throw new ApplicationException(String.format("Cannot find Alert by id %s", alertId));
            }
            ticketDao.addLinkBetweenTicketAndAlert(ticket.getId(), alertId, batchMode);
            linkedAlertIds.add(alertId);
        }
    }
}
