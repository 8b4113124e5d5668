package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.devops.ticket.TicketReportService;
import com.garravan.irt.testing.integrationobject.TestConfigurationUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Compares a received test run result with the expected message of the test case, and finishes
 * the test run with its counts once none of its results waits for a message; its test suite run
 * counts it then.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunResultComparisonService {

    private final DiffHelper diffHelper;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateRunDao testingTemplateRunDao;

    /**
     * Sets the result status; a result nobody expected has nothing to be compared with and keeps none.
     */
    public void compare(TestRunResult testRunResult, BlobStoreEntry receivedPayloadEntry) {
        if (testRunResult.getExpectedMessageId() == null) {
            return;
        }
        Message expectedMessage = messageDao.selectById(testRunResult.getExpectedMessageId());
        // An expected message without a payload is compared as null against the received payload.
        byte[] expectedPayload = expectedMessage.getPayloadId() != null
            ? blobStoreEntryDao.getById(expectedMessage.getPayloadId()).getDecompressedPayload()
            : null;
        byte[] receivedPayload = receivedPayloadEntry != null ? receivedPayloadEntry.getDecompressedPayload() : null;
        TestRun testRun = testRunDao.getById(testRunResult.getTestRunId());
        // Ignore expressions come from the test configuration the run used; without one, nothing
        // is ignored.
        List<String> itemIgnoreList = testRun.getDeserializedAdditionalData().getUsedTestConfiguration() != null
            ? TestConfigurationUtils.splitExpressions(testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getItemIgnoreExpressions())
            : Collections.emptyList();
        boolean diffExists = diffHelper.compareAndBuildReport(
            expectedPayload,
            receivedPayload,
            expectedMessage.getMessageType() != null ? expectedMessage.getMessageType() : testRunResult.getMessageType(),
            itemIgnoreList,
            new ComparisonParameters(),
            null
        ).isDiffExists();
        // Any difference in the report fails the result.
        testRunResult.setResultStatus(diffExists ? TestRunResultStatus.FAILED : TestRunResultStatus.SUCCESSFUL);
    }

    /**
     * Finishes the run only while it is UNFINISHED and no result waits, so a second call after
     * finishing returns at once; an unknown id does nothing.
     */
    public void finishIfNoResultWaits(String testRunId, String organizationId) {
        TestRun testRun = testRunDao.getById(testRunId);
        if (testRun == null || testRun.getStatus() != TestRunStatus.UNFINISHED) {
            return;
        }
        TestRunResultSearchCriteria searchCriteria = new TestRunResultSearchCriteria(organizationId);
        searchCriteria.setTestRunIds(Collections.singletonList(testRunId));
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(searchCriteria, false);
        TestRunStatistics statistics = new TestRunStatistics();
        testRunResults.forEach(statistics::count);
        // A run with a result still waiting stays unfinished and is counted again on the next
        // call.
        if (statistics.getNotReceivedMessagesCount() > 0) {
            return;
        }
        TestRunStatistics.enrichTestRunsWithStatistics(List.of(testRun), Map.of(testRunId, statistics));
        // A run without any results finishes SUCCESSFUL, with a total of 0 and hasTestRunResults
        // false.
        testRun.setTotalTestedMessagesCount(testRunResults.size());
        testRun.setHasTestRunResults(!testRunResults.isEmpty());
        // Always 0 here, because waiting results returned early above.
        testRun.setNotReceivedTestRunResultCount(0);
        // Duration in milliseconds from the run date to now.
        testRun.setDuration(new Date().getTime() - testRun.getRunDate().getTime());
        // Not-received is 0 at this point, so only failed, unexpected or not-compared results fail
        // the run.
        testRun.setStatus(statistics.getFailedMessagesCount() + statistics.getUnexpectedMessagesCount() + statistics.getNotComparedMessagesCount() > 0
            ? TestRunStatus.FAILED : TestRunStatus.SUCCESSFUL);
        // The report is built after the status and counts are set, because its summary row reads
        // them from the run.
        testRun.setExcelReportId(storeReport(testRun, testRunResults).getId());
        testRun.setLastReportBuildDate(new Date());
        testRunDao.update(testRun, false);
        log.debug("Test run {} is finished: {}", testRunId, testRun.getStatus());
        // The suite is counted after the run is updated, so the search below sees this run's new
        // status.
        if (testRun.getTestingTemplateRunId() != null) {
            countTestingTemplateRun(testRun.getTestingTemplateRunId(), organizationId);
        }
    }

    /**
     * The test suite run counts its test runs by outcome; once none is unfinished it has its result.
     */
    private void countTestingTemplateRun(String testingTemplateRunId, String organizationId) {
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, false);
        TestRunSearchCriteria searchCriteria = new TestRunSearchCriteria(organizationId);
        searchCriteria.setTestingTemplateRunIds(List.of(testingTemplateRunId));
        List<TestRun> testRuns = testRunDao.searchByCriteria(searchCriteria, false);
        testingTemplateRun.setTotalRunsCount(testRuns.size());
        // Distinct test cases: a test case run twice counts once here but twice in the total.
        testingTemplateRun.setTestCaseCount((int) testRuns.stream().map(TestRun::getTestCaseId).distinct().count());
        testingTemplateRun.setSuccessfulCount((int) testRuns.stream().filter(run -> run.getStatus() == TestRunStatus.SUCCESSFUL).count());
        testingTemplateRun.setFailedCount((int) testRuns.stream().filter(run -> run.getStatus() == TestRunStatus.FAILED).count());
        testingTemplateRun.setUnfinishedCount((int) testRuns.stream().filter(run -> run.getStatus() == TestRunStatus.UNFINISHED).count());
        // While any run is unfinished, the suite result keeps its previous value.
        if (testingTemplateRun.getUnfinishedCount() == 0) {
            testingTemplateRun.setResultStatus(testingTemplateRun.getFailedCount() > 0 ? TestRunResultStatus.FAILED : TestRunResultStatus.SUCCESSFUL);
        }
        testingTemplateRunDao.update(testingTemplateRun, false);
    }

    /**
     * The run's report: a spreadsheet with the run and its counts, then one row per result.
     */
    private BlobStoreEntry storeReport(TestRun testRun, List<TestRunResult> testRunResults) {
        List<List<String>> rows = new ArrayList<>();
        rows.add(List.of("Test case", "Status", "Run date", "Successful", "Failed", "Unexpected", "Not compared"));
        // A null title becomes an empty cell, while the status and run date are read directly and
        // must be set.
        rows.add(List.of(Objects.toString(testRun.getTestCaseTitle(), ""), testRun.getStatus().name(), testRun.getRunDate().toString(),
            String.valueOf(testRun.getSuccessfulMessagesCount()), String.valueOf(testRun.getFailedMessagesCount()),
            String.valueOf(testRun.getUnexpectedMessagesCount()), String.valueOf(testRun.getNotComparedMessagesCount())));
        // An empty row separates the summary from the per-result table.
        rows.add(List.of());
        rows.add(List.of("Group", "Order number", "Result", "Message type"));
        for (TestRunResult testRunResult : testRunResults) {
            rows.add(List.of(Objects.toString(testRunResult.getGroupId(), ""), Objects.toString(testRunResult.getOrderNumber(), ""),
                Objects.toString(testRunResult.getResultStatus(), ""), Objects.toString(testRunResult.getMessageType(), "")));
        }
        BlobStoreEntry report = new BlobStoreEntry();
        // A new random id each time, so each finished run stores a new report entry.
        report.setId(UUID.randomUUID().toString());
        report.setOrganizationId(testRun.getOrganizationId());
        report.setEntryType(BlobStoreEntryType.TEST_RUN_REPORT);
        report.setCreationDate(new Date());
        try {
            report.setPayload(TicketReportService.buildXlsx(rows));
        } catch (IOException ex) {
            throw new UncheckedIOException("Couldn't build the report of test run " + testRun.getId(), ex);
        }
        // The size is taken from the uncompressed payload, so this must come before the
        // compression below.
        report.setPayloadSize(report.getPayload().length);
        report.getDeserializedAdditionalData().setName(testRun.getTestCaseTitle());
        report.getDeserializedAdditionalData().setExtension("xlsx");
        // Additional data is serialised before compression and insert so that the name and
        // extension are stored with the entry.
        report.serializeAdditionalData();
        report.compressSuppressingIOException();
        blobStoreEntryDao.insert(report);
        return report;
    }
}
