/*
 * Shared base for the web-service polling services, which subclasses extend. It keeps the
 * distributed map of global polling requests up to date and computes how far back in time messages
 * must be fetched. It also marks recording requests and test runs that need no more data as
 * SKIPPED, and closes out a finished integration-object polling. The filter methods reload counts
 * through the DAOs before deciding. The date and finishing steps then act only on items left
 * IN_PROGRESS or not SKIPPED, so the filters are meant to run first.
 */
package com.garravan.irt.testing.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.testing.polling.model.AgentPollingRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import static com.garravan.irt.common.model.enumeration.RecordingStatus.FINISHED;
import static com.garravan.irt.testing.polling.model.AbstractPollingRequest.updateStatusIfNecessary;
import static com.garravan.irt.testing.polling.model.MessagePollingStatus.MESSAGE_ALREADY_EXISTS;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.CANCELED;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.COMPLETED;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.IN_PROGRESS;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.NEED_TO_CANCEL;
import static com.garravan.irt.testing.polling.model.WsPollingStatus.SKIPPED;
import static org.apache.commons.lang3.time.DateUtils.addMinutes;

@Slf4j
public abstract class WsPollingCommonService {

    protected final MessageMapper messageMapper;
    protected final RecordingRequestDao recordingRequestDao;
    protected final MessageDao messageDao;
    protected final TestRunResultDao testRunResultDao;
    protected final IntegrationObjectPollingCache integrationObjectPollingCache;
    protected final HazelcastInstance hazelcastInstance;

    protected WsPollingCommonService(MessageMapper messageMapper,
                                     RecordingRequestDao recordingRequestDao,
                                     MessageDao messageDao,
                                     TestRunResultDao testRunResultDao,
                                     IntegrationObjectPollingCache integrationObjectPollingCache,
                                     HazelcastInstance hazelcastInstance) {
        this.messageMapper = messageMapper;
        this.recordingRequestDao = recordingRequestDao;
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.integrationObjectPollingCache = integrationObjectPollingCache;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Stores the given request in the shared map under its polling request id. When an entry
     * already exists, the new request and its agent requests are first reconciled with the old
     * entry's statuses through updateStatusIfNecessary, and only then is the old entry replaced.
     */
    public void updateGlobalPollingRequestsMap(
            GlobalPollingRequest globalPollingRequest,
            IMap<String, GlobalPollingRequest> globalPollingRequestsMap
    ) {
        String pollingRequestId = globalPollingRequest.getPollingRequestId();
        // The update runs as a callback keyed by the polling request id. The helper gets a
        // 5-minute wait and the two messages to log when the key's lock is not acquired in time or
        // the wait is interrupted.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                globalPollingRequestsMap,
                pollingRequestId,
                (oldRequest, synchronizedMap) -> {
                    // A first put for this id has no old entry, so there is nothing to reconcile.
                    if (oldRequest != null) {
                        updateGlobalPollingRequestStatusIfNecessary(oldRequest, globalPollingRequest);
                    }
                    synchronizedMap.put(pollingRequestId, globalPollingRequest);
                    log.trace(String.format("globalPollingRequest successfully %s updated: %s", pollingRequestId, globalPollingRequest));
                },
                5,
                TimeUnit.MINUTES,
               String.format("Couldn't acquire a lock for globalPollingRequest with id %s while updating globalPollingRequestsMap. Time elapsed.", pollingRequestId),
                String.format("Interrupted exception occurred while updating globalPollingRequest for globalPollingRequestsMap with id %s", pollingRequestId)
        );
    }

    /**
     * Uses the present moment as the reference date.
     */
    protected Date defineLeftBoundDate(List<RecordingRequestPollingRequest> recordingRequestPollingRequests, List<TestRunPollingRequest> testRunPollingRequests) {
        return defineLeftBoundDate(recordingRequestPollingRequests, testRunPollingRequests, new Date());
    }

