/*
 * Polls completed B2B interchanges that match one B2B scenario and turns their payloads into
 * stored messages for regression-test runs or recording requests. The public checkAndPollMessages
 * sets how many interchanges each request still needs and searches interchanges since a left
 * bound. It then hands them to the private overload, which offers each interchange first to a test
 * run whose correlation id matches, then to one recording request, and caches the outcome in a
 * Hazelcast map keyed by interchange id. pollMessages downloads every payload of a chosen
 * interchange and passes them to the B2B message handler. A final pass matches failed and orphaned
 * interchanges to unfinished test runs and marks their message runs as sent with error. The cached
 * IntegrationObjectPollingRequest is the shared state whose statuses, counters and skip list are
 * updated throughout.
 */
package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.tpm.client.BusinessDocumentsClient;
import com.garravan.integration.tpm.client.OrphanedInterchangesClient;
import com.garravan.integration.tpm.entity.AbstractInterchange;
import com.garravan.integration.tpm.entity.ErrorDetails;
import com.garravan.integration.tpm.entity.Interchange;
import com.garravan.integration.tpm.entity.InterchangePayloadData;
import com.garravan.integration.tpm.entity.InterchangeRequest;
import com.garravan.integration.tpm.entity.OrphanedInterchange;
import com.garravan.integration.tpm.entity.OrphanedInterchangeRequest;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunPollingRuntimeData;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.messagehandler.B2BScenarioMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.B2BScenarioMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingCommonService;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatusAndMessage;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

/**
 * Spring service built on WsPollingCommonService, which supplies the polling cache, the Hazelcast
 * instance, the message and test-run-result DAOs and the shared filtering and bookkeeping helpers.
 * This class adds the B2B interchange search, correlation-id matching and payload download.
 */
@Slf4j
@Service
public class B2BScenarioPollingService extends WsPollingCommonService {

    /**
     * Message data rows are deleted here when a recording group has to be rolled back.
     */
    private final MessageDataDao messageDataDao;
    /**
     * Message runs give the sending-date window for the failed/orphaned pass and are updated to
     * SENT_WITH_ERROR there.
     */
    private final MessageRunDao messageRunDao;
    /**
     * Blob store entries are deleted by payload id during a recording rollback.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Parses the regression-test correlation id from a message processing log and checks it
     * against stored test data. Its answer decides whether an interchange belongs to a test run or
     * may go to a recording request.
     */
    private final CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService;
    /**
     * Gives the web application id of the agent's organization, which is set on every built
     * message.
     */
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    /**
     * Used three ways: searching interchanges, downloading each payload by id, and reading the
     * last error details of a failed interchange.
     */
    private final BusinessDocumentsClient businessDocumentsClient;
    /**
     * Queried only in the failed/orphaned pass, to find orphaned interchanges inside a test run's
     * sending window.
     */
    private final OrphanedInterchangesClient orphanedInterchangesClient;
    private final MessageProcessingLogClient messageProcessingLogClient;
    /**
     * Receives each built B2BScenarioMessage and reports success or an error message. It also
     * leaves the inserted entity id on the message.
     */
    private final B2BScenarioMessageHandler b2BScenarioMessageHandler;

    public B2BScenarioPollingService(
        MessageMapper messageMapper,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance,
        MessageDataDao messageDataDao,
        MessageRunDao messageRunDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RequestContextCreationService requestContextCreationService,
        CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService,
        WebApplicationIdSupplier webApplicationIdSupplier,
        BusinessDocumentsClient businessDocumentsClient,
        OrphanedInterchangesClient orphanedInterchangesClient,
        MessageProcessingLogClient messageProcessingLogClient,
        B2BScenarioMessageHandler b2BScenarioMessageHandler
    ) {
        // The superclass keeps the shared collaborators, and the methods here read them as
        // inherited fields (integrationObjectPollingCache, hazelcastInstance, messageDao,
        // testRunResultDao).
        super(messageMapper, recordingRequestDao, messageDao, testRunResultDao, integrationObjectPollingCache, hazelcastInstance);
        this.messageDataDao = messageDataDao;
        this.messageRunDao = messageRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiRegressionTestCorrelationUtilsService = cpiRegressionTestCorrelationUtilsService;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.businessDocumentsClient = businessDocumentsClient;
        this.orphanedInterchangesClient = orphanedInterchangesClient;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.b2BScenarioMessageHandler = b2BScenarioMessageHandler;
    }

