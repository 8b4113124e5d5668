/*
 * checkAndPollMessages reloads the polling request from the cache and hands receiver
 * determinations to DualStackPollingService. For other objects it serves recording requests first
 * and test runs second. Recording searches the adapter engine for root messages, filters and
 * orders them, and gives each group to one waiting recording request; processed roots are marked
 * in a shared Hazelcast map. For test runs, each sent message is found through its MessageRun, the
 * group that follows it is polled, and downloaded messages are stored as results. Progress and
 * results go back through the integration object polling request and the per-entity polling
 * requests.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.messagehandler.ProMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingCommonService;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.garravan.irt.testing.polling.pi.exception.MessageIsNotDownloadedSuccessfullyException;
import com.garravan.irt.testing.polling.pi.strategy.IcoMessageGroupPollingStrategy;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Polls the messages of a PI/PO integration object. Receiver determinations of a dual stack system
 * are read from its ABAP stack; other objects from the adapter engine: recordings take the message
 * groups that sender adapters received, and the results of a regression test run are the messages
 * that followed the sent test message.
 */
@Slf4j
@Service
public class ProWsPollingService extends WsPollingCommonService {

    /**
     * Caps how many messages one root search asks for; groups beyond that cap are not found in
     * this polling.
     */
    private static final int MAX_MESSAGES_TO_SEARCH = 1000;

    private final DualStackPollingService dualStackPollingService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    private final PollingHttpClient pollingHttpClient;
    private final ProMessageHandler proMessageHandler;
    private final MessageRunDao messageRunDao;
    private final AdapterEngineMessageSearchClient adapterEngineMessageSearchClient;

    public ProWsPollingService(
        MessageMapper messageMapper,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance,
        DualStackPollingService dualStackPollingService,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
        PollingHttpClient pollingHttpClient,
        ProMessageHandler proMessageHandler,
        MessageRunDao messageRunDao,
        AdapterEngineMessageSearchClient adapterEngineMessageSearchClient
    ) {
        // The first six dependencies go to WsPollingCommonService, which provides the
        // integrationObjectPollingCache, messageDao and hazelcastInstance fields used below.
        super(messageMapper, recordingRequestDao, messageDao, testRunResultDao, integrationObjectPollingCache, hazelcastInstance);
        this.dualStackPollingService = dualStackPollingService;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.pollingHttpClient = pollingHttpClient;
        this.proMessageHandler = proMessageHandler;
        this.messageRunDao = messageRunDao;
        this.adapterEngineMessageSearchClient = adapterEngineMessageSearchClient;
    }

    public void checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        // The argument is used only for its id; all later work uses the instance the cache returns
        // for that id.
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        integrationObjectPollingRequest.logProgress("Started polling for PI integration object %s of type %s from agent %s".formatted(
            integrationObject.getTitle(), integrationObject.getObjectType(), agent.getSystemId()
        ));

