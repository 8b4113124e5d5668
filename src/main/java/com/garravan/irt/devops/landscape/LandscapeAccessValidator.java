/*
 * Guards actions on landscapes whose additional data restricts access. Every public validation
 * resolves the landscapes involved within the current user's organization. It throws an
 * ApplicationException unless each landscape is unrestricted, the user holds ROLE_IRTAdmin, or the
 * user's email is among its developers. Ticket-based checks first map each ticket to its main
 * landscape and then reuse the landscape path, so the access rule lives in one place.
 * checkIfUserCanWorkWithLandscape applies the same rule but answers with a boolean instead of
 * throwing.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Landscapes with restricted access may be worked with only by their developers (and admins).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeAccessValidator {

    private final LandscapeDao landscapeDao;

    private final TicketDao ticketDao;

    private final UserSearchService userSearchService;

    /**
     * The operation only names the action in error messages; the access rule applied is the same
     * for every value.
     */
    public enum Operation {
        ATTACH_ALERTS_TO_TICKET,
        ATTACH_DEPENDENT_OBJECTS_TO_TICKET,
        ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET,
        ATTACH_TRACKED_OBJECTS_TO_TICKET,
        BUILD_TICKET_REPORT,
        CANCEL_TICKET,
        CREATE_TICKET,
        DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET,
        DELETE_TICKET,
        DELETE_TICKET_REPORT,
        DETACH_TRACKED_OBJECTS_FROM_TICKET,
        LINK_TICKET_WITH_TESTCASES,
        LOOKUP_TESTCASES_FOR_TICKET,
        MOVE_TICKET_TO_NEXT_STAGE,
        MOVE_TICKET_TO_PREV_STAGE,
        RESOLVE_TICKETS_IN_BATCH_MODE,
        UPDATE_TICKET,
        FINISH_TRANSPORTS_FOR_TICKETS,
        MIGRATE_TRANSPORT_CONFIGURATIONS,
        MOVE_TICKETS_TO_DEVELOPMENT,
        START_TRANSPORTS_FOR_TICKETS
    }

    /**
     * Rejects a null id up front with a message naming the operation, because List.of does not
     * accept null elements; single checks always run with batchMode false.
     */
    public void validateByLandscapeId(Operation operation, String landscapeId) {
        if (landscapeId == null) {
            throw new ApplicationException(String.format("Operation %s needs a landscape", operation));
        }
        validateByLandscapeIds(operation, List.of(landscapeId), false);
    }

    /**
     * Stops at the first landscape that cannot be loaded or denies access, and an empty list
     * passes without any lookup. batchMode is only handed to the landscape lookup.
     */
    public void validateByLandscapeIds(Operation operation, List<String> landscapeIds, boolean batchMode) {
        String organizationId = userSearchService.retrieveOrganizationId();
        // The LinkedHashSet drops repeated ids so each landscape is loaded and checked once, in
        // first-seen order; for example ids A, B, A check A and then B.
        for (String landscapeId : new LinkedHashSet<>(landscapeIds)) {
            Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
            if (landscape == null) {
                throw new ApplicationException(String.format("Cannot find Landscape by id %s", landscapeId));
            }
            requireAccess(operation, landscape);
        }
    }

    public void validateByTicketId(Operation operation, String ticketId) {
        validateByTicketIds(operation, List.of(ticketId));
    }

    /**
     * Loads every ticket first, failing on the first id not found in the organization, and only
     * then checks access to the distinct main landscapes; several tickets on one landscape cause a
     * single check.
     */
    public void validateByTicketIds(Operation operation, List<String> ticketIds) {
        String organizationId = userSearchService.retrieveOrganizationId();
        Set<String> landscapeIds = new LinkedHashSet<>();
        for (String ticketId : ticketIds) {
            Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, false);
            if (ticket == null) {
                throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
            }
            // Only the ticket's main landscape takes part in the access decision.
            landscapeIds.add(ticket.getMainLandscapeId());
        }
        validateByLandscapeIds(operation, List.copyOf(landscapeIds), false);
    }

    /**
     * Unlike the validate methods, a landscape that cannot be loaded yields false instead of an
     * exception.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, userSearchService.retrieveOrganizationId(), false);
        return landscape != null && canWorkWithLandscape(landscape);
    }

    private void requireAccess(Operation operation, Landscape landscape) {
        if (!canWorkWithLandscape(landscape)) {
            throw new ApplicationException(String.format(
                "Operation %s is not allowed: access to landscape %s is restricted to its developers",
                operation,
                landscape.getName()
            ));
        }
    }

    /**
     * Access is open when the landscape is unrestricted or the user is an admin. Otherwise the
     * current user's email must equal a listed developer, ignoring case, and an empty or null
     * developer list denies everyone but admins.
     */
    private boolean canWorkWithLandscape(Landscape landscape) {
        if (!landscape.getDeserializedAdditionalData().isRestrictAccess() || AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")) {
            return true;
        }
        List<String> developers = landscape.getDeserializedAdditionalData().getLandscapeDevelopers();
        String currentUserEmail = userSearchService.retrieveCurrentUserEmail();
        return CollectionUtils.isNotEmpty(developers) && developers.stream().anyMatch(email -> email.equalsIgnoreCase(currentUserEmail));
    }
}