    /**
     * Entry point for one polling cycle of a B2B scenario integration object. The order matters.
     * Required counts are set first so the overload can close requests as COMPLETED. The search
     * runs only while some request is left unskipped. The failed/orphaned pass follows every
     * search, even an empty one. Nothing happens when every recording request and test run was
     * skipped.
     */
    public void checkAndPollMessages(
        Agent agent,
        IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest
    ) {
        log.debug("#checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest): {}, {}", agent.getId(), initialIntegrationObjectPollingRequest);
        // Every DAO call of this cycle runs with batchMode false, and the same flag goes to the
        // failed/orphaned pass.
        boolean batchMode = false;
        String integrationObjectPollingRequestId = initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId();
        // Works on the instance held in integrationObjectPollingCache, found by id. The argument
        // only supplies that id, so status, counters and the skip list change on the cached
        // object.
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();

        // The partner identifiers and formats used in the search filter come from this object's
        // deserialized additional data.
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObjectPollingRequest.getIntegrationObject().getConcreteObjectData(CpiIntegrationObjectData.class);

        // The inherited filter's boolean, together with hasNotSkippedTestRuns, gates the whole
        // search below. Only requests not marked skipped or skipped-as-duplicate get a required
        // count.
        boolean hasNotSkippedRecordingRequests = filterRecordingRequestPollingRequests(recordingRequestPollingRequests);
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                // The target is the number of interchanges still missing. For example,
                // messageCount 10 with receivedInboundCount 4 leaves 6. Once
                // countOfPolledMessagesOrGroups reaches 6, the overload marks the request
                // COMPLETED.
                recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                    recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount()
                );
            }
        }

        // Test runs are filtered within the agent's organization, and only those left in play get
        // a target.
        boolean hasNotSkippedTestRuns = filterTestRuns(testRunPollingRequests, agent.getOrganizationId());
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            TestRun testRun = testRunPollingRequest.getTestRun();
            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                // For a test run the target is its count of test run results not yet received, so
                // a run with 3 open results stops taking interchanges after 3.
                testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(
                    testRun.getNotReceivedTestRunResultCount()
                );
            }
        }

        if (hasNotSkippedRecordingRequests || hasNotSkippedTestRuns) {
            // The inherited helper derives the bound from both request lists. It is then widened
            // by a minute so interchanges started just before it are still found.
            Date leftBoundDate = defineLeftBoundDate(recordingRequestPollingRequests, testRunPollingRequests);

            //Decrease LeftBoundDate by 1 minute.
            leftBoundDate = DateUtils.addMinutes(leftBoundDate, -1);

            // The request has only a left bound. Together with the status and partner filters it
            // narrows the search to finished interchanges of this one scenario.
            InterchangeRequest interchangeRequest = buildInterchangeRequest(cpiIntegrationObjectData, leftBoundDate);
            // One context built from the agent serves the search, the log lookups, the payload
            // downloads and the failed/orphaned pass.
            RequestContext requestContext = this.requestContextCreationService.createRequestContext(agent);

            List<Interchange> interchanges = businessDocumentsClient.searchInterchanges(requestContext, interchangeRequest);
            // An empty result is not fatal. The message naming agent, scenario and bound is stored
            // on the polling request. Failed and orphaned interchanges are still checked, because
            // the completed-status filter never returns them.
            if (interchanges.isEmpty()) {
                // Milliseconds are kept so the stored message shows the exact bound after the
                // one-minute shift. FastDateFormat instances are thread-safe.
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
                String boundDateString = dateFormat.format(leftBoundDate);
                String errorMessage = String.format(
                    "Interchanges are not found for agent %s, B2B Scenario %s since %s",
                    agent.getSystemId(),
                    cpiIntegrationObjectData.getDisplayedName(),
                    boundDateString
                );
                log.warn(errorMessage);
                integrationObjectPollingRequest.setErrorMessage(errorMessage);

                pollFailedOrOrphanedInterchangesForTestRuns(testRunPollingRequests, requestContext, batchMode);
                return;
            }

            // Cluster-wide map keyed by interchange id. An entry records what happened to that
            // interchange and outlives the cycle, which is how later cycles spot interchanges
            // already handled.
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap = hazelcastInstance.getMap("messageEntryPollingRequestsMap");

            // The same context is passed both as the integration-suite one, used for payload
            // downloads, and as the plain one, used for log lookups.
            checkAndPollMessages(
                agent,
                integrationObjectPollingRequest,
                interchanges,
                messageEntryPollingRequestsMap,
                requestContext,
                requestContext,
                batchMode
            );

            // Runs after the completed interchanges were distributed, so test runs that just
            // reached their target are passed over there.
            pollFailedOrOrphanedInterchangesForTestRuns(testRunPollingRequests, requestContext, batchMode);
        }
    }

    /**
     * Builds the completed-interchange filter. The statuses are fixed literals, and the partner
     * and format fields are copied one to one from the scenario data.
     */
    private InterchangeRequest buildInterchangeRequest(
        CpiIntegrationObjectData cpiIntegrationObjectData,
        Date leftBoundDate
    ) {
        B2BScenarioObjectData b2BScenarioObjectData = cpiIntegrationObjectData.getDeserializedAdditionalData().getB2BScenarioObjectData();

        InterchangeRequest interchangeRequest = new InterchangeRequest(leftBoundDate);
        // Overall status must be one of these three and processing status must be COMPLETED.
        // FAILED interchanges are therefore left to pollFailedOrOrphanedInterchangesForTestRuns.
        interchangeRequest.setOverallStatuses(Arrays.asList("COMPLETED", "WAITING_FOR_ACKNOWLEDGEMENT", "ACKNOWLEDGEMENT_OVERDUE"));
        interchangeRequest.setProcessingStatuses(Collections.singletonList("COMPLETED"));
        // Initiator identifiers fill the sender-side fields and reactor identifiers fill the
        // receiver-side fields, each with its qualifier.
        interchangeRequest.setAgreedSenderIdentiferAtSenderSide(b2BScenarioObjectData.getInitiatorSenderId());
        interchangeRequest.setAgreedSenderIdentiferQualifierAtSenderSide(b2BScenarioObjectData.getInitiatorSenderQualifier());
        interchangeRequest.setAgreedReceiverIdentiferAtSenderSide(b2BScenarioObjectData.getInitiatorReceiverId());
        interchangeRequest.setAgreedReceiverIdentiferQualifierAtSenderSide(b2BScenarioObjectData.getInitiatorReceiverQualifier());
        interchangeRequest.setAgreedSenderIdentiferAtReceiverSide(b2BScenarioObjectData.getReactorSenderId());
        interchangeRequest.setAgreedSenderIdentiferQualifierAtReceiverSide(b2BScenarioObjectData.getReactorSenderQualifier());
        interchangeRequest.setAgreedReceiverIdentiferAtReceiverSide(b2BScenarioObjectData.getReactorReceiverId());
        interchangeRequest.setAgreedReceiverIdentiferQualifierAtReceiverSide(b2BScenarioObjectData.getReactorReceiverQualifier());
        // Adapter type, document standards and message types restrict the search to the scenario's
        // exact formats.
        interchangeRequest.setSenderAdapterType(b2BScenarioObjectData.getSenderAdapterType());
        interchangeRequest.setSenderDocumentStandard(b2BScenarioObjectData.getSenderDocumentStandard());
        interchangeRequest.setSenderMessageType(b2BScenarioObjectData.getSenderMessageType());
        interchangeRequest.setReceiverDocumentStandard(b2BScenarioObjectData.getReceiverDocumentStandard());
        interchangeRequest.setReceiverMessageType(b2BScenarioObjectData.getReceiverMessageType());
        return interchangeRequest;
    }

    /**
     * Gives each interchange to at most one owner in three stages: test runs first, then recording
     * requests, then a skip record when neither took it. The map entry read before each stage
     * decides whether that stage runs, so an entry written by one stage can stop the next.
     */
    private void checkAndPollMessages(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<Interchange> interchanges,
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
        RequestContext requestContextWithIntegrationSuiteUrl,
        RequestContext requestContext,
        boolean batchMode
    ) {
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();

        // A pending cancel stops the whole batch before any interchange is examined. Only
        // NEED_TO_CANCEL turns into CANCELED; other non-running statuses just return.
        if (!WsPollingStatus.IN_PROGRESS.equals(integrationObjectPollingRequest.getStatus())) {
            if (WsPollingStatus.NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus())) {
                integrationObjectPollingRequest.setStatus(WsPollingStatus.CANCELED);
            }
            return;
        }

        for (Interchange interchange : interchanges) {
            String interchangeId = interchange.getId();

            // The entry may be null on first sight. It is re-read between stages, because the
            // stages write new entries into the map.
            MessageEntryPollingRequest messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(interchangeId);
            // Any cached status other than the two not-suitable ones counts as already handled,
            // and the helper records the skip itself.
            boolean messageEntryPollingRequestIsAlreadyInCache = checkIfMessageEntryPollingRequestIsAlreadyInCache(
                integrationObjectPollingRequest, interchange, messageEntryPollingRequestInCache
            );

            if (messageEntryPollingRequestIsAlreadyInCache) {
                continue;
            }

            // An interchange without payloads is cached as FAILED, so in the next cycle the check
            // above treats it as handled and it is not retried.
            boolean interchangeHasPayloads = checkIfInterchangeHasPayloads(
                integrationObjectPollingRequest, messageEntryPollingRequestsMap, interchange
            );

            if (!interchangeHasPayloads) {
                continue;
            }

            // After the checks above, the cached status here is null, NOT_SUITABLE_FOR_TEST_RUNS
            // or NOT_SUITABLE_FOR_RECORDING_REQUESTS. Stage one is skipped only for the first,
            // where an earlier cycle found no matching test run.
            if (messageEntryPollingRequestInCache == null || !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(
                    messageEntryPollingRequestInCache.getStatus()
                )) {
                for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {

                    // Non-running test runs are passed over, and those marked NEED_TO_CANCEL are
                    // finished as CANCELED on the way.
                    if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                        if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                            testRunPollingRequest.setFinished(true);
                            testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                        }
                        continue;
                    }

                    // A test run that already has its target is closed as COMPLETED and takes no
                    // more interchanges.
                    if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                        continue;
                    }

                    TestRun testRun = testRunPollingRequest.getTestRun();
                    // The entry is keyed by the interchange and owned by this test run. It starts
                    // IN_PROGRESS and takes its final status from the poll result.
                    MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                        interchangeId,
                        integrationObject.getId(),
                        true,
                        testRun.getId(),
                        MessageEntryPollingRequestStatus.IN_PROGRESS,
                        interchange.getStartedAt()
                    );
                    MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForTestRuns(
                        agent,
                        testRunPollingRequest,
                        interchange,
                        integrationObjectPollingRequest,
                        messageEntryPollingRequest,
                        requestContextWithIntegrationSuiteUrl,
                        requestContext
                    );

                    MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus();

                    // NOT_SUITABLE_FOR_THIS_TEST_RUN lets the loop try the next test run without
                    // caching anything. Every other status, including NOT_SUITABLE_FOR_TEST_RUNS
                    // and FAILED, is cached and ends the loop, so an interchange is polled for at
                    // most one test run.
                    if (!MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_THIS_TEST_RUN.equals(messageEntryPollingRequestStatus)) {
                        messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
                        messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
                        messageEntryPollingRequestsMap.put(interchangeId, messageEntryPollingRequest);

                        // Whether at least one message came down decides processed versus skipped.
                        // A NOT_SUITABLE_FOR_TEST_RUNS or FAILED entry goes through the same
                        // decision.
                        boolean atLeastOneMessageWasDownloadedSuccessfully = MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(
                            Collections.singletonList(messageEntryPollingRequest)
                        );
                        log.debug(
                            "polling results for {}: messageEntryPollingRequestStatus = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                            interchangeId,
                            messageEntryPollingRequestStatus,
                            atLeastOneMessageWasDownloadedSuccessfully
                        );

                        if (atLeastOneMessageWasDownloadedSuccessfully) {
                            integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                        } else {
                            integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                            integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                        }
                        break;
                    } else {
                        log.debug("Interchange with id {} is not suitable for test run with id {}", interchangeId, testRun.getId());
                    }
                }
            }

            // Re-read so stage two sees what stage one just cached.
            messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(interchangeId);
            // Stage two runs only when no test run kept the interchange, meaning nothing is cached
            // or the status is NOT_SUITABLE_FOR_TEST_RUNS. Any other status goes to the else
            // branch, which also skips stage three.
            if (messageEntryPollingRequestInCache == null || MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(
                    messageEntryPollingRequestInCache.getStatus()
                )) {
                for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {

                    // Same cancel and skip handling as for test runs, applied to recording
                    // requests.
                    if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                        if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                            recordingRequestPollingRequest.setFinished(true);
                            recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                        }
                        continue;
                    }

                    // The count here grows only through the successful branch of this stage, so a
                    // request closes after that many fully stored interchanges.
                    if (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                        recordingRequestPollingRequest.setFinished(true);
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                        continue;
                    }

                    RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
                    // Owned by the recording request. Unlike stage one, every poll result is
                    // cached here, NOT_SUITABLE_FOR_RECORDING_REQUESTS included.
                    MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                        interchangeId,
                        integrationObject.getId(),
                        true,
                        recordingRequest.getId(),
                        MessageEntryPollingRequestStatus.IN_PROGRESS,
                        interchange.getStartedAt()
                    );
                    MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForRecordingRequests(
                        agent,
                        recordingRequest,
                        interchange,
                        integrationObjectPollingRequest,
                        messageEntryPollingRequest,
                        requestContextWithIntegrationSuiteUrl,
                        requestContext
                    );

                    MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus();

                    messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
                    messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
                    messageEntryPollingRequestsMap.put(interchangeId, messageEntryPollingRequest);

                    List<MessageEntryPollingRequest> messageEntryPollingRequestList = Collections.singletonList(messageEntryPollingRequest);
                    List<String> irtInsertedEntityIds = new ArrayList<>();
                    // The inherited check looks at this single entry's polling results and fills
                    // irtInsertedEntityIds with the ids used for the rollback below. A false
                    // result means the group is undone.
                    boolean allMessagesInTheGroupWereDownloadedSuccessfully = checkIfMessagesInTheGroupDontHaveAlreadyExistingItems(
                        messageEntryPollingRequestList,
                        irtInsertedEntityIds
                    );
                    boolean atLeastOneMessageWasDownloadedSuccessfully = MessageEntryPollingRequest.checkIfAtLeastOneMessageWasDownloadedSuccessfully(messageEntryPollingRequestList);
                    log.debug(
                        "polling results for {}: messageEntryPollingRequestStatus = {}, allMessagesInTheGroupWereDownloadedSuccessfully = {}, atLeastOneMessageWasDownloadedSuccessfully = {}",
                        interchangeId,
                        messageEntryPollingRequestStatus,
                        allMessagesInTheGroupWereDownloadedSuccessfully,
                        atLeastOneMessageWasDownloadedSuccessfully
                    );

                    // A partial group is rolled back. The inserted messages are loaded first to
                    // learn their message data and payload ids, all three kinds of rows are then
                    // deleted, and the interchange is counted as skipped.
                    if (!allMessagesInTheGroupWereDownloadedSuccessfully) {
                        log.debug("All downloaded messages in the group have to be deleted because not all messages were downloaded successfully: {}", irtInsertedEntityIds);
                        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(agent.getOrganizationId());
                        messageSearchCriteria.setMessageIds(irtInsertedEntityIds);
                        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
                        List<String> messageDataIds = Utils.getValuesList(messages, Message::getMessageDataId);
                        List<String> payloadIds = Utils.getValuesList(messages, Message::getPayloadId);

                        // The ids were read before this delete, so removing the messages first
                        // does not lose the data and blob references.
                        messageDao.deleteByIds(irtInsertedEntityIds, batchMode);
                        messageDataDao.deleteByIds(messageDataIds, batchMode);
                        blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
                        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);

                    } else if (atLeastOneMessageWasDownloadedSuccessfully) {
                        // Only a fully stored group advances the recording request's polled count,
                        // which is the count compared with its target.
                        integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                        recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
                    } else {
                        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                    }

                    // Stops after the first running recording request with room, whatever the
                    // outcome, so an interchange is tried for one recording request per cycle.
                    break;
                }
            } else {
                // Reached when stage one cached a status other than NOT_SUITABLE_FOR_TEST_RUNS.
                // The interchange stays with that test run and stage three is skipped.
                log.debug("Interchange with id {} distributed to test run {}", interchangeId, messageEntryPollingRequestInCache.getMessageEntryId());
                continue;
            }

            messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(interchangeId);
            // If the map still holds nothing or a not-suitable status, no owner took the
            // interchange. This happens, for example, when every request was already finished or
            // cancelled.
            if (messageEntryPollingRequestInCache == null || MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS.equals(
                    messageEntryPollingRequestInCache.getStatus()
                ) || MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(messageEntryPollingRequestInCache.getStatus())) {
                String errorMessage = String.format("Interchange with id %s wasn't distributed neither to test run nor to recording request", interchangeId);
                log.debug(errorMessage);
                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                // The skip entry carries the message and the interchange start time, but is not
                // written to the map, so the interchange can be offered again next cycle.
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(MessageEntryPollingRequest.createForSkippedRootEntryForB2BScenario(
                    interchangeId,
                    integrationObject.getId(),
                    errorMessage,
                    interchange.getStartedAt()
                ));
            } else {
                log.debug("Interchange with id {} distributed to recording request {}", interchangeId, messageEntryPollingRequestInCache.getOwnerEntityId());
            }
        }
    }

    /**
     * Returns true, after logging and recording a skip entry, when a cached entry exists whose
     * status is neither NOT_SUITABLE_FOR_TEST_RUNS nor NOT_SUITABLE_FOR_RECORDING_REQUESTS. Those
     * two statuses let the interchange through for another try.
     */
    private boolean checkIfMessageEntryPollingRequestIsAlreadyInCache(
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        Interchange interchange,
        MessageEntryPollingRequest messageEntryPollingRequestInCache
    ) {
        if (messageEntryPollingRequestInCache != null && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS.equals(
                messageEntryPollingRequestInCache.getStatus()
            ) && !MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS.equals(
                messageEntryPollingRequestInCache.getStatus()
            )) {
            String errorMessage = String.format(
                "MessageEntryPollingRequest with id %s is already in cache " +
                    "and in the past it could be used for test run or/and for recording requests",
                interchange.getId()
            );
            log.debug(errorMessage);
            // Each later sighting of the same interchange adds one more skip count and skip entry.
            integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
            integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(MessageEntryPollingRequest.createForSkippedRootEntryForB2BScenario(
                interchange.getId(),
                integrationObjectPollingRequest.getIntegrationObject().getId(),
                errorMessage,
                interchange.getStartedAt()
            ));
            return true;
        }
        return false;
    }

    /**
     * Returns true when the interchange lists at least one payload. Otherwise it caches an
     * ownerless FAILED entry and records a skip, so the interchange is counted once here and
     * treated as handled in later cycles.
     */
    private boolean checkIfInterchangeHasPayloads(
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
        Interchange interchange
    ) {
        if (CollectionUtils.isNotEmpty(interchange.getInterchangePayloadDataList())) {
            return true;
        }
        String errorMessage = String.format("Interchange %s doesn't have any payloads", interchange.getId());
        log.warn(errorMessage);
        MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
            interchange.getId(),
            integrationObjectPollingRequest.getIntegrationObject().getId(),
            true,
            null,
            MessageEntryPollingRequestStatus.FAILED,
            interchange.getStartedAt()
        );
        messageEntryPollingRequest.setAdditionalMessage(errorMessage);
        messageEntryPollingRequestsMap.put(interchange.getId(), messageEntryPollingRequest);
        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(MessageEntryPollingRequest.createForSkippedRootEntryForB2BScenario(
            interchange.getId(),
            integrationObjectPollingRequest.getIntegrationObject().getId(),
            errorMessage,
            interchange.getStartedAt()
        ));
        return false;
    }

    /**
     * Tests whether the interchange belongs to the given test run by its correlation id and, if
     * so, stores its messages as testing results. Returns NOT_SUITABLE_FOR_TEST_RUNS when no valid
     * correlation exists, NOT_SUITABLE_FOR_THIS_TEST_RUN when it names another run, COMPLETED
     * after polling, and FAILED with the exception message on any exception.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForTestRuns(
        Agent agent,
        TestRunPollingRequest testRunPollingRequest,
        Interchange interchange,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        RequestContext requestContextWithIntegrationSuiteUrl,
        RequestContext requestContext
    ) {
        try {
            RegressionTestCorrelationId regressionTestCorrelationId = findMessageProcessingLogAndParseCorrelationId(
                interchange,
                requestContext
            );

            // A failed check holds for every test run, which is why the caller caches this status
            // and stops trying other runs.
            if (!cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
                regressionTestCorrelationId,
                agent.getOrganizationId()
            )) {
                return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_TEST_RUNS, null
                );
            }

            TestRun testRun = testRunPollingRequest.getTestRun();
            // Example: the correlation names run B while this is run A, so the caller moves on and
            // offers the interchange to run B.
            if (!testRun.getId().equals(regressionTestCorrelationId.getTestRunId())) {
                return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_THIS_TEST_RUN, null
                );
            }

            // The inbound message id is recorded on the polling request before polling, so it
            // stays even if the download then throws.
            testRunPollingRequest.getTestRunPollingRuntimeDataSet().add(
                new TestRunPollingRuntimeData(
                    regressionTestCorrelationId.getInboundMessageId()
                )
            );

            pollMessages(
                agent,
                testRun,
                ReceivedMessageType.TESTING_RESULT,
                regressionTestCorrelationId.getInboundMessageId(),
                interchange,
                integrationObjectPollingRequest,
                messageEntryPollingRequest,
                requestContextWithIntegrationSuiteUrl
            );
            // COMPLETED only means no exception occurred. Per-payload outcomes, including
            // MESSAGE_ALREADY_EXISTS, are kept in the entry's polling results.
            return new MessageEntryPollingRequestStatusAndMessage(
                MessageEntryPollingRequestStatus.COMPLETED,
                null
            );
        } catch (Exception e) {
            // Any exception, from the log lookup, the check, a download or the handler, becomes
            // FAILED with its message. The caller can then cache it and carry on with the next
            // interchange.
            log.error("Some error occurred during pollMessagesForTestRuns: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(
                MessageEntryPollingRequestStatus.FAILED,
                ExceptionUtils.getMessage(e)
            );
        }
    }

    /**
     * Recording requests take only interchanges without a regression-test correlation id.
     * Interchanges that have one get NOT_SUITABLE_FOR_RECORDING_REQUESTS, which stage three turns
     * into a skip.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForRecordingRequests(
        Agent agent,
        RecordingRequest recordingRequest,
        Interchange interchange,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        RequestContext requestContextWithIntegrationSuiteUrl,
        RequestContext requestContext
    ) {
        try {
            RegressionTestCorrelationId regressionTestCorrelationId = findMessageProcessingLogAndParseCorrelationId(
                interchange,
                requestContext
            );

            // Any non-null parsed id marks the interchange as a test execution, without checking
            // that its test run exists, so it is never recorded.
            if (regressionTestCorrelationId != null) {
                return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.NOT_SUITABLE_FOR_RECORDING_REQUESTS, null
                );
            }

            // A recording request tied to a test run stores baseline test-case results; one
            // without a test run stores plain recorded messages.
            ReceivedMessageType receivedMessageType = recordingRequest.getTestRunId() != null
                ? ReceivedMessageType.BASELINE_TESTCASE_TESTING_RESULT
                : ReceivedMessageType.RECORDED_MESSAGE;

            pollMessages(
                agent,
                recordingRequest,
                receivedMessageType,
                null,
                interchange,
                integrationObjectPollingRequest,
                messageEntryPollingRequest,
                requestContextWithIntegrationSuiteUrl
            );
            return new MessageEntryPollingRequestStatusAndMessage(
                MessageEntryPollingRequestStatus.COMPLETED,
                null
            );
        } catch (Exception e) {
            log.error("Some error occurred during pollMessagesForRecordingRequests: ", e);
            return new MessageEntryPollingRequestStatusAndMessage(
                MessageEntryPollingRequestStatus.FAILED,
                ExceptionUtils.getMessage(e)
            );
        }
    }

    /**
     * Fetches the message processing log by the interchange's monitoring id and parses the
     * correlation id from it. It takes AbstractInterchange so completed, failed and orphaned
     * interchanges share it. A null result means no correlation id, as the recording path relies
     * on.
     */
    private RegressionTestCorrelationId findMessageProcessingLogAndParseCorrelationId(
        AbstractInterchange interchange,
        RequestContext requestContext
    ) {
        MessageProcessingLog messageProcessingLog = messageProcessingLogClient.getMessageProcessingLogByGuid(
            requestContext,
            interchange.getMonitoringId()
        );

        return cpiRegressionTestCorrelationUtilsService.tryParseRegressionTestCorrelationId(messageProcessingLog);
    }

    /**
     * Turns the payloads of one interchange into B2BScenarioMessage objects and passes them to the
     * handler in two passes. Every payload is checked and downloaded first, then all are handled,
     * so a download exception reaches the caller before anything is handled. Each payload gets a
     * MessagePollingResult on the entry and is reported through updateIntegrationPollingRequest.
     */
    private void pollMessages(
        Agent agent,
        AbstractEntity ownerEntity,
        ReceivedMessageType receivedMessageType,
        String inboundMessageId,
        Interchange interchange,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        MessageEntryPollingRequest messageEntryPollingRequest,
        RequestContext requestContextWithIntegrationSuiteUrl
    ) {
        boolean batchMode = false;

        String ownerEntityId = ownerEntity.getId();

        boolean firstStep = true;
        String groupId = null;
        // For testing results the stored inbound message's group id is reused, so outputs join the
        // test's original group. When that message is missing, or for other types, a fresh random
        // UUID starts a new group.
        if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT)) {
            Message existingInboundMessage = messageDao.selectById(inboundMessageId);
            if (existingInboundMessage != null) {
                groupId = existingInboundMessage.getGroupId();
            } else {
                log.warn("Cannot find inbound message by id {}", inboundMessageId);
            }
        }
        if (groupId == null) {
            groupId = UUID.randomUUID().toString();
        }
        String webApplicationId = webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false);
        Map<String, MessagePollingResult> externalIdToMessagePollingRequestMap = new HashMap<>();
        List<B2BScenarioMessage> b2BScenarioMessages = new ArrayList<>();
        // Payload order decides direction: the first payload is INBOUND and every later one
        // OUTBOUND. With three payloads the titles are Sender Interchange Received, then Receiver
        // Interchange Assembled twice.
        for (InterchangePayloadData interchangePayloadData : interchange.getInterchangePayloadDataList()) {
            // The external id joins the interchange id and payload id with a pipe, for example
            // I1|P2. It is the key for the duplicate check and for finding the result again in the
            // second pass.
            String uniqueMessageId = String.format("%s|%s", interchange.getId(), interchangePayloadData.getPayloadId());
            Direction direction = Direction.OUTBOUND;
            if (firstStep) {
                direction = Direction.INBOUND;
                firstStep = false;
            }
            String currentMessageTitle = String.format(
                "Interchange %s - %s",
                interchange.getId(),
                direction == Direction.INBOUND ? "Sender Interchange Received" : "Receiver Interchange Assembled"
            );

            // The result is created and attached before the duplicate check, so even a duplicate
            // leaves a record on the entry.
            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(uniqueMessageId);
            messagePollingResult.setMessageEntryId(interchange.getId());
            messagePollingResult.setMessageInterface(currentMessageTitle);
            externalIdToMessagePollingRequestMap.put(uniqueMessageId, messagePollingResult);
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

            // Duplicates are looked up among stored messages and test run results by external id.
            List<String> foundIdsByExternalId = messageDao.selectMessageIdOrTestRunResultIdByExternalId(uniqueMessageId, batchMode);
            if (CollectionUtils.isNotEmpty(foundIdsByExternalId)) {
                log.debug("Message with key {} already stored in DB", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest, ownerEntityId, receivedMessageType, messagePollingResult, null
                );
                // This leaves the whole method, not just this payload. Later payloads get no
                // polling result, and messages already downloaded in this pass are not handled.
                return;
            }

            // For testing results the inbound side is only marked NO_NEED_TO_DOWNLOAD. The
            // outbound messages point back to the test's inbound message through inboundMessageId
            // instead.
            if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT) && direction.equals(Direction.INBOUND)) {
                log.debug("message with key {} will not be downloaded because it's INBOUND message of TESTING_RESULT", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest, ownerEntityId, receivedMessageType, messagePollingResult, null
                );
                continue;
            }

            B2BScenarioMessage b2bScenarioMessage = new B2BScenarioMessage();
            b2bScenarioMessage.setType(receivedMessageType);
            b2bScenarioMessage.setExternalId(uniqueMessageId);
            b2bScenarioMessage.setGroupId(groupId);
            // Outbound group and order number are fixed at 1 for every message of the interchange.
            b2bScenarioMessage.setOutboundGroupId("1");
            b2bScenarioMessage.setWebAppId(webApplicationId);
            b2bScenarioMessage.setDirection(direction);
            b2bScenarioMessage.setOrderNum("1");
            b2bScenarioMessage.setRemoteProcessingDate(interchange.getStartedAt());
            // The owner type is tested by exact class, so exactly one of recording request id and
            // test run id is set for these two owner types. A subclass of either would set
            // neither.
            b2bScenarioMessage.setRecordingRequestId(ownerEntity.getClass().equals(RecordingRequest.class) ? ownerEntityId : null);
            b2bScenarioMessage.setTestRunId(ownerEntity.getClass().equals(TestRun.class) ? ownerEntityId : null);
            b2bScenarioMessage.setExternalId(uniqueMessageId);
            // Partner data is read again from the integration object for each payload and travels
            // with the message to the handler.
            b2bScenarioMessage.setB2BScenarioObjectData(
                integrationObjectPollingRequest.getIntegrationObject().getCpiIntegrationObjectData().getDeserializedAdditionalData().getB2BScenarioObjectData()
            );

            if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT)) {
                b2bScenarioMessage.setInboundMessageId(inboundMessageId);
            }

            // The download uses the integration-suite context. Any exception here skips the second
            // pass entirely.
            byte[] payload = this.businessDocumentsClient.downloadPayload(requestContextWithIntegrationSuiteUrl, interchangePayloadData.getPayloadId());
            b2bScenarioMessage.setPayload(payload);
            b2BScenarioMessages.add(b2bScenarioMessage);
        }

        for (B2BScenarioMessage b2BScenarioMessage : b2BScenarioMessages) {
            String uniqueMessageId = b2BScenarioMessage.getExternalId();
            MessagePollingResult messagePollingResult = externalIdToMessagePollingRequestMap.get(uniqueMessageId);
            // Messages are handled one by one in payload order, and each outcome goes to the
            // polling result found by external id.
            HandleMessageResult handleMessageResult = b2BScenarioMessageHandler.handleMessage(b2BScenarioMessage, agent.getOrganizationId());
            boolean handledSuccessfully = handleMessageResult.isSuccess();

            // The inserted entity id and unexpected-result flag are copied from the message
            // whether or not handling succeeded.
            messagePollingResult.setIrtInsertedEntityId(b2BScenarioMessage.getIrtInsertedEntityId());
            messagePollingResult.setUnexpectedTestRunResult(b2BScenarioMessage.isUnexpectedTestRunResult());
            if (handledSuccessfully) {
                log.debug("{} processed successfully", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
            } else {
                log.debug("{} wasn't processed", uniqueMessageId);
                messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
            }

            // Each handled message updates the integration polling request's bookkeeping for its
            // owner and type.
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest, ownerEntityId, receivedMessageType, messagePollingResult, null
            );
        }
    }

    /**
     * Searches FAILED and orphaned interchanges inside each unfinished test run's sending window,
     * since the completed search never returns them. Every test run in the list is visited
     * whatever its status; only reaching the target skips one. Errors are caught per run, logged
     * and stored on that run, so the remaining runs are still checked.
     */
    private void pollFailedOrOrphanedInterchangesForTestRuns(List<TestRunPollingRequest> testRunPollingRequests, RequestContext requestContext, boolean batchMode) {
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            try {
                if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                    continue;
                }

                TestRun testRun = testRunPollingRequest.getTestRun();
                // The window runs from the earliest message-run sending date to the latest plus
                // one minute.
                List<MessageRun> messageRuns = getMessageRuns(testRun, batchMode);
                Date leftBoundDate = getLeftBoundDateForFailedOrOrphanedInterchanges(messageRuns);
                Date rightBoundDate = getRightBoundDateForFailedOrOrphanedInterchanges(messageRuns);

                // Only the overall status FAILED and the window filter the search; partner fields
                // are unset. The handler keeps just the interchanges whose correlation names this
                // test run.
                InterchangeRequest interchangeRequest = new InterchangeRequest(leftBoundDate);
                interchangeRequest.setRightBoundDate(rightBoundDate);
                interchangeRequest.setOverallStatuses(Collections.singletonList("FAILED"));

                List<Interchange> interchanges = businessDocumentsClient.searchInterchanges(requestContext, interchangeRequest);
                handleFailedOrOrphanedInterchanges(interchanges, testRunPollingRequest, requestContext, batchMode);

                // Orphaned interchanges use the same window and the same handler.
                OrphanedInterchangeRequest orphanedInterchangeRequest = new OrphanedInterchangeRequest(leftBoundDate);
                orphanedInterchangeRequest.setRightBoundDate(rightBoundDate);

                List<OrphanedInterchange> orphanedInterchanges = orphanedInterchangesClient.searchOrphanedInterchanges(requestContext, orphanedInterchangeRequest);
                handleFailedOrOrphanedInterchanges(orphanedInterchanges, testRunPollingRequest, requestContext, batchMode);

            } catch (Exception ex) {
                // Caught exceptions include the NoSuchElementException that the bound helpers
                // throw when the test run has no message runs.
                log.warn("Can't poll failed or orphaned messages for test run {}. Error: ", testRunPollingRequest.getEntityId(), ex);
                testRunPollingRequest.setErrorMessage(
                    String.format("Can't poll failed or orphaned messages for test run %s. Error: %s", testRunPollingRequest.getEntityId(), ExceptionUtils.getMessage(ex))
                );
            }
        }
    }

    /**
     * For each interchange whose correlation id names this test run, the inbound id is recorded
     * and the matching message run is marked SENT_WITH_ERROR with the last error text. Every test
     * run result of that run is also set to not covered by report. Non-matching interchanges cause
     * no writes.
     */
    private void handleFailedOrOrphanedInterchanges(
        List<? extends AbstractInterchange> interchanges,
        TestRunPollingRequest testRunPollingRequest,
        RequestContext requestContext,
        boolean batchMode
    ) {
        TestRun testRun = testRunPollingRequest.getTestRun();
        for (AbstractInterchange interchange : interchanges) {
            RegressionTestCorrelationId regressionTestCorrelationId = findMessageProcessingLogAndParseCorrelationId(interchange, requestContext);
            // The || short-circuits, so getTestRunId is read only after the correlation check has
            // passed.
            if (!cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
                regressionTestCorrelationId, testRun.getOrganizationId()
            ) || !testRun.getId().equals(regressionTestCorrelationId.getTestRunId())) {
                continue;
            }
            testRunPollingRequest.getTestRunPollingRuntimeDataSet().add(new TestRunPollingRuntimeData(regressionTestCorrelationId.getInboundMessageId()));

            // The error text is fetched by interchange id, for failed and orphaned interchanges
            // alike.
            ErrorDetails errorDetails = businessDocumentsClient.getLastErrorDetailsByInterchangeId(requestContext, interchange.getId());
            // The message run is found by test run id and inbound message id and loaded with its
            // test run results, so those can be updated below.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageIdWithTestRunResults(
                regressionTestCorrelationId.getTestRunId(), regressionTestCorrelationId.getInboundMessageId(), batchMode
            );
            messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
            messageRun.setErrorMessage(errorDetails.getErrorInformation());
            messageRunDao.update(messageRun, batchMode);

            // Each result is saved on its own after its flag changes.
            for (TestRunResult testRunResult : messageRun.getTestRunResults()) {
                testRunResult.setCoveredByReport(false);
                testRunResultDao.update(testRunResult, batchMode);
            }
        }
    }

    /**
     * Returns all message runs of the test run within its organization.
     */
    private List<MessageRun> getMessageRuns(TestRun testRun, boolean batchMode) {
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(testRun.getOrganizationId());
        messageRunSearchCriteria.setTestRunIds(Collections.singletonList(testRun.getId()));
        return messageRunDao.searchByCriteria(messageRunSearchCriteria, batchMode);
    }

    /**
     * Returns the earliest sending date. On an empty list Optional.get throws
     * NoSuchElementException, which the caller catches for that run.
     */
    private Date getLeftBoundDateForFailedOrOrphanedInterchanges(List<MessageRun> messageRuns) {
        return messageRuns.stream()
            .map(MessageRun::getSendingDate)
            .min(Comparator.naturalOrder())
            .get();
    }

    /**
     * Returns the latest sending date plus one minute; runs sent at 10:00 and 10:05 give a window
     * from 10:00 to 10:06. An empty list throws as in the left bound.
     */
    private Date getRightBoundDateForFailedOrOrphanedInterchanges(List<MessageRun> messageRuns) {
        Date maxDate = messageRuns.stream()
            .map(MessageRun::getSendingDate)
            .max(Comparator.naturalOrder())
            .get();
        return DateUtils.addMinutes(maxDate, 1);
    }
}
