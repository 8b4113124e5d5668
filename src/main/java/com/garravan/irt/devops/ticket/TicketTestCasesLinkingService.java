/*
 * Adds and removes links between test cases and the testing template of a ticket, so a ticket's
 * test cases change by changing its template's links. The one transactional method loads the
 * ticket in the organization and requires it to have a template. It takes the template's current
 * test case ids into a set and applies the additions before the removals. A link row is written
 * only when the set actually changes.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The test cases of a ticket are those of its testing template (test suite).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestCasesLinkingService {

    private final TicketDao ticketDao;

    private final TestCaseDao testCaseDao;

    @Transactional
    public void linkTicketWithTestCases(String ticketId, LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest, String organizationId) {
        // Read without the batch session; the ticket must belong to the given organization or the
        // call fails.
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, false);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
        }
        String testingTemplateId = ticket.getTestingTemplateId();
        if (testingTemplateId == null) {
            throw new ApplicationException(String.format("Ticket %s has no test suite", ticket.getTechnicalTicketId()));
        }
        // A mutable copy of the current links, used to skip duplicates. Example: linked {a, b},
        // add [b, c] inserts only c; remove [a, x] then deletes only a, and the log reports 2.
        Set<String> linkedTestCaseIds = new HashSet<>(testCaseDao.selectTestCaseIdsByTestingTemplateId(testingTemplateId));
        // A null add or remove list is treated as empty, so a request may carry only one of them.
        for (String testCaseId : CollectionUtils.emptyIfNull(linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForAdding())) {
            // Each id to add must exist in the organization, checked before any link for it is
            // written.
            if (testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId) == null) {
                throw new ApplicationException(String.format("Cannot find Test Case by id %s", testCaseId));
            }
            if (linkedTestCaseIds.add(testCaseId)) {
                testCaseDao.addLinkToTestingTemplate(testCaseId, testingTemplateId);
            }
        }
        // Removals run after additions, so an id in both lists ends up unlinked. Removal ids are
        // not looked up, and ids that are not currently linked are ignored.
        for (String testCaseId : CollectionUtils.emptyIfNull(linkTicketWithTestCasesRequest.getSelectedTestCaseIdsForRemoving())) {
            if (linkedTestCaseIds.remove(testCaseId)) {
                testCaseDao.deleteLinkToTestingTemplate(testCaseId, testingTemplateId);
            }
        }
        log.debug("Ticket {} has {} test cases", ticket.getTechnicalTicketId(), linkedTestCaseIds.size());
    }
}