    /**
     * Starts at currentDate and moves back for each IN_PROGRESS item: to a recording request's own
     * bound when that is earlier, and to one minute before a test run's run date when that is
     * earlier. Example: currentDate 12:00 and a recording bound of 11:10 give 11:10; a test run at
     * 11:30 gives 11:29, which is not earlier, so 11:10 stays. With no in-progress items,
     * currentDate itself is returned.
     */
    protected Date defineLeftBoundDate(List<RecordingRequestPollingRequest> recordingRequestPollingRequests, List<TestRunPollingRequest> testRunPollingRequests, Date currentDate) {
        Date leftBoundDateForAllEntities = currentDate;

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            // Skipped, canceled or finished items do not widen the window.
            if (!IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                continue;
            }

            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            Date leftBoundDate = recordingRequest.calculateLeftBoundDate(currentDate);

            // A null bound means this recording request adds no constraint.
            if (leftBoundDate != null && leftBoundDate.before(leftBoundDateForAllEntities)) {
                leftBoundDateForAllEntities = leftBoundDate;
            }
        }

        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (!IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                continue;
            }
            TestRun testRun = testRunPollingRequest.getTestRun();

            Date testRunDateWithShift = addMinutes(testRun.getRunDate(), -1);
            if (testRunDateWithShift.before(leftBoundDateForAllEntities)) {
                leftBoundDateForAllEntities = testRunDateWithShift;
            }
        }
        return leftBoundDateForAllEntities;
    }

    /**
     * Marks the integration-object request and each of its recording and test-run requests as
     * finished. Any NEED_TO_CANCEL becomes CANCELED, and the top request otherwise becomes
     * COMPLETED. Child requests keep a skipped or skipped-as-duplicate status and become COMPLETED
     * in every other case.
     */
    protected void updateStatuses(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        integrationObjectPollingRequest.setFinished(true);
        if (NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus())) {
            integrationObjectPollingRequest.setStatus(CANCELED);
        } else {
            integrationObjectPollingRequest.setStatus(COMPLETED);
        }

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            recordingRequestPollingRequest.setFinished(true);
            // A child that is already CANCELED stays CANCELED instead of being turned into
            // COMPLETED.
            if (NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus()) || CANCELED.equals(recordingRequestPollingRequest.getStatus())) {
                recordingRequestPollingRequest.setStatus(CANCELED);
            } else if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                recordingRequestPollingRequest.setStatus(COMPLETED);
            }
        }

        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            testRunPollingRequest.setFinished(true);
            if (NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus()) || CANCELED.equals(testRunPollingRequest.getStatus())) {
                testRunPollingRequest.setStatus(CANCELED);
            } else if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                testRunPollingRequest.setStatus(COMPLETED);
            }
        }
    }

    /**
     * Reloads inbound counts from the database, then sets FINISHED and persists every recording
     * request that this polling polled and that has received at least its expected message count.
     * A skipped one may be polled by another polling at the same time, which may have stored the
     * inbound message of a group but not yet its outbound ones; that polling finishes it.
     */
    protected void finishRecordingRequestIfNecessary(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        List<RecordingRequest> recordingRequests = new ArrayList<>(Utils.getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest));
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(Utils.getValuesList(recordingRequests, AbstractEntity::getId), false));

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // Example: with messageCount 3 and 3 stored inbound messages the request is finished;
            // with 2 it stays open for a later polling.
            if (!SKIPPED.equals(recordingRequestPollingRequest.getStatus()) && recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()) {
                recordingRequest.setState(FINISHED);
                recordingRequestDao.update(recordingRequest, false);
            }
        }
    }

    /**
     * Walks every polling result of the group's message entries and adds each non-null inserted
     * entity id to the caller's irtInsertedEntityIds list, which is mutated. Returns false if any
     * result is MESSAGE_ALREADY_EXISTS. The loop keeps going after a duplicate so that all ids are
     * still collected. An empty list returns true.
     */
    protected boolean checkIfMessagesInTheGroupDontHaveAlreadyExistingItems(List<MessageEntryPollingRequest> messageEntryPollingRequestList, List<String> irtInsertedEntityIds) {
        boolean allMessagesInTheGroupWereDownloadedSuccessfully = true;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {

            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MESSAGE_ALREADY_EXISTS == messagePollingResult.getStatus()) {
                    allMessagesInTheGroupWereDownloadedSuccessfully = false;
                }
                if (messagePollingResult.getIrtInsertedEntityId() != null) {
                    irtInsertedEntityIds.add(messagePollingResult.getIrtInsertedEntityId());
                }
            }
        }
        return allMessagesInTheGroupWereDownloadedSuccessfully;
    }

    /**
     * Reloads inbound counts and marks SKIPPED each recording request that already has at least
     * its expected message count. Example: messageCount 5 with 5 received is skipped, while 4
     * received leaves the status as it was. Returns true if at least one request is left to poll.
     */
    protected boolean filterRecordingRequestPollingRequests(List<RecordingRequestPollingRequest> recordingRequestPollingRequests) {
        List<RecordingRequest> recordingRequests = new ArrayList<>(Utils.getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest));
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(Utils.getValuesList(recordingRequests, AbstractEntity::getId), false));
        boolean hasNotSkippedRecordingRequests = false;

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            if (recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()) {
                recordingRequestPollingRequest.setStatus(SKIPPED);
            } else {
                hasNotSkippedRecordingRequests = true;
            }
        }
        // Sorts the caller's list in place, oldest creation date first, so later steps see the
        // requests in creation order.
        recordingRequestPollingRequests.sort(Comparator.comparing(o -> o.getRecordingRequest().getCreationDate()));

        return hasNotSkippedRecordingRequests;
    }

    /**
     * Reloads not-received counts per test run. For each run that still has some, it loads that
     * run's NOT_RECEIVED results within organizationId and attaches them to the run; runs with
     * none are marked SKIPPED. Each pending run costs one extra search query. Returns true if at
     * least one run still awaits results.
     */
    protected boolean filterTestRuns(List<TestRunPollingRequest> testRunPollingRequests, String organizationId) {
        List<TestRun> testRuns = new ArrayList<>(Utils.getValuesList(testRunPollingRequests, TestRunPollingRequest::getTestRun));
        TestRun.fillNotReceivedTestRunResultsCount(testRuns, testRunResultDao.selectNotReceivedCountByTestRunIds(Utils.getValuesList(testRuns, AbstractEntity::getId), false));
        boolean hasNotSkippedTestRuns = false;

        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            TestRun testRun = testRunPollingRequest.getTestRun();
            if (testRun.getNotReceivedTestRunResultCount() > 0) {
                TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
                testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
                testRunResultSearchCriteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
                List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
                testRun.setTestRunResults(testRunResults);
                hasNotSkippedTestRuns = true;
            } else {
                testRunPollingRequest.setStatus(SKIPPED);
            }
        }
        return hasNotSkippedTestRuns;
    }

    /**
     * Reconciles the old entry's status into the new request, then does the same for each agent,
     * pairing agents by agent id. Agents present only in the old entry are ignored, and agents
     * present only in the new one are left untouched. If the new request lists an agent id twice,
     * the last one wins.
     */
    private void updateGlobalPollingRequestStatusIfNecessary(GlobalPollingRequest oldGlobalPollingRequest,
                                                             GlobalPollingRequest globalPollingRequest) {
        updateStatusIfNecessary(oldGlobalPollingRequest, globalPollingRequest);
        Map<String, AgentPollingRequest> idToAgentPollingRequestMap = new HashMap<>();
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            idToAgentPollingRequestMap.put(agentPollingRequest.getAgent().getId(), agentPollingRequest);
        }
        for (AgentPollingRequest oldAgentPollingRequest : oldGlobalPollingRequest.getAgentPollingRequests()) {
            AgentPollingRequest agentPollingRequest = idToAgentPollingRequestMap.get(oldAgentPollingRequest.getAgent().getId());
            if (agentPollingRequest == null) {
                continue;
            }
            updateStatusIfNecessary(oldAgentPollingRequest, agentPollingRequest);
        }
    }
}
