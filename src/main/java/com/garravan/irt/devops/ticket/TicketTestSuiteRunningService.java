/*
 * Runs every test case of a ticket's testing template and groups the resulting test runs under a
 * newly recorded testing template run. All work happens in one transaction on the batch session.
 * It finds the ticket by id or technical id and requires a template with at least one test case.
 * It hands the case ids and the requested test system ids to the test run service. It then inserts
 * the template run with its counts and stamps each created test run with that run's id. The caller
 * gets the template run id and the preparation warnings.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.dto.response.TicketRunningResult;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.testcase.run.TestRunService;
import com.garravan.irt.testing.testcase.run.dto.TestCaseRunningResult;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the test suite of a ticket: its test cases run as one testing template run, on the given
 * test systems or on their own systems.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTestSuiteRunningService {

    private final TicketDao ticketDao;
    private final TestCaseDao testCaseDao;
    private final TestRunDao testRunDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestRunService testRunService;
    private final UserSearchService userSearchService;

    @Transactional
    public TicketRunningResult runTicket(
        String ticketIdOrTechnicalTicketId,
        List<RunTicketOnTestSystemsRequestV1.RunOnCriteria> runOnCriteriaList,
        String organizationId,
        boolean disableAutomaticPolling
    ) {
        // The test case runner works in the batch session of this transaction, so it is opened first.
        boolean batchMode = true;
        ticketDao.initBatchSession();
        // The caller may pass either the internal id or the technical ticket id.
        Ticket ticket = findTicket(ticketIdOrTechnicalTicketId, organizationId, batchMode);
        if (ticket.getTestingTemplateId() == null) {
            throw new ApplicationException(String.format("Ticket %s has no test suite", ticket.getTechnicalTicketId()));
        }
        List<String> testCaseIds = testCaseDao.selectTestCaseIdsByTestingTemplateId(ticket.getTestingTemplateId());
        // An empty suite is refused before any test run is started.
        if (testCaseIds.isEmpty()) {
            throw new ApplicationException(String.format("Ticket %s has no test cases", ticket.getTechnicalTicketId()));
        }

        RunTestsRequestV1 runTestsRequest = new RunTestsRequestV1();
        runTestsRequest.setTestCaseIds(testCaseIds);
        // One test system id per criteria, taken in list order; an empty criteria list gives an
        // empty id list.
        runTestsRequest.setTestSystemIds(runOnCriteriaList.stream().map(RunTicketOnTestSystemsRequestV1.RunOnCriteria::getTestSystemId).toList());
        runTestsRequest.setDisableAutomaticPolling(disableAutomaticPolling);
        TestCaseRunningResult testCaseRunningResult = testRunService.runTestCases(runTestsRequest, organizationId);

        TestingTemplateRun testingTemplateRun = new TestingTemplateRun();
        // The id is generated here because the test runs below must reference it.
        testingTemplateRun.setId(UUID.randomUUID().toString());
        testingTemplateRun.setOrganizationId(organizationId);
        testingTemplateRun.setTestingTemplateId(ticket.getTestingTemplateId());
        testingTemplateRun.setRunDate(new Date());
        testingTemplateRun.setRunBy(userSearchService.retrieveCurrentUserName(batchMode));
        // The case count comes from the template and the run count from the runner's returned ids;
        // the two are set independently and need not match.
        testingTemplateRun.setTestCaseCount(testCaseIds.size());
        testingTemplateRun.setTotalRunsCount(testCaseRunningResult.getTestRunIds().size());
        // Set to the total when the template run is created; nothing in this method decrements it.
        testingTemplateRun.setUnfinishedCount(testCaseRunningResult.getTestRunIds().size());
        // Inserted before the test runs are updated, so their template run reference points at a
        // stored row.
        testingTemplateRunDao.insert(testingTemplateRun, batchMode);
        // Each created run is reloaded and updated one by one in the batch session.
        for (String testRunId : testCaseRunningResult.getTestRunIds()) {
            TestRun testRun = testRunDao.getById(testRunId, batchMode);
            testRun.setTestingTemplateRunId(testingTemplateRun.getId());
            testRunDao.update(testRun, batchMode);
        }
        return new TicketRunningResult(testingTemplateRun.getId(), testCaseRunningResult.getTestCasePreparationWarnings());
    }

    /**
     * Tries the value as an internal id first. If that finds nothing, it loads all tickets of the
     * organization and takes the first whose technical id matches exactly. It throws when neither
     * lookup succeeds, and a miss on the id costs a full scan of the organization's tickets.
     */
    private Ticket findTicket(String ticketIdOrTechnicalTicketId, String organizationId, boolean batchMode) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketIdOrTechnicalTicketId, organizationId, batchMode);
        if (ticket != null) {
            return ticket;
        }
        return ticketDao.searchByCriteria(new TicketSearchCriteria(organizationId), batchMode).stream()
            .filter(candidate -> ticketIdOrTechnicalTicketId.equals(candidate.getTechnicalTicketId()))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Cannot find Ticket by id or technical id %s", ticketIdOrTechnicalTicketId)));
    }
}
