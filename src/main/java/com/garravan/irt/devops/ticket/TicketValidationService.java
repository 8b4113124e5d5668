/*
 * Validates a ticket before it is stored: its name and type, the landscape id its type needs, its
 * main landscape, its external link and, for creation, the license limit on tickets of its type.
 * Besides checking, it writes the loaded main landscape onto the ticket. The link check is public
 * and also usable on its own with a caller-chosen message.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.service.LicenseService;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketValidationService {

    private final TicketDao ticketDao;

    private final LandscapeDao landscapeDao;

    private final LicenseService licenseService;

    public void validateExternalTicketLinkOrThrowException(String externalTicketLink, String errorMessage) {
        // A blank link is accepted because the field is not required.
        if (StringUtils.isBlank(externalTicketLink)) {
            return;
        }
        try {
            URI uri = new URI(externalTicketLink);
            if (uri.getScheme() == null || uri.getHost() == null) {
                throw new ApplicationException(errorMessage);
            }
        } catch (URISyntaxException ex) {
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * A new ticket also counts against the number of tickets the license allows for its type.
     */
    public void validateTicketBeforeCreationOrUpdate(Ticket ticket, boolean creation, String organizationId, boolean batchMode) {
        if (StringUtils.isBlank(ticket.getName())) {
            throw new ApplicationException("Ticket name is required");
        }
        if (ticket.getTicketType() == null) {
            throw new ApplicationException("Ticket type is required");
        }
        // Development tickets need a target landscape id and migration tickets a migration
        // landscape id. Other types get no landscape id check here.
        if (TicketType.DEVELOPMENT.equals(ticket.getTicketType()) && StringUtils.isBlank(ticket.getTargetLandscapeId())) {
            throw new ApplicationException("Development ticket requires a target landscape");
        }
        if (TicketType.MIGRATION.equals(ticket.getTicketType()) && StringUtils.isBlank(ticket.getMigrationLandscapeId())) {
            throw new ApplicationException("Migration ticket requires a migration landscape");
        }
        // Looked up within the organization, so a landscape of another organization counts as
        // missing.
        Landscape mainLandscape = landscapeDao.getByIdAndOrganizationId(ticket.getMainLandscapeId(), organizationId, batchMode);
        if (mainLandscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", ticket.getMainLandscapeId()));
        }
        if (mainLandscape.isArchived()) {
            throw new ApplicationException(String.format("Landscape %s is archived, so its tickets cannot be changed", mainLandscape.getName()));
        }
        // The ticket is numbered with the prefix of its main landscape when it is stored.
        if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
            ticket.setMigrationLandscape(mainLandscape);
        } else {
            ticket.setTargetLandscape(mainLandscape);
        }
        validateExternalTicketLinkOrThrowException(ticket.getExternalTicketLink(), "External ticket link must be a valid URI");
        // The stored count excludes the new ticket, hence the plus one. Example: 9 existing
        // development tickets means the license is checked for 10.
        if (creation) {
            int ticketsCount = ticketDao.getCountOfTicketsByTypeOrganizationId(ticket.getTicketType(), organizationId, batchMode);
            licenseService.validateNumberOfTickets(ticketsCount + 1, ticket.getTicketType(), organizationId, batchMode);
        }
    }
}