        // Receiver determinations are polled entirely by DualStackPollingService, and neither
        // recordings nor test runs are handled here for them.
        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
            dualStackPollingService.pollMessagesFromDualStack(agent, integrationObjectPollingRequest);
            return;
        }

        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        // Recording runs only when the inherited filter accepts the list. Test runs are checked
        // afterwards in either case.
        if (!recordingRequestPollingRequests.isEmpty() && filterRecordingRequestPollingRequests(recordingRequestPollingRequests)) {
            pollRecordedMessages(agent, connectionProperties, integrationObjectPollingRequest, recordingRequestPollingRequests);
        }

        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();
        // Returns early with a progress note when there are no test runs or the inherited filter
        // rejects them.
        if (testRunPollingRequests.isEmpty() || !filterTestRuns(testRunPollingRequests, agent.getOrganizationId())) {
            integrationObjectPollingRequest.logProgress("No test runs wait for results");
            return;
        }
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            // Only IN_PROGRESS runs are polled. A run marked NEED_TO_CANCEL is switched to
            // CANCELED here, and any other status is left as it is.
            if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                    testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                }
                continue;
            }
            pollTestRunResults(agent, connectionProperties, integrationObjectPollingRequest, testRunPollingRequest);
        }
    }

    /**
     * Works through each distinct inbound message of the run. It finds the MessageRun that records
     * the sending, looks up the sent message on the adapter engine and polls the group that
     * followed it. Each message that was sent produces exactly one updatePollingRequestEntities
     * call, whether results came, none came yet or polling failed. Unsent messages get no entry at
     * all.
     */
    private void pollTestRunResults(
        Agent agent,
        ConnectionProperties connectionProperties,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        TestRunPollingRequest testRunPollingRequest
    ) {
        TestRun testRun = testRunPollingRequest.getTestRun();
        // A LinkedHashSet drops repeated inbound messages and keeps their order: results on
        // messages M1, M1 and M2 give two messages to poll.
        Set<String> inboundMessageIds = new LinkedHashSet<>();
        for (TestRunResult testRunResult : testRun.getTestRunResults()) {
            inboundMessageIds.add(testRunResult.getInboundMessageId());
        }
        // The required count is the number of distinct inbound messages, including ones not yet
        // sent.
        testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(inboundMessageIds.size());
        for (String inboundMessageId : inboundMessageIds) {
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRun.getId(), inboundMessageId, false);
            // A missing MessageRun or a missing external id means the message wasn't sent. This is
            // only logged in debug mode, and no entry is created.
            if (messageRun == null || messageRun.getExternalMessageId() == null) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Test run %s: message %s wasn't sent yet".formatted(testRun.getId(), inboundMessageId));
                continue;
            }
            String sentMessageId = messageRun.getExternalMessageId();
            // The entry is keyed by the external id of the sent message, owned by the test run id
            // and dated by the sending date.
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                sentMessageId,
                integrationObjectPollingRequest.getIntegrationObject().getId(),
                true,
                testRun.getId(),
                MessageEntryPollingRequestStatus.IN_PROGRESS,
                messageRun.getSendingDate()
            );
            try {
                // Looks up only the sent message by its id and takes the first match, or null when
                // there is none.
                AdapterFrameworkIrtData sentAfd = AdapterFrameworkDataUtils.getAfdListFromLookupResult(
                    adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, Collections.singletonList(sentMessageId), null, null)
                ).stream().findFirst().orElse(null);
                // The entry is reported here with its IN_PROGRESS status and a note; continue then
                // skips the shared update at the end of the loop.
                if (sentAfd == null) {
                    messageEntryPollingRequest.setAdditionalMessage("Sent message %s wasn't found on the adapter engine".formatted(sentMessageId));
                    testRunPollingRequest.updatePollingRequestEntities(messageEntryPollingRequest, null, null);
                    continue;
                }
                // The strategy gets the MessageRun and no recording request, which is the reverse
                // of the recording path below.
                IcoMessageGroupPollingStrategy messageGroupPollingStrategy = new IcoMessageGroupPollingStrategy(
                    messageRun,
                    null,
                    agent,
                    integrationObjectPollingRequest.getIntegrationObject(),
                    pollingHttpClient,
                    adapterMessageMonitorClient,
                    piMessagePayloadPollingProcessor,
                    integrationObjectPollingRequest,
                    integrationObjectPollingRequest.isDebugMode()
                );
                boolean resultsReceived = false;
                // Each result is handled, added to the entry and reported to the integration
                // object request as a testing result as soon as it comes.
                for (MessagePollingResult messagePollingResult : messageGroupPollingStrategy.pollMessageGroup(sentAfd)) {
                    if (messagePollingResult.getProReceivedMessage() != null) {
                        // Results take the group id of the MessageRun, so they join the group of
                        // the sent test message.
                        messagePollingResult.getProReceivedMessage().setGroupId(messageRun.getMessageGroupId());
                    }
                    handleTestRunResult(messagePollingResult, agent.getOrganizationId());
                    messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
                    // One SUCCESSFUL result is enough: statuses FAILED, SUCCESSFUL and
                    // PAYLOAD_NOT_FOUND still make the flag true.
                    resultsReceived |= MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus());
                    integrationObjectPollingRequest.updateIntegrationPollingRequest(
                        messageEntryPollingRequest, testRun.getId(), ReceivedMessageType.TESTING_RESULT, messagePollingResult, null
                    );
                }
                // Without any success the entry stays IN_PROGRESS rather than FAILED, and it gets
                // a note that nothing has followed yet.
                messageEntryPollingRequest.setStatus(resultsReceived ? MessageEntryPollingRequestStatus.COMPLETED : MessageEntryPollingRequestStatus.IN_PROGRESS);
                if (!resultsReceived) {
                    messageEntryPollingRequest.setAdditionalMessage("No processed message followed the sent message %s yet".formatted(sentMessageId));
                }
            } catch (MessageIsNotDownloadedSuccessfullyException ex) {
                // The exception carries the result of the message that failed to download; it is
                // kept on the entry, and the entry is marked FAILED.
                messageEntryPollingRequest.getMessagePollingResults().add(ex.getMessagePollingResult());
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ex.getMessage());
            } catch (Exception ex) {
                // Other errors are logged with the test run id and the sent message id, and the
                // entry fails with the exception message.
                log.error("Couldn't poll results of test run {} for message {}: {}", testRun.getId(), sentMessageId, ex.getMessage(), ex);
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ExceptionUtils.getMessage(ex));
            }
            // Reached after success, after no results and after either kind of failure, so each of
            // these outcomes reaches the run's polling request.
            testRunPollingRequest.updatePollingRequestEntities(messageEntryPollingRequest, null, null);
        }
    }

    /**
     * Messages of the scenario's interface that a sender adapter received since the oldest running
     * recording request started, oldest first, become message groups; a group is recorded for the
     * first recording request that still needs messages and whose message and partner filters it
     * matches. Groups already taken by an earlier polling are skipped.
     */
    private void pollRecordedMessages(
        Agent agent,
        ConnectionProperties connectionProperties,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests
    ) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        // Without a header there is no interface filter: scenarioInterface stays null and every
        // root passes. Otherwise it reads namespace|name, for example urn:a|Order.
        MessageHeaderID header = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader();
        String scenarioInterface = header != null ? "%s|%s".formatted(header.getInterfaceNamespace(), header.getInterfaceName()) : null;
        // No test run requests are passed, so the bound comes from the recording requests.
        Date leftBoundDate = defineLeftBoundDate(recordingRequestPollingRequests, Collections.emptyList());
        // Shared map keyed by root message id. Once a root has an entry here, later pollings skip
        // it unless the messages cache is ignored.
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap = hazelcastInstance.getMap("messageEntryPollingRequestsMap");
        // Each recording request still needs the groups it asked for less those it already holds.
        List<RecordingRequest> recordingRequests = recordingRequestPollingRequests.stream().map(RecordingRequestPollingRequest::getRecordingRequest).toList();
        // Stores on each recording request how many inbound messages it already holds, before the
        // remaining counts are computed from them.
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(recordingRequests.stream().map(RecordingRequest::getId).toList(), false));
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // Remaining groups to record: a request for 10 messages that already holds 7 needs 3
            // more.
            recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount());
        }

        List<String> rootMessageIds = adapterEngineMessageSearchClient.findRootMessageIds(connectionProperties, MAX_MESSAGES_TO_SEARCH);
        // An empty search result skips the lookup call entirely.
        List<AdapterFrameworkIrtData> rootAfds = rootMessageIds.isEmpty() ? Collections.emptyList() : AdapterFrameworkDataUtils.getAfdListFromLookupResult(
            adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, rootMessageIds, null, null)
        );
        // Keeps roots of the scenario's interface that started at or after the left bound, then
        // sorts them oldest first. Roots without a start time are dropped before sorting.
        List<AdapterFrameworkIrtData> groupRoots = rootAfds.stream()
            .filter(afd -> scenarioInterface == null || scenarioInterface.equals(afd.getCompressedMessageInterface()))
            .filter(afd -> afd.getStartTime() != null && !afd.getStartTime().before(leftBoundDate))
            .sorted(Comparator.comparing(AdapterFrameworkIrtData::getStartTime))
            .toList();
        integrationObjectPollingRequest.logProgress("Found %d message groups of interface %s since %s".formatted(groupRoots.size(), scenarioInterface, leftBoundDate));

        for (AdapterFrameworkIrtData rootAfd : groupRoots) {
            // Recomputed for every group, because each recorded group raises a request's polled
            // count. Once no request is waiting, the method returns and the remaining groups stay
            // out of the shared map.
            List<RecordingRequestPollingRequest> waitingRequests = recordingRequestPollingRequests.stream()
                .filter(request -> WsPollingStatus.IN_PROGRESS.equals(request.getStatus()))
                .filter(request -> request.getCountOfPolledMessagesOrGroups() < request.getCountOfRequiredForPollingMessagesOrGroups())
                .toList();
            if (waitingRequests.isEmpty()) {
                return;
            }
            // Roots already in the shared map are counted as skipped and passed over, unless the
            // request ignores the messages cache.
            if (messageEntryPollingRequestsMap.containsKey(rootAfd.getMessageId()) && !integrationObjectPollingRequest.isIgnoreMessagesCache()) {
                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                continue;
            }
            // Recording entries have no owner id; the recording request is attached later through
            // updateIntegrationPollingRequest.
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                rootAfd.getMessageId(), integrationObject.getId(), true, null, MessageEntryPollingRequestStatus.IN_PROGRESS, rootAfd.getStartTime()
            );
            try {
                // The strategy receives only the first waiting recording request, while the
                // matching step tries every waiting request.
                List<MessagePollingResult> messagePollingResults = new IcoMessageGroupPollingStrategy(
                    null,
                    waitingRequests.get(0).getRecordingRequest(),
                    agent,
                    integrationObject,
                    pollingHttpClient,
                    adapterMessageMonitorClient,
                    piMessagePayloadPollingProcessor,
                    integrationObjectPollingRequest,
                    integrationObjectPollingRequest.isDebugMode()
                ).pollMessageGroup(rootAfd);
                // A fresh random id marks all messages of this root as one group.
                String groupId = UUID.randomUUID().toString();
                for (MessagePollingResult messagePollingResult : messagePollingResults) {
                    if (messagePollingResult.getProReceivedMessage() != null) {
                        messagePollingResult.getProReceivedMessage().setGroupId(groupId);
                    }
                }
                messageEntryPollingRequest.getMessagePollingResults().addAll(messagePollingResults);
                recordMessageGroup(integrationObjectPollingRequest, messageEntryPollingRequest, waitingRequests);
            } catch (MessageIsNotDownloadedSuccessfullyException ex) {
                // The failed message's result is kept on the entry, and the entry is marked FAILED
                // and not recorded for any request.
                messageEntryPollingRequest.getMessagePollingResults().add(ex.getMessagePollingResult());
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ex.getMessage());
            } catch (Exception ex) {
                // Other errors are logged with the root id, and the entry fails with the exception
                // message.
                log.error("Couldn't record message group {}: {}", rootAfd.getMessageId(), ex.getMessage(), ex);
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ExceptionUtils.getMessage(ex));
            }
            // Every processed root, whether recorded, rejected or failed, is written here, so
            // later pollings skip it unless the cache is ignored.
            messageEntryPollingRequestsMap.put(rootAfd.getMessageId(), messageEntryPollingRequest);
        }
    }

    /**
     * Tries the group against each waiting request in order and records it for the first one it
     * belongs to. The group is handled without persistence, checked with belongsTo, then persisted
     * with a callback that marks a result SUCCESSFUL. If no request matches, the entry becomes
     * NOT_SUITABLE_FOR_RECORDING_REQUESTS and is counted and listed as skipped.
     */
    private void recordMessageGroup(
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        List<RecordingRequestPollingRequest> waitingRequests
    ) {
        PolledMessage polledMessage = new PolledMessage(integrationObjectPollingRequest, Collections.singletonList(messageEntryPollingRequest));
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : waitingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            // Handling runs for each candidate before belongsTo is asked, and nothing is persisted
            // until a match is found.
            polledMessage.tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(recordingRequest, proMessageHandler::handleMessage);
            if (!polledMessage.belongsTo(recordingRequest)) {
                continue;
            }
            polledMessage.persistHandledMessages(
                proMessageHandler::persistRecordedMessage,
                (handleMessageResult, messagePollingResult) -> messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL)
            );
            // The group counts once for the request, however many messages it holds.
            recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
            integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest, recordingRequest.getId(), true, null, MessageEntryPollingRequestStatus.COMPLETED
            );
            // Returning after the first match means one group is recorded for at most one request.
            return;
        }
        // Reached only when no waiting request matched.
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS);
        messageEntryPollingRequest.setAdditionalMessage("Message group doesn't match the message and partner filters of any running recording request");
        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
    }

    /**
     * Downloaded messages are stored as results of the test run; results that weren't downloaded
     * keep the status that says why.
     */
    private void handleTestRunResult(MessagePollingResult messagePollingResult, String organizationId) {
        // Results that are not DOWNLOADED, such as PAYLOAD_NOT_FOUND, keep their status and are
        // not handled.
        if (!MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus())) {
            return;
        }
        HandleMessageResult handleMessageResult = proMessageHandler.handleMessage(messagePollingResult.getProReceivedMessage(), organizationId);
        // The handler's result is attached whatever its outcome.
        messagePollingResult.setHandleMessageResult(handleMessageResult);
        if (handleMessageResult.isSuccess()) {
            messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
        } else {
            // A failed handling makes the result FAILED and carries the handler's error message.
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
        }
    }
}
