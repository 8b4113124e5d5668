/*
 * Finds test cases for a ticket and splits them into those already linked through its testing
 * template and those recorded on its attached objects but not linked yet. The path runs from the
 * ticket to its linked ids, then its attached tracked objects, their group ids, the integration
 * objects with those groups, and finally the test case ids recorded on those objects. Linked ids
 * are subtracted from the candidates before both id lists are loaded as full test cases. Every
 * lookup is a read outside the batch session, and an empty intermediate list skips the following
 * query.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestCasesSearchService {

    private final TicketDao ticketDao;
    private final TestCaseDao testCaseDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;

    /**
     * Test cases whose test object is one of the ticket's attached objects, split into those the
     * ticket already has and those it could get.
     */
    public LookupTestCasesForTicketResponse lookupTestCases(String ticketId, String organizationId) {
        // All reads in this method go through the non-batch session.
        boolean batchMode = false;
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
        }
        // A ticket without a template simply has no linked cases here, whereas linking refuses
        // such a ticket.
        Set<String> linkedTestCaseIds = ticket.getTestingTemplateId() != null
            ? new HashSet<>(testCaseDao.selectTestCaseIdsByTestingTemplateId(ticket.getTestingTemplateId()))
            : new HashSet<>();
        // Only objects whose attachedToTicket is exactly TRUE count; null counts as not attached.
        // Null group ids are dropped and duplicates are removed before the integration object
        // search.
        List<String> trackedObjectGroupIds = ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(ticketId, false, organizationId, batchMode).stream()
            .filter(trackedObject -> Boolean.TRUE.equals(trackedObject.getAttachedToTicket()))
            .map(TrackedObject::getGroupId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        // A test case refers to the integration object it was recorded on, which shares the
        // group id with the tracked object.
        List<String> agentObjectIds = trackedObjectGroupIds.isEmpty()
            ? new ArrayList<>()
            : integrationObjectDao.searchByCriteria(
                    IntegrationObjectSearchCriteria.builder(organizationId).trackedObjectGroupIds(trackedObjectGroupIds).build(), batchMode
                ).stream()
                .map(AbstractEntity::getId)
                .toList();
        // Candidates already linked are removed, so a case found both ways appears only in the
        // linked list. Example: agent objects yield [t1, t2] and linked is {t2}, so found is [t1].
        List<String> foundTestCaseIds = agentObjectIds.isEmpty()
            ? new ArrayList<>()
            : testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(agentObjectIds, organizationId, batchMode).stream()
                .filter(testCaseId -> !linkedTestCaseIds.contains(testCaseId))
                .toList();
        // The linked ids come from a HashSet, so the order of the ids passed in is arbitrary.
        return new LookupTestCasesForTicketResponse(
            loadTestCases(new ArrayList<>(linkedTestCaseIds), organizationId, batchMode),
            loadTestCases(foundTestCaseIds, organizationId, batchMode)
        );
    }

    /**
     * Returns a new empty list without querying when there are no ids. Otherwise it runs one
     * search with criteria built for the organization and restricted to the given ids.
     */
    private List<TestCase> loadTestCases(List<String> testCaseIds, String organizationId, boolean batchMode) {
        if (testCaseIds.isEmpty()) {
            return new ArrayList<>();
        }
        return testCaseDao.searchByCriteria(TestCaseSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build(), batchMode);
    }
}
