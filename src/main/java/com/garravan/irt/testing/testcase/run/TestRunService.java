package com.garravan.irt.testing.testcase.run;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.testcase.run.dto.RerunTestCaseRequest;
import com.garravan.irt.testing.testcase.run.dto.TestCaseRunningResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs test cases and hands their test runs to the message sending routes, resends messages,
 * records failures of a run and deletes test runs with everything that belongs to them.
 */
@Slf4j
@Service("testRunService")
@RequiredArgsConstructor
public class TestRunService {

    static final String SEND_TEST_MESSAGES_ROUTE = "direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary";

    private static final Set<MessageRunStatus> STATUSES_TO_RESEND = Set.of(
        MessageRunStatus.NOT_SENT, MessageRunStatus.SENT_WITH_ERROR, MessageRunStatus.MESSAGE_FAILED
    );

    private final TestCaseRunner testCaseRunner;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final MessageDataDao messageDataDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AuditService auditService;
    private final UserSearchService userSearchService;
    private final ProducerTemplate producerTemplate;

    /**
     * The test runs are created in one transaction; their messages are sent once it is committed,
     * so that the sending routes see the new runs.
     */
    @Transactional
    public TestCaseRunningResult runTestCases(RunTestsRequestV1 runTestsRequest, String organizationId) {
        TestCaseRunningResult result = testCaseRunner.runTestCases(runTestsRequest, organizationId);
        sendTestMessages(result.getTestRunIds(), organizationId, runTestsRequest.isDisableAutomaticPolling(), false);
        return result;
    }

    @Transactional
    public TestCaseRunningResult rerunTestCase(RerunTestCaseRequest request, String organizationId) {
        TestCaseRunningResult result = testCaseRunner.rerunTestCase(request, organizationId);
        sendTestMessages(result.getTestRunIds(), organizationId, request.isDisableAutomaticPolling(), false);
        return result;
    }

    /**
     * Only regression runs send messages; baseline runs record them instead.
     */
    public void sendTestMessages(List<String> testRunIds, String organizationId, boolean disableAutomaticPolling, boolean resendingMessages) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return;
        }
        Runnable send = () -> {
            TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
            criteria.setTestRunIds(testRunIds);
            criteria.setTestCaseType(TestCaseType.REGRESSION);
            List<String> regressionTestRunIds = Utils.getValuesList(testRunDao.searchByCriteria(criteria, false), TestRun::getId);
            if (regressionTestRunIds.isEmpty()) {
                return;
            }
            Map<String, Object> headers = new HashMap<>();
            headers.put("organizationId", organizationId);
            headers.put("disableAutomaticPolling", disableAutomaticPolling);
            headers.put("resendingMessages", resendingMessages);
            producerTemplate.sendBodyAndHeaders(SEND_TEST_MESSAGES_ROUTE, new ArrayList<>(regressionTestRunIds), headers);
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                // After completion, not after commit: the batch session of the run is unbound by then.
                @Override
                public void afterCompletion(int status) {
                    if (status == STATUS_COMMITTED) {
                        send.run();
                    }
                }
            });
        } else {
            send.run();
        }
    }

    /**
     * Groups that still have a message that was not sent, or was sent with an error.
     */
    public List<TestMessageGroupData> getTestMessageGroupDataListForResendMessages(@Header("organizationId") String organizationId, List<String> testRunIds) {
        MessageRunSearchCriteria criteria = new MessageRunSearchCriteria(organizationId);
        criteria.setTestRunIds(testRunIds);
        Map<String, TestMessageGroupData> groups = new LinkedHashMap<>();
        for (MessageRun messageRun : messageRunDao.searchByCriteria(criteria, false)) {
            if (!STATUSES_TO_RESEND.contains(messageRun.getRunStatus()) && messageRun.getErrorMessage() == null) {
                continue;
            }
            TestMessageGroupData groupData = groups.computeIfAbsent(messageRun.getTestRunId() + "|" + messageRun.getMessageGroupId(), key -> {
                TestMessageGroupData data = new TestMessageGroupData();
                data.setTestRunId(messageRun.getTestRunId());
                data.setMessageGroupId(messageRun.getMessageGroupId());
                return data;
            });
            groupData.setInboundMessagesCount(groupData.getInboundMessagesCount() + 1);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Messages of the failed test runs that were not sent yet get the error, so the run shows why
     * nothing arrived.
     */
    public void handleErrorDuringTestRunning(
        @Header("organizationId") String organizationId,
        @Header("testRunIds") List<String> testRunIds,
        @Header("errorMessage") String errorMessage
    ) {
        MessageRunSearchCriteria criteria = new MessageRunSearchCriteria(organizationId);
        criteria.setTestRunIds(testRunIds);
        for (MessageRun messageRun : messageRunDao.searchByCriteria(criteria, false)) {
            if (messageRun.getRunStatus() != null && !MessageRunStatus.NOT_SENT.equals(messageRun.getRunStatus())) {
                continue;
            }
            messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
            messageRun.setErrorMessage(errorMessage);
            messageRunDao.update(messageRun, false);
        }
    }

    @Transactional
    public void deleteByTestCaseIds(List<String> testCaseIds, String organizationId) {
        if (CollectionUtils.isEmpty(testCaseIds)) {
            return;
        }
        TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
        criteria.setTestCaseIds(testCaseIds);
        deleteByIds(Utils.getValuesList(testRunDao.searchByCriteria(criteria, false), TestRun::getId), organizationId);
    }

    @Transactional
    public void deleteByIds(List<String> testRunIds, String organizationId) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return;
        }
        deleteByIds(testRunIds, organizationId, userSearchService.retrieveCurrentUserName(false));
    }

    /**
     * Jobs pass their own name, since no user is logged in for them.
     */
    @Transactional
    public void deleteByIds(List<String> testRunIds, String organizationId, String userName) {
        if (CollectionUtils.isEmpty(testRunIds)) {
            return;
        }
        TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
        criteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(criteria, false);
        if (testRuns.isEmpty()) {
            return;
        }
        List<String> existingTestRunIds = Utils.getValuesList(testRuns, TestRun::getId);
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(existingTestRunIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        List<String> receivedPayloadIds = testRunResults.stream().map(TestRunResult::getPayloadId).filter(Objects::nonNull).toList();

        messageRunDao.deleteByTestRunIds(existingTestRunIds, false);
        testRunResultDao.deleteByTestRunIds(existingTestRunIds, false);
        messageDataDao.deleteByIds(Utils.getValuesList(testRunResults, TestRunResult::getId), false);
        if (!receivedPayloadIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(receivedPayloadIds, false);
        }
        testRunDao.deleteByIds(existingTestRunIds, false);

        AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
            userName,
            EventName.DELETED,
            testRuns.size() > 1 ? "Test Runs were deleted" : "Test Run was deleted",
            organizationId
        );
        testRuns.forEach(testRun -> AuditService.addTestRunLinkToAuditEntry(auditEntry, testRun));
        auditService.saveInTheSameTransaction(auditEntry);
    }
}
