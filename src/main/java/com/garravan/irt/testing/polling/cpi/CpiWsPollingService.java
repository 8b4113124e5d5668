/*
 * Pulls traced CPI message processing logs for an integration object and assigns each message
 * group to a matching recording request or regression test run, storing step payloads and
 * attachments. The public checkAndPollMessages works out which requests still need messages,
 * gathers TRACE-level logs inside a time window and drops correlation groups that have no inbound
 * message; its private overload then walks the logs in start order. Each root message is checked
 * against the shared Hazelcast map of message entry polling requests, joined with its correlated
 * dependent messages and passed to pollMessages. That method builds CpiReceivedMessage objects,
 * sends them through a Camel route and hands them to CpiMessageHandler, while progress and
 * counters accumulate on the IntegrationObjectPollingRequest.
 */
package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunPollingRuntimeData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.util.CpiDtoMapper;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.messagehandler.CpiMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.CpiReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingCommonService;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;
import com.garravan.irt.testing.polling.model.AbstractEntityPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatusAndMessage;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.garravan.irt.testing.testcase.message.ExternalBaselineOrderNumberResolver;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.util.CpiRunStepsFilterUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service built on WsPollingCommonService. The inherited members
 * integrationObjectPollingCache, hazelcastInstance, messageDao and messageMapper are used
 * throughout. Every field declared here is final and set once by the constructor, so per-poll
 * state never lives in fields: it travels through method parameters, the cached polling request
 * and the shared Hazelcast map.
 */
@Service
@Slf4j
public class CpiWsPollingService extends WsPollingCommonService {

    /**
     * Client for the CPI message processing log API. It loads the finished TRACE logs, logs by
     * GUID or correlation id, runs, run steps, trace messages, payloads and attachment metadata
     * used throughout the class.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;
    /**
     * Used only in pollAttachments, both to list data store entries for a message and to fetch
     * each entry's body and headers.
     */
    private final DataStoreEntriesClient dataStoreEntriesClient;
    /**
     * Receives each built CpiReceivedMessage at the end of pollMessages; the success flag of its
     * result decides whether a polling result becomes SUCCESSFUL or FAILED.
     */
    private final CpiMessageHandler cpiMessageHandler;
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDataDao messageDataDao;
    /**
     * Re-reads a TestRun from the database before the stored inbound or outbound messages of a
     * regression test get their metadata updated.
     */
    private final TestRunDao testRunDao;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;
    private final MessageDataService messageDataService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Produces the warning text about run step ids that the recording or test configuration names
     * but that cannot be found; the public entry point stores that text on each polling request.
     */
    private final CpiRunStepsFilterService cpiRunStepsFilterService;
    /**
     * Used once, in pollMessages, to send the built message list to
     * "direct:cpiTracePayloadsDownloadingPoolRoute" with an "agent" header;
     * downloadTracePayloadsRoute takes a body and an "agent" header of the same types.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only by downloadTracePayloadsRoute, which must find the runtime location for each
     * message from its IFlow name because a routed message carries no RequestContext.
     */
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    /**
     * Parses regression test identifiers out of a message processing log and checks them. The
     * result decides whether a root message goes to the test run branch or to the recording
     * request branch.
     */
    private final CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService;
    /**
     * Base URL of the front end, taken from the property irt.front-end-url;
     * buildUrlToMessageMonitor puts it in front of every message monitor link.
     */
    private final String garravanToolFrontendUrl;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    public CpiWsPollingService(
        MessageProcessingLogClient messageProcessingLogClient,
        DataStoreEntriesClient dataStoreEntriesClient,
        CpiMessageHandler cpiMessageHandler,
        WebApplicationIdSupplier webApplicationIdSupplier,
        TestRunDao testRunDao,
        MessageMapper messageMapper,
        RecordingRequestDao recordingRequestDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        MessageDataDao messageDataDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance,
        MessageDataService messageDataService,
        CpiRuntimeArtifactService cpiRuntimeArtifactService,
        TrackedObjectsUtilsService trackedObjectsUtilsService,
        RequestContextCreationService requestContextCreationService,
        CpiRunStepsFilterService cpiRunStepsFilterService,
        ProducerTemplate producerTemplate,
        EdgeIntegrationCellService edgeIntegrationCellService,
        CpiRegressionTestCorrelationUtilsService cpiRegressionTestCorrelationUtilsService,
        @Value("${irt.front-end-url}") String garravanToolFrontendUrl,
        IntegrationObjectSearchService integrationObjectSearchService
    ) {
        // Dependencies shared with the other polling services go to the superclass; this class
        // reads them back as the inherited fields messageMapper, messageDao,
        // integrationObjectPollingCache and hazelcastInstance.
        super(messageMapper, recordingRequestDao, messageDao, testRunResultDao, integrationObjectPollingCache, hazelcastInstance);
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.dataStoreEntriesClient = dataStoreEntriesClient;
        this.cpiMessageHandler = cpiMessageHandler;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.testRunDao = testRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.messageDataDao = messageDataDao;
        this.messageDataService = messageDataService;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiRunStepsFilterService = cpiRunStepsFilterService;
        this.producerTemplate = producerTemplate;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.cpiRegressionTestCorrelationUtilsService = cpiRegressionTestCorrelationUtilsService;
        this.garravanToolFrontendUrl = garravanToolFrontendUrl;
        this.integrationObjectSearchService = integrationObjectSearchService;
    }

    /**
     * Entry point for one integration object. The argument supplies only its id: the live state is
     * read back from integrationObjectPollingCache, and that lookup is not null-checked, so the id
     * must already be cached. When every recording request and test run is filtered out, the
     * method returns without setting an error. When no usable messages remain, it sets an error
     * message on the request and returns. Otherwise it hands over to the private overload.
     */
    public void checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        log.debug("#checkAndPollMessages: agent={}, initialIntegrationObjectPollingRequest={}", agent.getSystemId(), initialIntegrationObjectPollingRequest);

        boolean batchMode = false;

        String integrationObjectPollingRequestId = initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId();
        // From here on, most progress goes to this cached instance, while the per-request warnings
        // and filter traces in the two loops below are logged on the instance that was passed in.
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);

        List<RecordingRequestPollingRequest> recordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests();
        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        integrationObjectPollingRequest.logProgress(
                "Started polling for integration object %s of type %s from agent %s. Debug mode enabled: %s".formatted(
                        cpiIntegrationObjectData.getTechnicalName(),
                        integrationObject.getObjectType(),
                        agent.getSystemId(),
                        integrationObjectPollingRequest.isDebugMode()
                )
        );

        integrationObjectPollingRequest.logProgress("Count of recording request polling requests: " + recordingRequestPollingRequests.size());
        integrationObjectPollingRequest.logProgress("Count of test run polling requests: " + testRunPollingRequests.size());

        IntegrationObject firstIFlowIntegrationObject;
        CpiIntegrationObjectData firstIFlowIntegrationObjectData;
        // A CHAIN starts at its sender IFlow, loaded by id within the same organization. Any other
        // object type is its own first IFlow. The first IFlow decides the runtime, the main log
        // lookup and which messages count as inbound.
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            // Run before the sender IFlow id is read on the next line, so a chain without its
            // sender or chained IFlows ends here with an exception.
            integrationObject.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();
            firstIFlowIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getSenderIFlow().getId(),
                integrationObject.getOrganizationId()
            );
            firstIFlowIntegrationObjectData = firstIFlowIntegrationObject.getCpiIntegrationObjectData();
            integrationObjectPollingRequest.logProgress("Sender IFlow of the chain: " + firstIFlowIntegrationObjectData.getTechnicalName());
        } else {
            firstIFlowIntegrationObject = integrationObject;
            firstIFlowIntegrationObjectData = cpiIntegrationObjectData;
        }

        // Tracked objects are keyed by IFlow technical name and are looked up later by each log's
        // integrationFlowName. The first IFlow's name is expected among the keys, because its
        // tracked object is dereferenced below for the runtime location id.
        Map<String, TrackedObject> iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectsMap(integrationObject, false);
        if (iflowTrackedObjectMap.isEmpty()) {
            throw new ApplicationException(
                    String.format("Can't find tracked objects for %s (%s)", cpiIntegrationObjectData.getTechnicalName(), integrationObject.getObjectType())
            );
        }
        TrackedObject firstIFlowTrackedObject = iflowTrackedObjectMap.get(firstIFlowIntegrationObjectData.getTechnicalName());

        // Inherited filter. Its boolean is used below as "at least one recording request still
        // needs processing", and the statuses it leaves on each request decide what the loop below
        // does.
        boolean hasNotSkippedRecordingRequests = filterRecordingRequestPollingRequests(recordingRequestPollingRequests);
        integrationObjectPollingRequest.logProgress("Has recording requests to process after filtering: " + hasNotSkippedRecordingRequests);

        Set<String> messageGuids = new HashSet<>();

        // Prepares every recording request, skipped or not: counts and explicit message ids are
        // taken only from the ones still active, while warnings are also produced for requests
        // skipped for reasons other than duplication.
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            IntegrationObject.RecordingConfiguration usedRecordingConfiguration = recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();

            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(recordingRequestPollingRequest.getStatus())) {
                // Remaining quota of message groups. For example, a request for 10 messages that
                // already received 3 inbound messages needs 7 more;
                // findMatchingRecordingRequestAndDownloadPayloads compares its polled counter
                // against this number.
                recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(recordingRequest.getMessageCount()
                        - recordingRequest.getReceivedInboundCount());
                // These message processing log ids are fetched directly further below, outside the
                // time window, and the MPL_IDS fetch policy later matches against them.
                messageGuids.addAll(recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds());
            }

            // Requests skipped as duplicates get no warning, while requests skipped for other
            // reasons still do.
            if (!WsPollingStatus.SKIPPED_AS_DUPLICATE.equals(recordingRequestPollingRequest.getStatus())) {
                String warningMessage = cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForRecordingConfig(
                        integrationObject,
                        usedRecordingConfiguration,
                        false
                );

                if (StringUtils.isNotBlank(warningMessage)) {
                    initialIntegrationObjectPollingRequest.logProgress(Level.WARN, "Recording request %s: %s".formatted(recordingRequest.getId(), warningMessage));
                    recordingRequestPollingRequest.setErrorMessage(warningMessage);
                }
            }
            // Printed only in debug mode: either the finishing-run-steps mode, or the selection
            // strategy followed by the filter.
            initialIntegrationObjectPollingRequest.logProgressIfDebugEnabled("Recording request %s run steps filter: %s".formatted(
                    recordingRequest.getId(),
                    usedRecordingConfiguration.isUseOnlyFinishingRunSteps() ? "only finishing run steps" :
                            "%s %s".formatted(
                                    usedRecordingConfiguration.getRunStepsSelectionStrategy(),
                                    usedRecordingConfiguration.getRunStepsFilter()
                            )
            ));
        }

        // Overwritten for every test run that is not skipped, so the target IFlow of the last such
        // test run in list order is the one used for the extra log lookup and the tracked object
        // mapping below.
        String testIflowTechnicalName = null;

        boolean hasNotSkippedTestRuns = filterTestRuns(testRunPollingRequests, agent.getOrganizationId());
        integrationObjectPollingRequest.logProgress("Has test runs to process after filtering: " + hasNotSkippedTestRuns);

        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            TestRun testRun = testRunPollingRequest.getTestRun();

            IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

            if (!WsPollingStatus.isSkippedOrSkippedAsDuplicate(testRunPollingRequest.getStatus())) {
                testIflowTechnicalName = testRun.getDeserializedAdditionalData().getTargetIFlowName();
                // The quota for a test run is the number of its results not yet received, compared
                // later with the polled counter in findMatchingTestRunAndDownloadPayloads.
                testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(testRun.getNotReceivedTestRunResultCount());
            }

            if (!WsPollingStatus.SKIPPED_AS_DUPLICATE.equals(testRunPollingRequest.getStatus())) {
                String warningMessage = cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForTestConfig(
                        integrationObject,
                        testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
                        false
                );

                if (StringUtils.isNotBlank(warningMessage)) {
                    initialIntegrationObjectPollingRequest.logProgress(Level.WARN, "Test run %s: %s".formatted(testRun.getId(), warningMessage));
                    testRunPollingRequest.setErrorMessage(warningMessage);
                }
            }

            initialIntegrationObjectPollingRequest.logProgressIfDebugEnabled("Test run %s run steps filter: %s".formatted(
                    testRun.getId(),
                    usedTestConfiguration.isUseOnlyFinishingRunSteps() ? "only finishing run steps" :
                            "%s %s".formatted(
                                    usedTestConfiguration.getRunStepsSelectionStrategy(),
                                    usedTestConfiguration.getRunStepsFilter()
                            )
            ));
        }

        // Nothing left to poll: the method returns without an error message and without contacting
        // CPI.
        if (!hasNotSkippedRecordingRequests && !hasNotSkippedTestRuns) {
            return;
        }

        // Earliest relevant date across both request lists, computed by the superclass and moved
        // back by one minute as a margin; an earliest date of 10:00 gives 09:59.
        Date leftBoundDate = defineLeftBoundDate(recordingRequestPollingRequests, testRunPollingRequests);
        leftBoundDate = DateUtils.addMinutes(leftBoundDate, -1);

        integrationObjectPollingRequest.logProgress(
                "Calculated left bound date from all recordings and test runs from integration object polling request: " +
                        ProgressLogger.DATE_FORMAT_FOR_TRACES.format(leftBoundDate));

        // The window start is clamped to 55 minutes before now, in line with the log text that
        // traces are kept for one hour. With now at 12:00 and a computed bound of 09:59, the bound
        // becomes 11:05. Messages fetched by explicit GUID below are not bound by this window.
        Date minEffectiveLookupDate = DateUtils.addMinutes(new Date(), -55);
        if (minEffectiveLookupDate.after(leftBoundDate)) {
            leftBoundDate = minEffectiveLookupDate;

            integrationObjectPollingRequest.logProgress(
                    "Determined left bound date is too old to be used for fetching traces (that are available for last 1h only). Left bound date to be used: " +
                            ProgressLogger.DATE_FORMAT_FOR_TRACES.format(leftBoundDate));
        }

        // A blank runtime location id means the default runtime. The same RequestContext built
        // from it is passed to every later CPI call of this poll, so all IFlows are queried on the
        // first IFlow's runtime.
        String runtimeLocationId = firstIFlowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId();
        integrationObjectPollingRequest.logProgress("Target runtime: " + (StringUtils.isBlank(runtimeLocationId) ? "default" : "edge " + runtimeLocationId));

        // Insertion order is kept: first IFlow, then chained IFlows, then the test IFlow. That
        // order shows up in the per-IFlow progress lines, the error text and the iflowNames
        // parameter of the monitor URL.
        Set<String> iFlowTechnicalNamesInvolvedToPolling = new LinkedHashSet<>();
        iFlowTechnicalNamesInvolvedToPolling.add(firstIFlowIntegrationObjectData.getTechnicalName());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);

        // The lookups below may return the same log more than once; the set merges such logs only
        // as far as MessageProcessingLog equality allows, and progress lines call the result
        // "unique".
        Set<MessageProcessingLog> messageProcessingLogs = new LinkedHashSet<>(messageProcessingLogClient.getFinishedMessageProcessingLogsWithTraceLevel(
                requestContext, firstIFlowIntegrationObjectData.getTechnicalName(), leftBoundDate
        ));
        integrationObjectPollingRequest.logProgress(
                "Found %d messages for IFlow %s with TRACE log level and status COMPLETED, FAILED or ESCALATED".formatted(messageProcessingLogs.size(), firstIFlowIntegrationObjectData.getTechnicalName()));

        List<String> iflowChainNames = null;
        // For a chain, logs of every chained IFlow are added in one call, and their names join the
        // IFlows covered by the monitor link and the trace diagnostics.
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            iflowChainNames = cpiIntegrationObjectData.getDeserializedAdditionalData()
                    .getChainedIFlows()
                    .stream()
                    .map(CpiObjectShortInfo::getTechnicalName)
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(iflowChainNames)) {
                List<MessageProcessingLog> mplsRelatedToChainedIFlows = messageProcessingLogClient.getFinishedMessageProcessingLogsWithTraceLevelByIFlowTechnicalNames(
                        requestContext,
                        iflowChainNames,
                        leftBoundDate
                );

                messageProcessingLogs.addAll(mplsRelatedToChainedIFlows);
                iFlowTechnicalNamesInvolvedToPolling.addAll(iflowChainNames);
                integrationObjectPollingRequest.logProgress(
                        "Found %d messages for chained IFlows %s with TRACE log level and status COMPLETED, FAILED or ESCALATED".formatted(mplsRelatedToChainedIFlows.size(), iflowChainNames));
            }
        }

        // The test IFlow is polled only when it differs from the first IFlow. It is given the
        // first IFlow's tracked object, so that later lookups by a log's integrationFlowName find
        // a tracked object for test IFlow messages too.
        if (testIflowTechnicalName != null
                && !StringUtils.equals(testIflowTechnicalName, firstIFlowIntegrationObjectData.getTechnicalName())
        ) {
            iflowTrackedObjectMap.put(testIflowTechnicalName, firstIFlowTrackedObject);

            List<MessageProcessingLog> mplsRelatedToGarravanTestIFlow = messageProcessingLogClient.getFinishedMessageProcessingLogsWithTraceLevel(
                    requestContext,
                    testIflowTechnicalName,
                    leftBoundDate
            );

            messageProcessingLogs.addAll(mplsRelatedToGarravanTestIFlow);
            iFlowTechnicalNamesInvolvedToPolling.add(testIflowTechnicalName);
            integrationObjectPollingRequest.logProgress(
                    "Found %d messages for Garravan Test IFlow %s with TRACE log level and status COMPLETED, FAILED or ESCALATED".formatted(mplsRelatedToGarravanTestIFlow.size(), testIflowTechnicalName));
        }

        // Earliest start among logs fetched by GUID; it is used only to widen the start of the
        // monitor URL, never the lookup window.
        Date minStartDateOfTheMplsLoadedByIds = null;

        if (CollectionUtils.isNotEmpty(messageGuids)) {
            integrationObjectPollingRequest.logProgress("Integration Object polling request has %d concrete message ids to check: %s".formatted(
                    messageGuids.size(), IrtUtils.joinFirst(messageGuids, 10)));

            // Explicit GUIDs are fetched without a date bound. Only TRACE-level logs are kept,
            // because only those have step traces to download.
            List<MessageProcessingLog> messageProcessingLogsByMessageGuids = messageProcessingLogClient.getMessageProcessingLogsByMessageGuids(requestContext, messageGuids, false);
            List<MessageProcessingLog> messageProcessingLogsByMessageGuidsWithTraceLogLevel = messageProcessingLogsByMessageGuids.stream()
                    .filter(messageProcessingLog -> "TRACE".equals(messageProcessingLog.getLogLevel()))
                    .toList();

            integrationObjectPollingRequest.logProgress("Found %d messages fetched by ids. %d of them have TRACE log level, other will be skipped".formatted(
                    messageProcessingLogsByMessageGuids.size(),
                    messageProcessingLogsByMessageGuidsWithTraceLogLevel.size()
            ));

            messageProcessingLogs.addAll(messageProcessingLogsByMessageGuidsWithTraceLogLevel);
            // Taken over all logs fetched by id, including those that are not TRACE, so the
            // monitor link also covers messages that were dropped.
            minStartDateOfTheMplsLoadedByIds = messageProcessingLogsByMessageGuids.stream().map(MessageProcessingLog::getLogStart).min(Comparator.naturalOrder()).orElse(null);

            // Correlation ids of the kept logs drive a second lookup that finds related messages
            // of the same processing, which the window lookup may have missed.
            List<String> correlationIds = messageProcessingLogsByMessageGuidsWithTraceLogLevel.stream()
                    .map(MessageProcessingLog::getCorrelationId)
                    .distinct()
                    .toList();

            if (CollectionUtils.isNotEmpty(correlationIds)) {
                integrationObjectPollingRequest.logProgress("%s correlation ids were parsed from found messages (only with TRACE log level) at the previous step".formatted(correlationIds.size()));

                if (CollectionUtils.isNotEmpty(iflowChainNames)) {
                    // in chain case look up messages of the chained IFlows by correlation ids
                    List<MessageProcessingLog> mplsFoundByChainedIFlowsAndCorrelationIds = messageProcessingLogClient.getMessageProcessingLogsByCorrelationIdsAndIFlowNames(
                            requestContext,
                            correlationIds,
                            iflowChainNames
                    );

                    List<MessageProcessingLog> mplsFoundByChainedIFlowsAndCorrelationIdsWithTraceLogLevel = mplsFoundByChainedIFlowsAndCorrelationIds.stream()
                            .filter(messageProcessingLog -> "TRACE".equals(messageProcessingLog.getLogLevel()))
                            .toList();

                    integrationObjectPollingRequest.logProgress("Found %d messages by chained IFlows %s and correlation ids %s. %d of them have TRACE log level, other will be skipped".formatted(
                            mplsFoundByChainedIFlowsAndCorrelationIds.size(),
                            iflowChainNames,
                            IrtUtils.joinFirst(correlationIds, 10),
                            mplsFoundByChainedIFlowsAndCorrelationIdsWithTraceLogLevel.size()
                    ));

                    messageProcessingLogs.addAll(mplsFoundByChainedIFlowsAndCorrelationIdsWithTraceLogLevel);
                } else {
                    // otherwise look up messages of the IFlow itself by correlation ids
                    List<MessageProcessingLog> mplsFoundByIFlowAndCorrelationIds = messageProcessingLogClient.getMessageProcessingLogsByCorrelationIdsAndIFlowNames(
                            requestContext,
                            correlationIds,
                            Collections.singletonList(cpiIntegrationObjectData.getTechnicalName())
                    );

                    List<MessageProcessingLog> mplsFoundByIFlowAndCorrelationIdsWithTraceLogLevel = mplsFoundByIFlowAndCorrelationIds.stream()
                            .filter(messageProcessingLog -> "TRACE".equals(messageProcessingLog.getLogLevel()))
                            .toList();

                    integrationObjectPollingRequest.logProgress("""
                                    Found %d messages by IFlow %s and correlation ids %s. %d of them have TRACE log level, other will be skipped
                                    This lookup is needed to detect other messages from "self-executed" IFlows""".formatted(
                            mplsFoundByIFlowAndCorrelationIds.size(),
                            cpiIntegrationObjectData.getTechnicalName(),
                            IrtUtils.joinFirst(correlationIds, 10),
                            mplsFoundByIFlowAndCorrelationIdsWithTraceLogLevel.size()
                    ));

                    messageProcessingLogs.addAll(mplsFoundByIFlowAndCorrelationIdsWithTraceLogLevel);
                }
            }
        }

        integrationObjectPollingRequest.logProgress("Total count of found unique messages with TRACE log level: " + messageProcessingLogs.size());
        // The link starts at whichever is earlier: the earliest log fetched by id or the clamped
        // bound. An earliest id log at 08:00 against a bound of 11:05 gives 08:00; a null or later
        // date leaves the bound.
        String urlToMessageMonitor = buildUrlToMessageMonitor(
                agent,
                runtimeLocationId,
                minStartDateOfTheMplsLoadedByIds != null && !minStartDateOfTheMplsLoadedByIds.after(leftBoundDate) ? minStartDateOfTheMplsLoadedByIds : leftBoundDate,
                iFlowTechnicalNamesInvolvedToPolling
        );
        integrationObjectPollingRequest.setUrlToGarravanCpiMessageBrowser(urlToMessageMonitor);

        // A MutableInt is used because the count is increased inside the lambda below, where local
        // variables must be effectively final.
        MutableInt countOfSkippedMessagesDueToMissingInboundMessage = new MutableInt(0);
        if (!messageProcessingLogs.isEmpty()) {
            // Per-IFlow counts for progress; an IFlow with no messages is reported with
            // getOrDefault as 0.
            Map<String, Long> iFlowNameToMessagesCountMap = messageProcessingLogs
                    .stream()
                    .collect(Collectors.groupingBy(MessageProcessingLog::getIntegrationFlowName, Collectors.counting()));

            iFlowTechnicalNamesInvolvedToPolling.forEach(iFlowName ->
                    integrationObjectPollingRequest.logProgress("IFlow %s: found %d messages with TRACE log level and status COMPLETED, FAILED or ESCALATED".formatted(
                            iFlowName,
                            iFlowNameToMessagesCountMap.getOrDefault(iFlowName, 0L)
                    )));

            // Two groupings by correlation id, one collecting message GUIDs and one collecting
            // IFlow names, are built before any removal, so the warning below can still report the
            // size of a group after removal has started.
            Map<String, List<String>> correlationIdToMessageIdsMap = messageProcessingLogs
                    .stream()
                    .collect(Collectors.groupingBy(MessageProcessingLog::getCorrelationId, Collectors.mapping(MessageProcessingLog::getMessageGuid, Collectors.toList())));

            Map<String, List<String>> correlationIdToIFlowNamesMap = messageProcessingLogs
                    .stream()
                    .collect(Collectors.groupingBy(MessageProcessingLog::getCorrelationId, Collectors.mapping(MessageProcessingLog::getIntegrationFlowName, Collectors.toList())));

            // Effectively final copy so the lambda below can read the test IFlow name.
            String testIflowTechnicalNameConst = testIflowTechnicalName;
            // Drops every correlation group that has no message from the first IFlow or from the
            // test IFlow, because such a group has no inbound message to start from. A group with
            // only messages of a chained IFlow is removed whole and its size is added to the skip
            // count. The loop walks the grouping map, so removing entries from the log set does
            // not disturb it.
            correlationIdToIFlowNamesMap.forEach((correlationId, iFlowNames) -> {
                if (!iFlowNames.contains(firstIFlowIntegrationObjectData.getTechnicalName())
                        && (testIflowTechnicalNameConst == null || !iFlowNames.contains(testIflowTechnicalNameConst))) {

                    integrationObjectPollingRequest.logProgress(Level.WARN,
                            "%d messages with correlation id %s don't include message related to the first IFlow in execution chain %s%s.\nThese %d messages will not be processed: %s"
                                    .formatted(
                                            correlationIdToMessageIdsMap.get(correlationId).size(),
                                            correlationId,
                                            firstIFlowIntegrationObjectData.getTechnicalName(),
                                            testIflowTechnicalNameConst != null && !testIflowTechnicalNameConst.equals(firstIFlowIntegrationObjectData.getTechnicalName()) ?
                                                    " or its internal Garravan test IFlow %s".formatted(testIflowTechnicalNameConst) : "",
                                            correlationIdToMessageIdsMap.get(correlationId).size(),
                                            IrtUtils.joinFirst(correlationIdToMessageIdsMap.get(correlationId), 10)
                                    )
                    );
                    countOfSkippedMessagesDueToMissingInboundMessage.add(correlationIdToMessageIdsMap.get(correlationId).size());
                    messageProcessingLogs.removeIf(messageProcessingLog -> messageProcessingLog.getCorrelationId().equals(correlationId));
                }
            });

            integrationObjectPollingRequest.logProgress("Total count of found unique messages with TRACE log level after filtering message groups that don't have traced inbound message: " + messageProcessingLogs.size());
        }

        // No usable logs: the runtime artifacts of all involved IFlows are checked to explain why.
        // An artifact is reported only when it has a log configuration and trace is not enabled,
        // not active or not at TRACE level.
        if (messageProcessingLogs.isEmpty()) {
            List<IntegrationContent> runtimeArtifacts = cpiRuntimeArtifactService.getRuntimeArtifactsWithLogAndErrorInformation(
                    new ArrayList<>(iFlowTechnicalNamesInvolvedToPolling),
                    runtimeLocationId,
                    agent
            );

            List<IntegrationContent> runtimeArtifactsWithNotEnabledOrActiveTrace = runtimeArtifacts.stream()
                    .filter(runtimeArtifact ->
                            runtimeArtifact.getLogConfiguration() != null
                                    && (
                                    !runtimeArtifact.getLogConfiguration().isTraceEnabled()
                                            || !runtimeArtifact.getLogConfiguration().isTraceActive()
                                            || !"TRACE".equals(runtimeArtifact.getLogConfiguration().getLogLevel())
                            )
                    )
                    .toList();

            StringBuilder errorMessageBuilder = new StringBuilder();
            // A zero skip count means nothing was found at all. Otherwise logs were found, but
            // every group was removed for lacking an inbound message, and the text says how many.
            if (countOfSkippedMessagesDueToMissingInboundMessage.getValue() == 0) {
                errorMessageBuilder.append("Messages with TRACE log level and status COMPLETED, FAILED or ESCALATED were not found for IFlows %s (agent: %s) since %s%s".formatted(
                        iFlowTechnicalNamesInvolvedToPolling,
                        agent.getSystemId(),
                        ProgressLogger.DATE_FORMAT_FOR_TRACES.format(leftBoundDate),
                        CollectionUtils.isNotEmpty(messageGuids) ? " or by specified %d message ids".formatted(messageGuids.size()) : ""
                ));
            } else {
                errorMessageBuilder.append("All %d found messages were skipped because they don't have inbound message related to IFlow %s%s with TRACE log level and status COMPLETED, FAILED or ESCALATED.".formatted(
                        countOfSkippedMessagesDueToMissingInboundMessage.getValue(),
                        firstIFlowIntegrationObjectData.getTechnicalName(),
                        testIflowTechnicalName != null && !testIflowTechnicalName.equals(firstIFlowIntegrationObjectData.getTechnicalName()) ?
                                " or " + testIflowTechnicalName : ""
                ));
            }

            if (!runtimeArtifactsWithNotEnabledOrActiveTrace.isEmpty()) {
                errorMessageBuilder.append("\nThe following IFlows have trace logging not enabled or not active at the moment of time: %s".formatted(
                        runtimeArtifactsWithNotEnabledOrActiveTrace
                                .stream()
                                .map(IntegrationContent::getId)
                                .toList()
                ));

                // This hint is added only when trace problems were found, the agent is marked
                // isIntegrationSuite and its propagate-runtime-location-id flag is off.
                if (agent.isIntegrationSuite()
                        && !agent.getDeserializedAdditionalData().isPropagateRuntimeLocationId()) {
                    errorMessageBuilder.append("\nThe flag 'Propagate Runtime Location Id' is disabled on Agent. It should be always enabled when Cloud Integration Runtime version of your IS system is 8.*.* or higher. For older runtimes, follow instructions from Agent page.");
                }
            }

            // The monitor URL followed by a bracketed label closes the error text.
            errorMessageBuilder
                    .append("\n")
                    .append(urlToMessageMonitor)
                    .append("[Browse CPI messages without log level and status filter]");

            String errorMessage = errorMessageBuilder.toString();
            integrationObjectPollingRequest.logProgress(errorMessage);
            // Stored on the request as its error; the caller gets no exception and nothing is
            // polled.
            integrationObjectPollingRequest.setErrorMessage(errorMessage);
            return;
        }

        // A new ArrayList copy is passed because the overload sorts the list in place, while the
        // set keeps its insertion order.
        checkAndPollMessages(
                agent,
                integrationObjectPollingRequest,
                firstIFlowIntegrationObject,
                iflowTrackedObjectMap,
                testIflowTechnicalName,
                new ArrayList<>(messageProcessingLogs),
                requestContext
        );
    }

    /**
     * Distributes each root message to a test run or a recording request, oldest first. A message
     * is skipped when it is already in the shared map, when it is the dependent of an earlier
     * root, or when no request type fits it. Messages that fit get their dependents' steps
     * appended and their payloads polled. Messages that fit nothing are recorded as skipped
     * without a map entry, so a later poll can consider them again.
     */
    private void checkAndPollMessages(
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject firstIFlowIntegrationObject,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            String testIflowTechnicalName,
            List<MessageProcessingLog> messageProcessingLogs,
            RequestContext requestContext
    ) {
        // Passed to the DAO calls in the recording request branch; false throughout this class.
        boolean batchMode = false;
        // Cluster-wide Hazelcast map keyed by message GUID. Entries outlive this call, which is
        // how messages handled by an earlier poll are recognized and skipped.
        IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap = hazelcastInstance.getMap("messageEntryPollingRequestsMap");
        // Per-call cache of logs whose runs were already loaded, so that a message met again, for
        // example as a dependent, does not trigger another getRunsMetadata call.
        Map<String, MessageProcessingLog> messageProcessingLogCache = new HashMap<>();
        boolean integrationObjectIsChain = integrationObjectPollingRequest.getIntegrationObject().getObjectType() == IntegrationObjectType.CHAIN;
        // Model step id to sender metadata, per IFlow name, for the first IFlow and the test
        // IFlow; messages of other IFlows find no map and are handled as having no known sender.
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap = getTechnicalNameToSenderMetadataMap(firstIFlowIntegrationObject, testIflowTechnicalName);

        // Ascending start time makes the earliest message of a correlation group its root; later
        // members then show up in allDependedMessageProcessingLogIds and are skipped when the loop
        // reaches them.
        messageProcessingLogs.sort(Comparator.comparing(MessageProcessingLog::getLogStart));

        Map<String, List<MessageProcessingLog>> correlationIdToMessageProcessingLogs = Utils.buildIdToObjectsMapFromList(messageProcessingLogs, MessageProcessingLog::getCorrelationId);
        // Extended below with each dependent, so pollMessages can resolve the owning log of every
        // appended run step by its message processing log id.
        Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap = Utils.buildIdToObjectMap(messageProcessingLogs, MessageProcessingLog::getMessageGuid);

        // Checked once, before the loop: only IN_PROGRESS proceeds, and NEED_TO_CANCEL is turned
        // into CANCELED here.
        if (!WsPollingStatus.IN_PROGRESS.equals(integrationObjectPollingRequest.getStatus())) {
            if (WsPollingStatus.NEED_TO_CANCEL.equals(integrationObjectPollingRequest.getStatus())) {
                integrationObjectPollingRequest.setStatus(WsPollingStatus.CANCELED);
                integrationObjectPollingRequest.logProgress("Polling canceled by request");
            }
            return;
        }

        // GUIDs already attached to an earlier root across the whole loop; it is a list, so each
        // contains check is linear in the number of dependents so far.
        List<String> allDependedMessageProcessingLogIds = new ArrayList<>();
        // Roots dropped for non-standard sender adapters. Later roots will not take them as
        // dependents; a message dropped after it was already attached somewhere is unaffected.
        Set<String> ignoredMessageProcessingLogIds = new HashSet<>();

        integrationObjectPollingRequest.logProgress("Checking %d found messages if they match recording requests or test runs in the Integration Object polling request".formatted(messageProcessingLogs.size()));
        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
            // re-read the polling request from the cache to see its latest state
            integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());

            String messageGuid = messageProcessingLog.getMessageGuid();

            if (allDependedMessageProcessingLogIds.contains(messageGuid)) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s is skipped because it was processed earlier as dependent message".formatted(messageGuid)
                );
                continue;
            }

            // A cache hit is already counted as a skipped root inside the helper. In debug or
            // ignore-cache mode the helper removes the entry and returns null, so the message is
            // processed again.
            MessageEntryPollingRequest messageEntryPollingRequestInCache = tryToFindMessageEntryPollingRequestInCache(
                    integrationObjectPollingRequest,
                    messageProcessingLog,
                    messageEntryPollingRequestsMap,
                    requestContext.getRuntimeLocationId()
            );

            if (messageEntryPollingRequestInCache != null) {
                continue;
            }

            // A message is treated as regression-test related when its correlation data yields
            // both an inbound message id and a test run id; the second check also requires the
            // regression test to exist for the agent's organization.
            RegressionTestCorrelationId regressionTestCorrelationId = cpiRegressionTestCorrelationUtilsService.tryParseRegressionTestCorrelationId(messageProcessingLog);

            boolean messageIsRelatedToTestRuns = cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNull(regressionTestCorrelationId);

            boolean messageIsRelatedToTestRunsWithNotReceivedResults = messageIsRelatedToTestRuns && cpiRegressionTestCorrelationUtilsService.checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
                    regressionTestCorrelationId,
                    agent.getOrganizationId()
            );

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: is%s related to regression test".formatted(
                    messageGuid,
                    messageIsRelatedToTestRuns ? "" : " not"
            ));

            // Test-related messages never fall back to recording requests, so they are dropped
            // when the poll has no test runs.
            if (messageIsRelatedToTestRuns && integrationObjectPollingRequest.getTestRunPollingRequests().isEmpty()) {
                skipNotDistributedMessage(
                        "Message %s: skipped because it's related to regression test runs but there are no test runs in polling request. Correlation id: %s".formatted(
                                messageGuid,
                                messageProcessingLog.getCorrelationId()
                        ),
                        integrationObjectPollingRequest,
                        messageProcessingLog,
                        null,
                        requestContext.getRuntimeLocationId()
                );
                continue;
            }

            // Related to a test run whose results were all received or which cannot be found for
            // this organization.
            if (messageIsRelatedToTestRuns && !messageIsRelatedToTestRunsWithNotReceivedResults) {
                skipNotDistributedMessage(
                        "Message %s: skipped because it's related to regression test runs that don't have not received results. Correlation id: %s".formatted(
                                messageGuid,
                                messageProcessingLog.getCorrelationId()
                        ),
                        integrationObjectPollingRequest,
                        messageProcessingLog,
                        null,
                        requestContext.getRuntimeLocationId()
                );
                continue;
            }

            // Every message that is not test-related is a recording candidate, and it is dropped
            // when there are no recording requests.
            if (!messageIsRelatedToTestRuns && integrationObjectPollingRequest.getRecordingRequestPollingRequests().isEmpty()) {
                skipNotDistributedMessage("Message %s: skipped because it's related to recordings but there are no recording requests in polling request. Correlation id: %s".formatted(
                                messageGuid,
                                messageProcessingLog.getCorrelationId()
                        ),
                        integrationObjectPollingRequest,
                        messageProcessingLog,
                        null,
                        requestContext.getRuntimeLocationId()
                );
                continue;
            }

            Date logStartDate = messageProcessingLog.getLogStart();
            // Runs are loaded, or taken from the per-call cache, and also stored on the log
            // object; determineDependentMessageProcessingLogs later reads getRuns().get(0) from
            // the same object.
            List<MessageProcessingLogRun> runsMetadata = getMessageProcessingLogRuns(requestContext, messageProcessingLogCache, messageProcessingLog);

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: found %d runs".formatted(
                    messageGuid,
                    runsMetadata.size()
            ));

            // An empty run list has already been recorded as FAILED in the shared map and counted
            // as skipped by the helper.
            boolean runsMetadataIsEmpty = checkIfRunsMetadataIsEmpty(
                    integrationObjectPollingRequest,
                    messageEntryPollingRequestsMap,
                    messageProcessingLog,
                    runsMetadata
            );

            if (runsMetadataIsEmpty) {
                continue;
            }

            // Only the first run supplies the root's steps; the second run is consulted only for
            // the XI case below.
            MessageProcessingLogRun messageProcessingLogRun = runsMetadata.get(0);
            initRunSteps(requestContext, messageProcessingLogRun);

            SenderMetadata senderMetadataOfTheFirstStep = determineSenderMetadataOfTheFirstStep(
                    messageProcessingLogRun,
                    messageProcessingLog,
                    integrationObjectPollingRequest,
                    technicalNameToSenderMetadataMap
            );

            // With no sender metadata the message is always kept. Otherwise a non-simple component
            // type is dropped only when the integration object's ignore flag is set, and its GUID
            // is remembered so it is not attached later as a dependent.
            if (senderMetadataOfTheFirstStep != null) {
                boolean isComponentTypeSimple = IFlowModelParser.isComponentTypeSimple(senderMetadataOfTheFirstStep.getComponentType());
                boolean ignoreMplsFromNotStandardSenderAdapters = integrationObjectPollingRequest.getIntegrationObject().getCpiIntegrationObjectData().getDeserializedAdditionalData().isIgnoreMplsFromNotStandardSenderAdapters();

                if (!isComponentTypeSimple && ignoreMplsFromNotStandardSenderAdapters) {
                    ignoredMessageProcessingLogIds.add(messageProcessingLog.getMessageGuid());
                    integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: skipping message because it's related to not standard sender adapter and 'Ignore messages from not standard sender adapters' is enabled on integration object".formatted(
                            messageProcessingLog.getMessageGuid()
                    ));
                    continue;
                }
            }

            // Must run before the flag loop below, so any steps prepended from the second run are
            // marked as belonging to the first message too.
            loadAndPrependAdditionalRunStepsForXiAdapterIfNeeds(messageProcessingLogRun, messageProcessingLog, runsMetadata, integrationObjectPollingRequest, requestContext, senderMetadataOfTheFirstStep);

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: found %d run steps for the first run %s".formatted(
                    messageGuid,
                    messageProcessingLogRun.getRunSteps().size(),
                    messageProcessingLogRun.getId()
            ));

            // Marks only the root's own steps; the dependents' steps appended below are not
            // touched, and this flag is carried into each CpiReceivedMessage and into updated
            // message metadata.
            for (MessageProcessingLogRunStep messageProcessingLogRunStep : messageProcessingLogRun.getRunSteps()) {
                messageProcessingLogRunStep.setRelatesToFirstMpl(true);
            }

            // Correlated messages of the same processing whose first-run steps must be stored in
            // the same group as the root.
            List<MessageProcessingLog> dependentMessageProcessingLogs = determineDependentMessageProcessingLogs(
                    requestContext,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequestsMap,
                    messageProcessingLogCache,
                    technicalNameToSenderMetadataMap,
                    correlationIdToMessageProcessingLogs,
                    messageProcessingLog,
                    ignoredMessageProcessingLogIds,
                    integrationObjectIsChain
            );
            List<String> dependentMessageProcessingLogIds = new ArrayList<>();

            // Dependent steps are appended after the root's steps in dependent order, so
            // pollMessages treats them as one continuous step sequence where only the very first
            // traced step can be inbound.
            for (MessageProcessingLog dependentMessageProcessingLog : dependentMessageProcessingLogs) {
                allDependedMessageProcessingLogIds.add(dependentMessageProcessingLog.getMessageGuid());
                dependentMessageProcessingLogIds.add(dependentMessageProcessingLog.getMessageGuid());
                messageIdToMessageProcessingLogMap.put(dependentMessageProcessingLog.getMessageGuid(), dependentMessageProcessingLog);
                messageProcessingLogRun.getRunSteps().addAll(dependentMessageProcessingLog.getRuns().get(0).getRunSteps());
            }

            // The branch is chosen once: test-related messages try only test runs, the others only
            // recording requests. If the chosen branch finds no matching target, the message is
            // recorded as not distributed, with the first run's id.
            if (messageIsRelatedToTestRuns) {
                boolean handledByTestRun = findMatchingTestRunAndDownloadPayloads(
                        agent,
                        integrationObjectPollingRequest,
                        firstIFlowIntegrationObject,
                        iflowTrackedObjectMap,
                        messageEntryPollingRequestsMap,
                        requestContext,
                        messageProcessingLog,
                        messageProcessingLogRun,
                        messageIdToMessageProcessingLogMap,
                        regressionTestCorrelationId,
                        dependentMessageProcessingLogs
                );
                if (handledByTestRun) {
                    continue;
                }
            } else {
                boolean handledByRecordingRequest = findMatchingRecordingRequestAndDownloadPayloads(
                        agent,
                        integrationObjectPollingRequest,
                        firstIFlowIntegrationObject,
                        iflowTrackedObjectMap,
                        messageEntryPollingRequestsMap,
                        requestContext,
                        messageProcessingLog,
                        logStartDate,
                        dependentMessageProcessingLogIds,
                        messageProcessingLogRun,
                        messageIdToMessageProcessingLogMap,
                        dependentMessageProcessingLogs,
                        batchMode
                );
                if (handledByRecordingRequest) {
                    continue;
                }
            }

            skipNotDistributedMessage(
                    String.format("Message %s: wasn't distributed neither to test run nor to recording request", messageGuid),
                    integrationObjectPollingRequest,
                    messageProcessingLog,
                    messageProcessingLogRun.getId(),
                    requestContext.getRuntimeLocationId()
            );
        }
    }

    /**
     * Records a skip: a debug trace, the skip counter and a skip entry on the polling request.
     * Nothing is written to the shared map, so the same message is examined again in later polls.
     */
    private void skipNotDistributedMessage(
            String traceMessage,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageProcessingLog rootMessage,
            String messageProcessingLogRunId,
            String runtimeLocationId
    ) {
        integrationObjectPollingRequest.logProgressIfDebugEnabled(traceMessage);
        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(
                MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                        rootMessage.getMessageGuid(),
                        integrationObjectPollingRequest.getIntegrationObject().getId(),
                        messageProcessingLogRunId,
                        traceMessage,
                        rootMessage.getLogStart(),
                        runtimeLocationId
                )
        );

    }

    /**
     * Gives the message to the first recording request in list order that is IN_PROGRESS, below
     * its quota and accepted by recordingRequestCanBeUsedForPolling. It returns true once a
     * request has matched, whatever the download outcome, and false when none matched. As a side
     * effect, requests met on the way may be marked CANCELED or COMPLETED.
     */
    private boolean findMatchingRecordingRequestAndDownloadPayloads(
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject firstIFlowIntegrationObject,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            RequestContext requestContext,
            MessageProcessingLog messageProcessingLog,
            Date logStartDate,
            List<String> dependentMessageProcessingLogIds,
            MessageProcessingLogRun messageProcessingLogRun,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLog> dependentMessageProcessingLogs,
            boolean batchMode
    ) {
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();

            // A request flagged NEED_TO_CANCEL is finished as CANCELED; any other status that is
            // not IN_PROGRESS is passed over unchanged.
            if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                    recordingRequestPollingRequest.setFinished(true);
                    recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    integrationObjectPollingRequest.logProgress("Polling for recording request %s canceled by request".formatted(recordingRequest.getId()));
                }
                continue;
            }
            // The quota is checked only when a message arrives. A request needing 7 groups that
            // has polled 7 is marked COMPLETED at the next candidate message and takes no more.
            if (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                recordingRequestPollingRequest.setFinished(true);
                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                integrationObjectPollingRequest.logProgress("Polling for recording request %s completed, requested amount of message groups are polled".formatted(recordingRequest.getId()));
                continue;
            }

            if (!recordingRequestCanBeUsedForPolling(recordingRequest, logStartDate, messageProcessingLog.getMessageGuid(), dependentMessageProcessingLogIds, integrationObjectPollingRequest)) {
                continue;
            }

            // The root entry starts IN_PROGRESS and, as the owner id, carries the recording
            // request id; its status is replaced right after polling.
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    messageProcessingLog.getMessageGuid(),
                    integrationObjectPollingRequest.getIntegrationObject().getId(),
                    true,
                    recordingRequest.getId(),
                    MessageEntryPollingRequestStatus.IN_PROGRESS,
                    messageProcessingLogRun.getId(),
                    messageProcessingLog.getLogStart(),
                    requestContext.getRuntimeLocationId()
            );

            MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForRecordingRequest(
                    agent,
                    recordingRequestPollingRequest,
                    messageProcessingLog,
                    messageIdToMessageProcessingLogMap,
                    messageProcessingLogRun.getRunSteps(),
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext
            );

            MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus();

            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
            messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
            // Written to the shared map whatever the outcome, so later polls skip this message
            // unless the cache is ignored or debug mode is on.
            messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

            // Dependents are stored as non-root ATTACHED entries for the same recording request,
            // each with its first run id when its runs were loaded, so later polls skip them as
            // well.
            for (MessageProcessingLog dependingMessageProcessingLog : dependentMessageProcessingLogs) {
                MessageEntryPollingRequest dependingMessageEntryPollingRequest = MessageEntryPollingRequest.create(
                        dependingMessageProcessingLog.getMessageGuid(),
                        integrationObjectPollingRequest.getIntegrationObject().getId(),
                        false,
                        recordingRequest.getId(),
                        MessageEntryPollingRequestStatus.ATTACHED,
                        CollectionUtils.isNotEmpty(dependingMessageProcessingLog.getRuns()) ? dependingMessageProcessingLog.getRuns().get(0).getId() : null,
                        dependingMessageProcessingLog.getLogStart(),
                        requestContext.getRuntimeLocationId()
                );
                messageEntryPollingRequestsMap.put(dependingMessageProcessingLog.getMessageGuid(), dependingMessageEntryPollingRequest);
            }

            List<MessageEntryPollingRequest> messageEntryPollingRequestList = Collections.singletonList(messageEntryPollingRequest);
            List<String> irtInsertedEntityIds = new ArrayList<>();

            // Inherited check over the entry's polling results. It also fills irtInsertedEntityIds
            // with the ids of entities inserted during this poll.
            boolean messagesInTheGroupDontHaveAlreadyExistingItems = checkIfMessagesInTheGroupDontHaveAlreadyExistingItems(messageEntryPollingRequestList, irtInsertedEntityIds);
            int countOfSuccessfullyDownloadedPayloads = MessageEntryPollingRequest.getCountOfSuccessfullyDownloadedPayloads(messageEntryPollingRequestList);

            // Mixed group: some steps already existed and this poll inserted others. The inserted
            // messages, their message data and their payload blobs are deleted so that no group
            // stays half stored, and the root counts as skipped.
            if (!messagesInTheGroupDontHaveAlreadyExistingItems && !irtInsertedEntityIds.isEmpty())  {
                MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(agent.getOrganizationId());
                messageSearchCriteria.setMessageIds(irtInsertedEntityIds);

                List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
                List<String> messageDataIds = Utils.getValuesList(messages, Message::getMessageDataId);
                List<String> payloadIds = Utils.getValuesList(messages, Message::getPayloadId);

                messageDao.deleteByIds(irtInsertedEntityIds, batchMode);
                messageDataDao.deleteByIds(messageDataIds, batchMode);
                blobStoreEntryDao.deleteByIds(payloadIds, batchMode);

                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    ("Message %s: matches recording request %s but skipped because messages in the group have existing items. " +
                    "To prevent partially downloaded state, all related successfully downloaded and persisted (during current polling) steps will be deleted: %s")
                        .formatted(messageProcessingLog.getMessageGuid(), recordingRequest.getId(), irtInsertedEntityIds)
                );
            } else if (countOfSuccessfullyDownloadedPayloads > 0) {
                integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: processed for recording request %s. %d payloads were downloaded"
                        .formatted(messageProcessingLog.getMessageGuid(), recordingRequest.getId(), countOfSuccessfullyDownloadedPayloads));
            } else {
                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                // The skip reason depends on the existing-items check: either steps were already
                // stored, or nothing could be downloaded.
                if (!messagesInTheGroupDontHaveAlreadyExistingItems) {
                    integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: matches recording request %s but skipped because contains already persisted steps"
                            .formatted(messageProcessingLog.getMessageGuid(), recordingRequest.getId()));
                } else {
                    integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: matches recording request %s but skipped because no payloads were downloaded"
                            .formatted(messageProcessingLog.getMessageGuid(), recordingRequest.getId()));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Test run counterpart of the recording variant. A test run is matched by the test run id
     * parsed from the message's correlation data instead of by fetch policy. Cancellation and
     * quota are handled the same way; unlike the recording variant, it neither deletes rows
     * already inserted for a partly stored group nor advances the polled counter here.
     */
    private boolean findMatchingTestRunAndDownloadPayloads(
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject firstIFlowIntegrationObject,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            RequestContext requestContext,
            MessageProcessingLog messageProcessingLog,
            MessageProcessingLogRun messageProcessingLogRun,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            RegressionTestCorrelationId regressionTestCorrelationId,
            List<MessageProcessingLog> dependentMessageProcessingLogs
    ) {
        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            TestRun testRun = testRunPollingRequest.getTestRun();
            if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                    testRunPollingRequest.setFinished(true);
                    testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    integrationObjectPollingRequest.logProgress("Polling for test run %s canceled by request".formatted(testRun.getId()));
                }
                continue;
            }
            // Same quota rule as for recording requests, compared against the count of results not
            // yet received that was set at the start of the poll.
            if (testRunPollingRequest.getCountOfPolledMessagesOrGroups() >= testRunPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                testRunPollingRequest.setFinished(true);
                testRunPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                integrationObjectPollingRequest.logProgress("Polling for test run %s completed, requested amount of message groups are polled".formatted(testRun.getId()));
                continue;
            }

            // Only the test run whose id equals the parsed test run id can take the message; other
            // test runs are just traced in debug mode.
            if (!testRun.getId().equals(regressionTestCorrelationId.getTestRunId())) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: is not related to test run %s".formatted(
                                messageProcessingLog.getMessageGuid(),
                                testRun.getId()
                        )
                );
                continue;
            }

            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s: is related to test run %s".formatted(
                            messageProcessingLog.getMessageGuid(),
                            testRun.getId()
                    )
            );

            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    messageProcessingLog.getMessageGuid(),
                    integrationObjectPollingRequest.getIntegrationObject().getId(),
                    true,
                    testRun.getId(),
                    MessageEntryPollingRequestStatus.IN_PROGRESS,
                    messageProcessingLogRun.getId(),
                    messageProcessingLog.getLogStart(),
                    requestContext.getRuntimeLocationId()
            );

            MessageEntryPollingRequestStatusAndMessage messageEntryPollingRequestStatusAndMessage = pollMessagesForTestRun(
                    agent,
                    testRunPollingRequest,
                    messageProcessingLog,
                    messageIdToMessageProcessingLogMap,
                    messageProcessingLogRun.getRunSteps(),
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext,
                    regressionTestCorrelationId
            );

            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatusAndMessage.getMessageEntryPollingRequestStatus());
            messageEntryPollingRequest.setAdditionalMessage(messageEntryPollingRequestStatusAndMessage.getMessage());
            // Stored in the shared map whatever the outcome, exactly as for recording requests.
            messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

            for (MessageProcessingLog dependingMessageProcessingLog : dependentMessageProcessingLogs) {
                MessageEntryPollingRequest dependingMessageEntryPollingRequest = MessageEntryPollingRequest.create(
                        dependingMessageProcessingLog.getMessageGuid(),
                        integrationObjectPollingRequest.getIntegrationObject().getId(),
                        false,
                        testRun.getId(),
                        MessageEntryPollingRequestStatus.ATTACHED,
                        CollectionUtils.isNotEmpty(dependingMessageProcessingLog.getRuns()) ? dependingMessageProcessingLog.getRuns().get(0).getId() : null,
                        dependingMessageProcessingLog.getLogStart(),
                        requestContext.getRuntimeLocationId()
                );
                messageEntryPollingRequestsMap.put(dependingMessageProcessingLog.getMessageGuid(), dependingMessageEntryPollingRequest);
            }

            // A test result counts as processed only when at least one payload of this entry was
            // downloaded successfully.
            int countOfSuccessfullyDownloadedPayloads = MessageEntryPollingRequest.getCountOfSuccessfullyDownloadedPayloads(Collections.singletonList(messageEntryPollingRequest));
            if (countOfSuccessfullyDownloadedPayloads > 0) {
                integrationObjectPollingRequest.incCountOfProcessedRootMessageEntries();
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: processed for test run %s. %d payloads were downloaded"
                        .formatted(messageProcessingLog.getMessageGuid(), testRun.getId(), countOfSuccessfullyDownloadedPayloads));
            } else {
                integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
                integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(messageEntryPollingRequest);
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: matches test run %s but skipped because no payloads were downloaded"
                        .formatted(messageProcessingLog.getMessageGuid(), testRun.getId()));
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the fetch policy of a recording request. FUTURE_MESSAGES accepts only messages that
     * started strictly after the request was created; a null start date fails. MPL_IDS accepts the
     * root or any dependent whose GUID is in the configured list. Any other policy passes both
     * checks. For example, a request created at 10:00 with FUTURE_MESSAGES rejects a message
     * started at 09:58. Each failed check writes its own debug line.
     */
    private boolean recordingRequestCanBeUsedForPolling(
            RecordingRequest recordingRequest,
            Date logStartDate,
            String messageGuid,
            List<String> dependentMessageProcessingLogIds,
            IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        FetchPolicyType fetchPolicy = recordingRequest.getDeserializedAdditionalData().getFetchPolicy();

        boolean logStartDateSatisfiesToRecordingRequest = !FetchPolicyType.FUTURE_MESSAGES.equals(fetchPolicy)
                || (logStartDate != null && recordingRequest.getCreationDate().before(logStartDate));

        boolean messageGuidSatisfiesToRecordingRequest = !FetchPolicyType.MPL_IDS.equals(fetchPolicy)
                || recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds().contains(messageGuid)
                || CollectionUtils.containsAny(recordingRequest.getDeserializedAdditionalData().getMessageProcessingLogIds(), dependentMessageProcessingLogIds);

        if (!messageGuidSatisfiesToRecordingRequest) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: doesn't match recording request %s (that has MPL_IDs fetch policy configured) because message or its dependent messages are not in the configured list of message ids".formatted(
                    messageGuid, recordingRequest.getId()
            ));
        }

        if (!logStartDateSatisfiesToRecordingRequest) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: doesn't match recording request %s (that has FUTURE fetch policy configured) because its processing time %s is older than recording request creation date %s".formatted(
                    messageGuid,
                    recordingRequest.getId(),
                    ProgressLogger.DATE_FORMAT_FOR_TRACES.format(logStartDate),
                    ProgressLogger.DATE_FORMAT_FOR_TRACES.format(recordingRequest.getCreationDate())
            ));
        }

        return logStartDateSatisfiesToRecordingRequest && messageGuidSatisfiesToRecordingRequest;
    }

    /**
     * Both maps are read from the first IFlow's own sender metadata lists, including the one for
     * the test IFlow name. A name without a list yields an empty map rather than no map, so
     * lookups for it fail per model step id instead of per IFlow.
     */
    private Map<String, Map<String, SenderMetadata>> getTechnicalNameToSenderMetadataMap(
            IntegrationObject integrationObject,
            String testIflowTechnicalName
    ) {
        Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap = new HashMap<>();

        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        technicalNameToSenderMetadataMap.put(
                cpiIntegrationObjectData.getTechnicalName(),
                getModelStepIdToSenderMetadataMap(
                        cpiIntegrationObjectData
                                .getDeserializedAdditionalData()
                                .getIflowTechnicalNameToSenderMetadataList()
                                .getOrDefault(cpiIntegrationObjectData.getTechnicalName(), new ArrayList<>())
                )
        );

        if (testIflowTechnicalName != null
                && !testIflowTechnicalName.equals(cpiIntegrationObjectData.getTechnicalName()))
        {
            technicalNameToSenderMetadataMap.put(
                    testIflowTechnicalName,
                    getModelStepIdToSenderMetadataMap(
                            cpiIntegrationObjectData
                                    .getDeserializedAdditionalData()
                                    .getIflowTechnicalNameToSenderMetadataList()
                                    .getOrDefault(testIflowTechnicalName, new ArrayList<>())
                    )
            );
        }

        return technicalNameToSenderMetadataMap;
    }

    /**
     * Turns the list around: every id in a metadata's getIdsRelatedToThisProcess maps to that
     * metadata; when ids repeat, the later metadata in the list wins.
     */
    private Map<String, SenderMetadata> getModelStepIdToSenderMetadataMap(List<SenderMetadata> senderMetadataList) {
        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = new HashMap<>();
        for (SenderMetadata senderMetadata : senderMetadataList) {
            for (String modelStepId : senderMetadata.getIdsRelatedToThisProcess()) {
                modelStepIdToSenderMetadataMap.put(modelStepId, senderMetadata);
            }
        }
        return modelStepIdToSenderMetadataMap;
    }

    /**
     * Returns false when runs exist. Otherwise it logs a warning, stores a FAILED root entry with
     * the message in the shared map, so later polls skip it, and records a skip. Because this
     * point is reached only for a null or empty list, the run id passed on is null. The runtime
     * location id comes from the integration object's own data, and only when its platform is CPI.
     */
    private boolean checkIfRunsMetadataIsEmpty(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            MessageProcessingLog messageProcessingLog,
            List<MessageProcessingLogRun> runsMetadata
    ) {
        if (CollectionUtils.isNotEmpty(runsMetadata)) {
            return false;
        }

        String errorMessage = "Unexpected state detected during polling of message %s: runs metadata is empty".formatted(
                messageProcessingLog.getMessageGuid()
        );

        integrationObjectPollingRequest.logProgress(Level.WARN, errorMessage);

        String runtimeLocationId = null;
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        if (integrationObject.getPlatform().isCpi()) {
            runtimeLocationId = integrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getRuntimeLocationId();
        }

        MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                messageProcessingLog.getMessageGuid(),
                integrationObject.getId(),
                true,
                null,
                MessageEntryPollingRequestStatus.FAILED,
                CollectionUtils.isNotEmpty(runsMetadata) ? runsMetadata.get(0).getId() : null,
                messageProcessingLog.getLogStart(),
                runtimeLocationId
        );

        messageEntryPollingRequest.setAdditionalMessage(errorMessage);
        messageEntryPollingRequestsMap.put(messageProcessingLog.getMessageGuid(), messageEntryPollingRequest);

        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(
                MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                        messageProcessingLog.getMessageGuid(),
                        integrationObject.getId(),
                        CollectionUtils.isNotEmpty(runsMetadata) ? runsMetadata.get(0).getId() : null,
                        errorMessage,
                        messageProcessingLog.getLogStart(),
                        runtimeLocationId
                )
        );

        return true;
    }

    /**
     * Returns null when the GUID is not cached. In ignore-cache or debug mode it evicts the entry
     * and returns null so the message is reprocessed. Otherwise it records a skipped root entry
     * with the cached run id and returns the cached entry; this counting also happens when the
     * helper is called for dependent candidates.
     */
    private MessageEntryPollingRequest tryToFindMessageEntryPollingRequestInCache(
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageProcessingLog messageProcessingLog,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            String runtimeLocationId
    ) {
        MessageEntryPollingRequest messageEntryPollingRequestInCache = messageEntryPollingRequestsMap.get(messageProcessingLog.getMessageGuid());

        if (messageEntryPollingRequestInCache == null) {
            return null;
        }

        if (integrationObjectPollingRequest.isIgnoreMessagesCache() || integrationObjectPollingRequest.isDebugMode()) {
            messageEntryPollingRequestsMap.remove(messageProcessingLog.getMessageGuid());
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s: was already in cache but now removed from it for reprocessing".formatted(messageProcessingLog.getMessageGuid())
            );
            return null;
        }

        String errorMessage = "Message %s is already in cache. It could be handled for test run or recording request before".formatted(messageProcessingLog.getMessageGuid());
        log.debug(errorMessage);

        integrationObjectPollingRequest.incCountOfSkippedRootMessageEntries();
        integrationObjectPollingRequest.getSkippedMessageEntryPollingRequests().add(
                MessageEntryPollingRequest.createForSkippedRootEntryForCpi(
                        messageProcessingLog.getMessageGuid(),
                        integrationObjectPollingRequest.getIntegrationObject().getId(),
                        messageEntryPollingRequestInCache.getRunId(),
                        errorMessage,
                        messageProcessingLog.getLogStart(),
                        runtimeLocationId
                )
        );

        return messageEntryPollingRequestInCache;
    }

    /**
     * Acts only when the first step's sender component type is "XI" and a second run exists. If
     * that run starts with a "MessageFlow_" step and the first run does not, the second run's
     * steps are placed in front of the first run's steps, so the sender-side step becomes the
     * first step and is treated as the inbound one.
     */
    private void loadAndPrependAdditionalRunStepsForXiAdapterIfNeeds(
            MessageProcessingLogRun messageProcessingLogRun,
            MessageProcessingLog messageProcessingLog,
            List<MessageProcessingLogRun> runsMetadata,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            RequestContext requestContext,
            SenderMetadata senderMetadataOfTheFirstStep
    ) {
        // The component type is compared with equals on the metadata's value, so it must not be
        // null when metadata is present.
        if (senderMetadataOfTheFirstStep != null && senderMetadataOfTheFirstStep.getComponentType().equals("XI")) {
            if (runsMetadata.size() == 1) {
                return;
            }
            MessageProcessingLogRun messageProcessingLogRunWithXiStep = runsMetadata.get(1);
            initRunSteps(requestContext, messageProcessingLogRunWithXiStep);
            if (messageProcessingLogRunWithXiStep.getRunSteps().isEmpty()) {
                return;
            }
            // prepend the steps of the second run when it starts with a "MessageFlow_" step and the first run doesn't
            if (messageProcessingLogRunWithXiStep.getRunSteps().get(0).getModelStepId().startsWith("MessageFlow_")
                    && !messageProcessingLogRun.getRunSteps().get(0).getModelStepId().startsWith("MessageFlow_")) {
                List<MessageProcessingLogRunStep> consolidatedRunSteps = new ArrayList<>();
                consolidatedRunSteps.addAll(messageProcessingLogRunWithXiStep.getRunSteps());
                consolidatedRunSteps.addAll(messageProcessingLogRun.getRunSteps());
                messageProcessingLogRun.setRunSteps(consolidatedRunSteps);

                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: prepended the latest message processing log run with XI adapter traces step".formatted(
                                messageProcessingLog.getMessageGuid()
                        )
                );
            }
        }
    }

    /**
     * Finds the sender metadata for the model step id of the first run step, using the map of the
     * message's own IFlow. It returns null with a trace or warning when there are no steps, no map
     * for that IFlow or no entry for that step id; callers then keep the message and skip the XI
     * handling.
     */
    private SenderMetadata determineSenderMetadataOfTheFirstStep(
            MessageProcessingLogRun messageProcessingLogRun,
            MessageProcessingLog messageProcessingLog,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap
    ) {
        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: determination of sender metadata for the first run step skipped for because run steps were not found".formatted(
                    messageProcessingLog.getMessageGuid()
            ));
            return null;
        }

        MessageProcessingLogRunStep firstRunStep = messageProcessingLogRun.getRunSteps().get(0);
        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = technicalNameToSenderMetadataMap.get(messageProcessingLog.getIntegrationFlowName());

        if (modelStepIdToSenderMetadataMap == null) {
            integrationObjectPollingRequest.logProgress(Level.WARN, "Message %s: determination of sender metadata for the first run step skipped because sender metadata not found for IFlow %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName()
            ));
            return null;
        }

        SenderMetadata senderMetadata = modelStepIdToSenderMetadataMap.get(firstRunStep.getModelStepId());

        if (senderMetadata == null) {
            integrationObjectPollingRequest.logProgress(Level.WARN, "Message %s: determination of sender metadata for the first run step skipped because sender metadata not found for IFlow %s and model step id %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName(),
                    firstRunStep.getModelStepId()
            ));
            return null;
        }

        return senderMetadata;
    }

    /**
     * Loads steps only when the run has none yet, so repeated calls do not duplicate them. Each
     * step is stamped with its run's message processing log id, which pollMessages needs to find
     * the owning log. On a non-default runtime, where the runtime location id is not blank, steps
     * whose model step id starts with "auth" are dropped. The run's step list must already exist
     * and be mutable.
     */
    private void initRunSteps(RequestContext requestContext, MessageProcessingLogRun messageProcessingLogRun) {
        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunSteps(requestContext, messageProcessingLogRun.getId());

            for (MessageProcessingLogRunStep runStep : runSteps) {
                runStep.setMessageProcessingLogId(messageProcessingLogRun.getMessageProcessingLogId());

                if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId()) && runStep.getModelStepId().startsWith("auth")) {
                    continue;
                }
                messageProcessingLogRun.getRunSteps().add(runStep);
            }
        }
    }

    /**
     * With a cache, a GUID already seen returns the runs stored for that GUID. Otherwise the runs
     * are fetched, set on the log and cached. Passing a null cache, as the sender scenario lookup
     * does, always fetches.
     */
    private List<MessageProcessingLogRun> getMessageProcessingLogRuns(
            RequestContext requestContext,
            Map<String, MessageProcessingLog> messageProcessingLogCache,
            MessageProcessingLog messageProcessingLog
    ) {
        List<MessageProcessingLogRun> runsMetadata;
        if (messageProcessingLogCache != null && messageProcessingLogCache.containsKey(messageProcessingLog.getMessageGuid())) {
            runsMetadata = messageProcessingLogCache.get(messageProcessingLog.getMessageGuid()).getRuns();
        } else {
            messageProcessingLog.setRuns(messageProcessingLogClient.getRunsMetadata(requestContext, messageProcessingLog.getMessageGuid()));
            runsMetadata = messageProcessingLog.getRuns();

            if (messageProcessingLogCache != null) {
                messageProcessingLogCache.put(messageProcessingLog.getMessageGuid(), messageProcessingLog);
            }
        }
        return runsMetadata;
    }

    /**
     * Collects the other messages of the root's correlation group that belong with it. There are
     * none when the group has no other members, the root has no steps or no sender metadata, or
     * the sender has no link to another process while the object is not a chain. Each candidate is
     * skipped if it was ignored before, is already cached or has no runs. Otherwise its first-run
     * steps are loaded and it is added, in correlation-map order.
     */
    private List<MessageProcessingLog> determineDependentMessageProcessingLogs(
            RequestContext requestContext,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IMap<String, MessageEntryPollingRequest> messageEntryPollingRequestsMap,
            Map<String, MessageProcessingLog> messageProcessingLogCache,
            Map<String, Map<String, SenderMetadata>> technicalNameToSenderMetadataMap,
            Map<String, List<MessageProcessingLog>> correlationIdToMessageProcessingLogs,
            MessageProcessingLog messageProcessingLog,
            Set<String> ignoredMessageProcessingLogIds,
            boolean pollIFlowChain
    ) {
        // The root's runs were loaded and checked as non-empty by the caller before this method is
        // called.
        MessageProcessingLogRun messageProcessingLogRun = messageProcessingLog.getRuns().get(0);

        List<MessageProcessingLog> messageProcessingLogsWithCommonCorrelationId = correlationIdToMessageProcessingLogs.get(
                        messageProcessingLog.getCorrelationId())
                .stream()
                .filter(correlatedMpl -> !correlatedMpl.getMessageGuid().equals(messageProcessingLog.getMessageGuid()))
                .toList();

        // only other messages with the same correlation id are candidates
        if (messageProcessingLogsWithCommonCorrelationId.isEmpty()) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s: determination of dependent messages skipped because no other messages found with same correlation id %s".formatted(
                            messageProcessingLog.getMessageGuid(),
                            messageProcessingLog.getCorrelationId()
                    )
            );
            return new ArrayList<>();
        }

        if (CollectionUtils.isEmpty(messageProcessingLogRun.getRunSteps())) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: determination of dependent messages skipped for because run steps were not found".formatted(
                    messageProcessingLog.getMessageGuid()
            ));
            return new ArrayList<>();
        }

        MessageProcessingLogRunStep firstRunStep = messageProcessingLogRun.getRunSteps().get(0);
        Map<String, SenderMetadata> modelStepIdToSenderMetadataMap = technicalNameToSenderMetadataMap.get(messageProcessingLog.getIntegrationFlowName());

        if (modelStepIdToSenderMetadataMap == null) {
            integrationObjectPollingRequest.logProgress(Level.WARN, "Message %s: determination of dependent messages skipped because sender metadata not found for IFlow %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName()
            ));
            return new ArrayList<>();
        }

        SenderMetadata senderMetadata = modelStepIdToSenderMetadataMap.get(firstRunStep.getModelStepId());

        if (senderMetadata == null) {
            integrationObjectPollingRequest.logProgress(Level.WARN, "Message %s: determination of dependent messages skipped because sender metadata not found for IFlow %s and model step id %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    messageProcessingLog.getIntegrationFlowName(),
                    firstRunStep.getModelStepId()
            ));
            return new ArrayList<>();
        }

        // Outside chains, dependents are collected only when the sender of the root's first step
        // links to another process in the same IFlow; in a chain, every correlated message
        // qualifies.
        if (!senderMetadata.isHasLinkToAnotherProcessInTheIFlow() && !pollIFlowChain) {
            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: determination of dependent messages skipped because sender metadata related to model step id %s doesn't have a link to another process in the IFlow %s and integration object is not a chain".formatted(
                            messageProcessingLog.getMessageGuid(),
                            firstRunStep.getModelStepId(),
                            messageProcessingLog.getIntegrationFlowName()
                    )
            );
            return new ArrayList<>();
        }

        integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: determination of dependent messages will be processed for %d messages with same correlation id %s".formatted(
                        messageProcessingLog.getMessageGuid(),
                        messageProcessingLogsWithCommonCorrelationId.size(),
                        messageProcessingLog.getCorrelationId()
                )
        );

        List<MessageProcessingLog> dependentMessageProcessingLogs = new ArrayList<>();

        for (MessageProcessingLog messageProcessingLogWithSameCorrelationId : messageProcessingLogsWithCommonCorrelationId) {
            if (ignoredMessageProcessingLogIds.contains(messageProcessingLogWithSameCorrelationId.getMessageGuid())) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: skipping dependent message %s because it was ignored before".formatted(
                        messageProcessingLog.getMessageGuid(),
                        messageProcessingLogWithSameCorrelationId.getMessageGuid()
                ));
                continue;
            }

            MessageEntryPollingRequest currentMessageEntryPollingRequestInCache = tryToFindMessageEntryPollingRequestInCache(
                    integrationObjectPollingRequest,
                    messageProcessingLogWithSameCorrelationId,
                    messageEntryPollingRequestsMap,
                    requestContext.getRuntimeLocationId()
            );
            if (currentMessageEntryPollingRequestInCache != null) {
                continue;
            }

            List<MessageProcessingLogRun> runsMetadataForCurrentMessageProcessingLog = getMessageProcessingLogRuns(requestContext, messageProcessingLogCache, messageProcessingLogWithSameCorrelationId);

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: found %d runs for dependent message %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    runsMetadataForCurrentMessageProcessingLog.size(),
                    messageProcessingLogWithSameCorrelationId.getMessageGuid()
            ));

            // A dependent without runs is stored as FAILED in the shared map and counted as
            // skipped, but does not stop the other candidates.
            boolean currentRunsMetadataIsEmpty = checkIfRunsMetadataIsEmpty(
                    integrationObjectPollingRequest,
                    messageEntryPollingRequestsMap,
                    messageProcessingLogWithSameCorrelationId,
                    runsMetadataForCurrentMessageProcessingLog
            );

            if (currentRunsMetadataIsEmpty) {
                continue;
            }

            MessageProcessingLogRun currentMessageProcessingLogRun = runsMetadataForCurrentMessageProcessingLog.get(0);
            initRunSteps(requestContext, currentMessageProcessingLogRun);

            integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: found %d run steps for the first run of dependent message %s".formatted(
                    messageProcessingLog.getMessageGuid(),
                    currentMessageProcessingLogRun.getRunSteps().size(),
                    messageProcessingLogWithSameCorrelationId.getMessageGuid()
            ));

            dependentMessageProcessingLogs.add(messageProcessingLogWithSameCorrelationId);
        }

        integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: %d dependent messages were determined".formatted(
                messageProcessingLog.getMessageGuid(),
                dependentMessageProcessingLogs.size()
        ));

        return dependentMessageProcessingLogs;
    }

    /**
     * Polls the message as a TESTING_RESULT, using the inbound message id from the correlation
     * data. Any exception, including one from the handler or the sender scenario lookup, becomes a
     * FAILED status with the exception message; it is logged to the error log and to progress at a
     * null level instead of being rethrown.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForTestRun(
            Agent agent,
            TestRunPollingRequest testRunPollingRequest,
            MessageProcessingLog messageProcessingLog,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLogRunStep> recordedRunSteps,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject firstIFlowIntegrationObject,
            MessageEntryPollingRequest messageEntryPollingRequest,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            RequestContext requestContext,
            RegressionTestCorrelationId regressionTestCorrelationId
    ) {
        try {
            pollMessages(
                    agent,
                    testRunPollingRequest,
                    ReceivedMessageType.TESTING_RESULT,
                    regressionTestCorrelationId.getInboundMessageId(),
                    messageProcessingLog.getMessageGuid(),
                    messageIdToMessageProcessingLogMap,
                    recordedRunSteps,
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext
            );
            return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.COMPLETED,
                    null
            );
        } catch (Exception ex) {
            String errorMessagePart = "Error occurred during polling messages for test run %s".formatted(testRunPollingRequest.getTestRun().getId());
            log.error(errorMessagePart, ex);
            MessageEntryPollingRequestStatusAndMessage resultInfo = new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.FAILED,
                    "%s: %s".formatted(errorMessagePart, ExceptionUtils.getMessage(ex))
            );
            integrationObjectPollingRequest.logProgress(null, resultInfo.getMessage());
            return resultInfo;
        }
    }

    /**
     * A recording request linked to a test run stores baseline test case results; one without a
     * test run stores recorded messages. No inbound message id applies here. Exceptions are turned
     * into a FAILED status just as in the test run variant.
     */
    private MessageEntryPollingRequestStatusAndMessage pollMessagesForRecordingRequest(
            Agent agent,
            RecordingRequestPollingRequest recordingRequestPollingRequest,
            MessageProcessingLog messageProcessingLog,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLogRunStep> recordedRunSteps,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject firstIFlowIntegrationObject,
            MessageEntryPollingRequest messageEntryPollingRequest,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            RequestContext requestContext
    ) {
        try {
            ReceivedMessageType receivedMessageType = recordingRequestPollingRequest.getRecordingRequest().getTestRunId() != null
                    ? ReceivedMessageType.BASELINE_TESTCASE_TESTING_RESULT
                    : ReceivedMessageType.RECORDED_MESSAGE;

            pollMessages(
                    agent,
                    recordingRequestPollingRequest,
                    receivedMessageType,
                    null,
                    messageProcessingLog.getMessageGuid(),
                    messageIdToMessageProcessingLogMap,
                    recordedRunSteps,
                    integrationObjectPollingRequest,
                    firstIFlowIntegrationObject,
                    messageEntryPollingRequest,
                    iflowTrackedObjectMap,
                    requestContext
            );
            return new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.COMPLETED,
                    null
            );
        } catch (Exception ex) {
            String errorMessagePart = "Error occurred during polling messages for recording request %s".formatted(recordingRequestPollingRequest.getRecordingRequest().getId());
            log.error(errorMessagePart, ex);
            MessageEntryPollingRequestStatusAndMessage resultInfo = new MessageEntryPollingRequestStatusAndMessage(
                    MessageEntryPollingRequestStatus.FAILED,
                    "%s: %s".formatted(errorMessagePart, ExceptionUtils.getMessage(ex))
            );
            integrationObjectPollingRequest.logProgress(null, resultInfo.getMessage());
            return resultInfo;
        }
    }

    /**
     * Turns the root's step sequence into received messages. Each traced step gets a polling
     * result, passes through ordered skip rules, and is built into a CpiReceivedMessage. The whole
     * list then goes to the Camel route; attachments are added when configured; finally each
     * message goes to CpiMessageHandler and its result status is recorded. An unknown log or
     * tracked object throws an ApplicationException.
     */
    private void pollMessages(
            Agent agent,
            AbstractEntityPollingRequest abstractEntityPollingRequest,
            ReceivedMessageType receivedMessageType,
            String inboundMessageId,
            String rootMessageProcessingLogId,
            Map<String, MessageProcessingLog> messageIdToMessageProcessingLogMap,
            List<MessageProcessingLogRunStep> recordedRunSteps,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject firstIFlowIntegrationObject,
            MessageEntryPollingRequest messageEntryPollingRequest,
            Map<String, TrackedObject> iflowTrackedObjectMap,
            RequestContext requestContext
    ) {
        boolean batchMode = false;
        AbstractEntity ownerEntity = abstractEntityPollingRequest.getOwnerEntity();
        String ownerEntityId = ownerEntity.getId();
        // Only the first step that has a trace and survives the auth filter decides the direction;
        // it is INBOUND only when it belongs to the first IFlow, and every later step is OUTBOUND.
        boolean firstStep = true;
        String groupId = null;

        Message existingInboundMessageOfRegressionTest = null;
        // A test result joins the group of its stored inbound message. If that message is missing,
        // a warning is logged and, like a recording, the result gets a fresh random group id.
        if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT)) {
            existingInboundMessageOfRegressionTest = messageDao.selectById(inboundMessageId);
            if (existingInboundMessageOfRegressionTest != null) {
                groupId = existingInboundMessageOfRegressionTest.getGroupId();
            } else {
                integrationObjectPollingRequest.logProgress(
                        Level.WARN,
                        "Couldn't find inbound message by id %s. Test run id: %s, CPI message id: %s".formatted(
                                inboundMessageId,
                                ownerEntityId,
                                rootMessageProcessingLogId
                        )
                );
            }
        }

        if (groupId == null) {
            groupId = UUID.randomUUID().toString();
        }

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        String firstIflowTechnicalName = firstIFlowIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
        // Computed once per root and set on every message built here and on every attachment.
        String webApplicationId = webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false);

        CpiReceivedMessage inboundCpiReceivedMessage = null;
        // HTTPS merge state: set once the inbound sender is known to be HTTPS, then cleared by
        // merging with the first outbound step that follows.
        boolean inboundMessageRelatesToHttpsSender = false;
        boolean inboundMessageIsMergedWithFirstOutbound = false;

        // Counter per title for order numbers: two steps with the same title get "1" and "2".
        // pollAttachments shares it, but its titles have three parts instead of four, so they do
        // not collide with step titles.
        Map<String, Integer> messageTitleToOrderNumber = new HashMap<>();
        // Lets the final loop find the polling result of each message, including attachments, by
        // external id.
        Map<String, MessagePollingResult> externalIdToMessagePollingRequestMap = new HashMap<>();
        List<CpiReceivedMessage> cpiReceivedMessages = new ArrayList<>();
        Map<String, TrackedObject> messageProcessingLogIdToIFlowTrackedObject = new HashMap<>();
        // Once one step of a message processing log is found in the database, that log's remaining
        // steps and its attachments are not downloaded.
        Set<String> messageIdsThatHaveStepsAlreadyInDb = new HashSet<>();

        for (MessageProcessingLogRunStep recordedRunStep : recordedRunSteps) {
            MessageProcessingLog messageProcessingLog = messageIdToMessageProcessingLogMap.get(recordedRunStep.getMessageProcessingLogId());

            if (messageProcessingLog == null) {
                // Every step was stamped with its owner's id in initRunSteps, and dependents were
                // added to the map by the caller, so a miss here means inconsistent input.
                throw new ApplicationException(String.format("Unexpected error: can't find CPI message by id %s", recordedRunStep.getMessageProcessingLogId()));
            }

            // Steps without a trace get no polling result at all and do not consume the first-step
            // check for direction.
            if (recordedRunStep.getTraceId() == null) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: step %d (%s|%s|%s) is skipped because it doesn't have available traces".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, recordedRunStep.getMessageProcessingLogId()),
                        recordedRunStep.getChildCount(),
                        recordedRunStep.getModelStepId(),
                        recordedRunStep.getActivity(),
                        recordedRunStep.getBranchId()
                ));
                continue;
            }

            // For a test IFlow message this returns the first IFlow's tracked object, which was
            // registered under the test IFlow name at the start of the poll.
            TrackedObject iflowTrackedObject = iflowTrackedObjectMap.get(messageProcessingLog.getIntegrationFlowName());

            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format("Unexpected error: can't find IFlow tracked object by name %s", messageProcessingLog.getIntegrationFlowName()));
            }

            // For test runs, each traced step adds a pair of inbound message id and IFlow name to
            // the run's runtime data set.
            if (abstractEntityPollingRequest instanceof TestRunPollingRequest) {
                TestRunPollingRequest testRunPollingRequest = (TestRunPollingRequest) abstractEntityPollingRequest;
                testRunPollingRequest.getTestRunPollingRuntimeDataSet().add(new TestRunPollingRuntimeData(
                        inboundMessageId,
                        iflowTrackedObject.getName()
                ));
            }

            messageProcessingLogIdToIFlowTrackedObject.put(messageProcessingLog.getMessageGuid(), iflowTrackedObject);

            // External id "runId|traceId", for example "R1|T9". It is the key for the duplicate
            // check in the database and for the result map.
            String uniqueMessageId = String.format("%s|%s", recordedRunStep.getRunId(), recordedRunStep.getTraceId());
            String modelStepId = recordedRunStep.getModelStepId();

            // Repeats the auth filter of initRunSteps, here keyed on the tracked object's runtime
            // location, because steps may come from runs whose steps were loaded elsewhere.
            if (StringUtils.isNotBlank(iflowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId()) && modelStepId.startsWith("auth")) {
                log.trace("skipped modelStepId {} in runtime {}", modelStepId, iflowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId());
                continue;
            }

            // Title "modelStepId|activity|branchId|iflowName" with empty strings for nulls, such
            // as "CallActivity_3|send||OrderFlow". It is the key for order numbering.
            String currentMessageTitle = String.format(
                    "%s|%s|%s|%s",
                    StringUtils.defaultIfEmpty(modelStepId, ""),
                    StringUtils.defaultIfEmpty(recordedRunStep.getActivity(), ""),
                    StringUtils.defaultIfEmpty(recordedRunStep.getBranchId(), ""),
                    StringUtils.defaultIfEmpty(iflowTrackedObject.getName(), "")
            );

            // The polling result is registered before the skip rules run, so every traced step,
            // skipped or not, appears in the entry's results with the status set by the branch
            // that handles it.
            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(uniqueMessageId);
            messagePollingResult.setMessageEntryId(rootMessageProcessingLogId);
            messagePollingResult.setMessageInterface(currentMessageTitle);
            messagePollingResult.setStep(recordedRunStep.getChildCount());

            externalIdToMessagePollingRequestMap.put(uniqueMessageId, messagePollingResult);
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

            Direction direction = Direction.OUTBOUND;

            if (firstStep) {
                if (iflowTrackedObject.getName().equals(firstIflowTechnicalName)) {
                    direction = Direction.INBOUND;
                }
                firstStep = false;
            }

            if (messageIdsThatHaveStepsAlreadyInDb.contains(recordedRunStep.getMessageProcessingLogId())) {
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: step %d (%s) is skipped because one of steps before was found in DB".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                        recordedRunStep.getChildCount(),
                        currentMessageTitle
                ));
                continue;
            }

            // A stored entity with this external id means the step was already handled; the step
            // is marked MESSAGE_ALREADY_EXISTS and its log's later steps are skipped too.
            List<String> foundIdsByExternalId = messageMapper.selectMessageIdOrTestRunResultIdByExternalId(uniqueMessageId);
            if (CollectionUtils.isNotEmpty(foundIdsByExternalId)) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: step %d (%s) is skipped because it's found in DB by key %s".formatted(
                                buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                                recordedRunStep.getChildCount(),
                                currentMessageTitle,
                                uniqueMessageId
                        ));
                messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
                messageIdsThatHaveStepsAlreadyInDb.add(recordedRunStep.getMessageProcessingLogId());
                integrationObjectPollingRequest.updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, receivedMessageType, messagePollingResult, null);
                continue;
            }

            // The inbound step of a regression test already exists as the test's input, so nothing
            // is downloaded. Its trace is still read to update the stored inbound message's
            // metadata with step ids and split and multicast indexes.
            if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT) && direction.equals(Direction.INBOUND)) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: step %d (%s) is skipped because it's inbound message of regression test".formatted(
                                buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                                recordedRunStep.getChildCount(),
                                currentMessageTitle
                        )
                );
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, receivedMessageType, messagePollingResult, null);

                MessageProcessingLogRunStep.TraceMessage traceMessage = getTraceMessage(requestContext, recordedRunStep);
                Integer splitIndex = determineSplitIndex(traceMessage);
                Integer multicastIndex = determineMulticastIndex(traceMessage);

                updateInboundMessageIfNecessary(
                        ownerEntity,
                        iflowTrackedObject,
                        inboundMessageId,
                        rootMessageProcessingLogId,
                        recordedRunStep,
                        splitIndex,
                        multicastIndex,
                        determineGarravanSplitIndex(traceMessage),
                        determineGarravanMulticastIndex(traceMessage),
                        integrationObjectPollingRequest
                );
                continue;
            }

            // Outbound steps with activity "logAdapterProcessing" are never downloaded.
            if (Direction.OUTBOUND.equals(direction) && "logAdapterProcessing".equals(recordedRunStep.getActivity())) {
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: step %d (%s) is skipped because outbound message with activity = 'logAdapterProcessing'".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                        recordedRunStep.getChildCount(),
                        currentMessageTitle
                ));
                continue;
            }

            // An outbound step with the same model step id and activity as the stored regression
            // inbound message is that message again and is not stored twice; the stored message
            // must have a non-null model step id.
            if (Direction.OUTBOUND.equals(direction) &&
                    existingInboundMessageOfRegressionTest != null &&
                    existingInboundMessageOfRegressionTest.getDeserializedAdditionalData().getModelStepId().equals(modelStepId) &&
                    existingInboundMessageOfRegressionTest.getDeserializedAdditionalData().getActivity().equals(recordedRunStep.getActivity())) {
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: step %d (%s) is skipped because it's outbound message but matches inbound message in regression test".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                        recordedRunStep.getChildCount(),
                        currentMessageTitle
                ));
                continue;
            }

            // In a chain whose chained IFlows do not include the sender IFlow, the sender IFlow's
            // outbound steps are not stored. Only the scheduler request-reply message flow step,
            // or the element after it, updates a stored outbound placeholder message, and only for
            // test runs.
            if (Direction.OUTBOUND.equals(direction) && integrationObject.getObjectType() == IntegrationObjectType.CHAIN
                    && iflowTrackedObject.getName().equals(firstIflowTechnicalName)
                    && !integrationObject.getCpiIntegrationObjectData().getChainedIFlowTechnicalNames().contains(firstIflowTechnicalName)) {
                if (modelStepId.equals(integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getMessageFlowIdOfRequestReplyRelatedToScheduler())
                        || modelStepId.equals(integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowElementIdAfterRequestReplyRelatedToScheduler())
                ) {
                    updateOutboundMessageIfNecessary(requestContext, ownerEntity, iflowTrackedObject, groupId, rootMessageProcessingLogId, recordedRunStep, modelStepId, integrationObjectPollingRequest);
                }
                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: step %d (%s) is skipped because it's outbound message related to Sender IFlow of the Chain and it's not configured in chained IFlows".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                        recordedRunStep.getChildCount(),
                        currentMessageTitle
                ));
                continue;
            }

            // Filtered steps still perform a pending HTTPS merge first, so the first outbound step
            // after an HTTPS inbound supplies payload and HTTP properties even when it is not
            // stored itself.
            if (Direction.OUTBOUND.equals(direction) && checkIfMessageNeedsToBeSkipped(ownerEntity, iflowTrackedObject, uniqueMessageId, modelStepId, recordedRunStep.getActivity())) {
                if (inboundMessageRelatesToHttpsSender && !inboundMessageIsMergedWithFirstOutbound) {
                    mergeInboundMessageWithFirstOutboundForHttpsSender(inboundCpiReceivedMessage, recordedRunStep, requestContext);
                    inboundMessageIsMergedWithFirstOutbound = true;
                }

                // Of the two scheduler ids handled in the chain rule above, only the request-reply
                // message flow id updates the placeholder here.
                if (modelStepId.equals(integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getMessageFlowIdOfRequestReplyRelatedToScheduler())) {
                    updateOutboundMessageIfNecessary(requestContext, ownerEntity, iflowTrackedObject, groupId, rootMessageProcessingLogId, recordedRunStep, modelStepId, integrationObjectPollingRequest);
                }

                messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: step %d (%s) is skipped because it's ignored by run steps filter".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                        recordedRunStep.getChildCount(),
                        currentMessageTitle
                ));
                continue;
            }

            CpiReceivedMessage cpiReceivedMessage = new CpiReceivedMessage();
            cpiReceivedMessage.setType(receivedMessageType);
            cpiReceivedMessage.setExternalId(uniqueMessageId);
            // A readable step reference, for example "RunId='R1',ChildCount=5".
            cpiReceivedMessage.setMessageId(String.format("RunId='%s',ChildCount=%d", recordedRunStep.getRunId(), recordedRunStep.getChildCount()));
            cpiReceivedMessage.setGroupId(groupId);
            cpiReceivedMessage.setOutboundGroupId(recordedRunStep.getBranchId());
            cpiReceivedMessage.setWebAppId(webApplicationId);
            cpiReceivedMessage.setDirection(direction);
            cpiReceivedMessage.setStage(MessageProcessingStage.NONE);
            // A placeholder that updateOrderNumberIfNecessary overwrites below.
            cpiReceivedMessage.setOrderNum("1");
            cpiReceivedMessage.setRemoteProcessingDate(recordedRunStep.getStepStart());
            cpiReceivedMessage.setMessageProcessingLogId(recordedRunStep.getMessageProcessingLogId());
            cpiReceivedMessage.setRunId(recordedRunStep.getRunId());
            cpiReceivedMessage.setModelStepId(modelStepId);
            cpiReceivedMessage.setStepName(iflowTrackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(modelStepId));
            cpiReceivedMessage.setChildCount(recordedRunStep.getChildCount());
            cpiReceivedMessage.setBranchId(recordedRunStep.getBranchId());
            cpiReceivedMessage.setActivity(recordedRunStep.getActivity());
            cpiReceivedMessage.setRelatesToFirstMpl(recordedRunStep.isRelatesToFirstMpl());
            // An exact class match: the owner id is stored only when the owner's class is exactly
            // RecordingRequest, and for the next field exactly TestRun.
            cpiReceivedMessage.setRecordingRequestId(ownerEntity.getClass().equals(RecordingRequest.class) ? ownerEntityId : null);
            cpiReceivedMessage.setTestRunId(ownerEntity.getClass().equals(TestRun.class) ? ownerEntityId : null);
            cpiReceivedMessage.setIflowTechnicalName(iflowTrackedObject.getName());

            if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT)) {
                cpiReceivedMessage.setInboundMessageId(inboundMessageId);
            }

            cpiReceivedMessage.setRecordedRunStep(recordedRunStep);
            cpiReceivedMessage.setSapApplicationId(messageProcessingLog.getApplicationMessageId());

            // When the flag is set, an inbound message takes its order number from the application
            // message id; other messages use the per-title counter.
            boolean initInboundMessageOrderNumberFromSapApplicationId = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isInitInboundMessageOrderNumberFromSapApplicationId();
            updateOrderNumberIfNecessary(cpiReceivedMessage, currentMessageTitle, messageTitleToOrderNumber, initInboundMessageOrderNumberFromSapApplicationId);

            // The inbound message was downloaded while an earlier step was handled, so its trace
            // properties exist when this later step's data is merged into it.
            if (inboundMessageRelatesToHttpsSender && !inboundMessageIsMergedWithFirstOutbound) {
                mergeInboundMessageWithFirstOutboundForHttpsSender(inboundCpiReceivedMessage, recordedRunStep, requestContext);
                inboundMessageIsMergedWithFirstOutbound = true;
            }

            // The inbound recording message is downloaded right here instead of in the route,
            // because the HTTPS merge needs its payload and properties. The route later skips it,
            // since it only downloads when payload and trace properties are both empty.
            if (!receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT) && Direction.INBOUND.equals(direction)) {
                downloadTracePayloads(cpiReceivedMessage, requestContext);

                // inbound message is used for merging with first outbound one
                inboundCpiReceivedMessage = cpiReceivedMessage;
                // Throws when the tracked object has no sender metadata or no entry for this model
                // step id, which fails the whole root message in the caller.
                SenderMetadata senderMetadata = getSenderMetadata(inboundCpiReceivedMessage, iflowTrackedObject);
                inboundMessageRelatesToHttpsSender = "HTTPS".equals(senderMetadata.getInitialComponentType());
            }

            loadFirstModelStepIdOfSenderScenarioIfNeeds(
                    cpiReceivedMessage,
                    integrationObject,
                    messageProcessingLog,
                    requestContext,
                    rootMessageProcessingLogId,
                    integrationObjectPollingRequest
            );
            cpiReceivedMessages.add(cpiReceivedMessage);
        }

        Map<String, Object> headers = new HashMap<>();
        headers.put("agent", agent);
        // All step messages go to the Camel route with the agent header before any of them reaches
        // the handler. downloadTracePayloadsRoute has the same body and header types and builds
        // its own request context per message.
        producerTemplate.sendBodyAndHeaders("direct:cpiTracePayloadsDownloadingPoolRoute", cpiReceivedMessages, headers);

        IntegrationObject.RecordingConfiguration recordingConfiguration = null;

        // The cast relies on any owner that is not a TESTING_RESULT being a RecordingRequest.
        if (!ReceivedMessageType.TESTING_RESULT.equals(receivedMessageType)) {
            recordingConfiguration = ((RecordingRequest) ownerEntity).getDeserializedAdditionalData().getUsedRecordingConfiguration();
        }

        // Attachments are polled when the recording configuration asks for them, or when the
        // stored regression inbound message marks its group as able to have attachments.
        if ((
                !ReceivedMessageType.TESTING_RESULT.equals(receivedMessageType)
                        && recordingConfiguration != null
                        && recordingConfiguration.isDownloadMplAttachments()
        ) || (
                ReceivedMessageType.TESTING_RESULT.equals(receivedMessageType)
                        && existingInboundMessageOfRegressionTest != null
                        && existingInboundMessageOfRegressionTest.getDeserializedAdditionalData().isGroupCanHaveMplAttachments()
        )) {
            if (inboundCpiReceivedMessage != null) {
                inboundCpiReceivedMessage.setGroupCanHaveMplAttachments(true);
            }
            // One attachment lookup per message processing log that had a traced step, skipping
            // logs with steps already stored; these messages are added after the route call and
            // are downloaded inside pollAttachments.
            for (Map.Entry<String, TrackedObject> entry : messageProcessingLogIdToIFlowTrackedObject.entrySet()) {
                if (messageIdsThatHaveStepsAlreadyInDb.contains(entry.getKey())) {
                    integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: processing of attachments is skipped because one of steps was found in DB".formatted(
                            buildTraceForMplId(rootMessageProcessingLogId, entry.getKey())
                    ));
                    continue;
                }
                cpiReceivedMessages.addAll(
                        pollAttachments(
                                ownerEntity,
                                receivedMessageType,
                                inboundMessageId,
                                entry.getKey(),
                                messageEntryPollingRequest,
                                entry.getValue(),
                                groupId,
                                requestContext,
                                webApplicationId,
                                messageTitleToOrderNumber,
                                externalIdToMessagePollingRequestMap,
                                rootMessageProcessingLogId,
                                integrationObjectPollingRequest
                        )
                );
            }
        }

        // Final pass over steps and attachments alike, each matched to its polling result by
        // external id.
        for (CpiReceivedMessage cpiReceivedMessage : cpiReceivedMessages) {
            MessageProcessingLog messageProcessingLog = messageIdToMessageProcessingLogMap.get(cpiReceivedMessage.getMessageProcessingLogId());

            if (messageProcessingLog == null) {
                throw new ApplicationException(String.format("Unexpected error: can't find messageProcessingLog by id %s", cpiReceivedMessage.getMessageProcessingLogId()));
            }

            TrackedObject iflowTrackedObject = iflowTrackedObjectMap.get(messageProcessingLog.getIntegrationFlowName());

            if (iflowTrackedObject == null) {
                throw new ApplicationException(String.format("Unexpected error: can't find iflowTrackedObject by name %s", messageProcessingLog.getIntegrationFlowName()));
            }

            // A message counts as the last test result when its model step id is one of its
            // IFlow's finishing step ids.
            cpiReceivedMessage.setLastTestRunResult(iflowTrackedObject.getDeserializedAdditionalData().getFinishingModelStepIds().contains(cpiReceivedMessage.getModelStepId()));
            // Replaces the tracked object name set earlier, so a test IFlow message carries its
            // real IFlow name instead of the first IFlow's name.
            cpiReceivedMessage.setIflowTechnicalName(messageProcessingLog.getIntegrationFlowName());
            String uniqueMessageId = cpiReceivedMessage.getExternalId();
            MessagePollingResult messagePollingResult = externalIdToMessagePollingRequestMap.get(uniqueMessageId);
            HandleMessageResult handleMessageResult = cpiMessageHandler.handleMessage(cpiReceivedMessage, agent.getOrganizationId());
            boolean cpiMessageHandledSuccessfully = handleMessageResult.isSuccess();
            messagePollingResult.setIrtInsertedEntityId(cpiReceivedMessage.getIrtInsertedEntityId());
            messagePollingResult.setUnexpectedTestRunResult(cpiReceivedMessage.isUnexpectedTestRunResult());

            if (cpiMessageHandledSuccessfully) {
                messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: step %s processed successfully, unique id: %s".formatted(
                                buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                                buildTraceForCpiReceivedMessage(cpiReceivedMessage),
                                uniqueMessageId
                        )
                );
            } else {
                messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: step %s processed with failure, unique id: %s. Error: %s".formatted(
                                buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLog.getMessageGuid()),
                                buildTraceForCpiReceivedMessage(cpiReceivedMessage),
                                uniqueMessageId,
                                handleMessageResult.getErrorMessage()
                        )
                );
            }
            // Status, inserted entity id and error are pushed to the polling request for the owner
            // and message type.
            integrationObjectPollingRequest.updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, receivedMessageType, messagePollingResult, null);
        }
    }

    /**
     * Applies only to inbound recorded messages of an IFLOW object whose test configuration runs
     * on a sender scenario that exists. It finds the earliest log of the sender IFlow with the
     * same correlation id and stores the model step id of its first run step on the message.
     * Missing logs, runs or steps just return with a debug trace, while any exception is rethrown
     * as ApplicationException and fails the root message.
     */
    private void loadFirstModelStepIdOfSenderScenarioIfNeeds(
            CpiReceivedMessage cpiReceivedMessage,
            IntegrationObject agentIntegrationObject,
            MessageProcessingLog messageProcessingLog,
            RequestContext requestContext,
            String rootMessageProcessingLogId,
            IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        try {
            if (cpiReceivedMessage.getType() != ReceivedMessageType.RECORDED_MESSAGE
                    || cpiReceivedMessage.getDirection() != Direction.INBOUND
                    || agentIntegrationObject.getObjectType() != IntegrationObjectType.IFLOW
                    || agentIntegrationObject.getTestConfiguration() == null
                    || !agentIntegrationObject.getTestConfiguration().isRunOnSenderScenario()
                    || agentIntegrationObject.getSenderScenario() == null) {
                return;
            }
            String senderIFlowTechnicalName = agentIntegrationObject.getSenderScenario().getCpiIntegrationObjectData().getTechnicalName();
            List<MessageProcessingLog> searchResult = messageProcessingLogClient.getMessageProcessingLogsByCorrelationIdsAndIFlowNames(
                    requestContext,
                    Collections.singletonList(messageProcessingLog.getCorrelationId()),
                    Collections.singletonList(senderIFlowTechnicalName)
            );

            if (searchResult.isEmpty()) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: couldn't find message processed by sender IFlow %s and correlation id %s".formatted(
                                rootMessageProcessingLogId,
                                senderIFlowTechnicalName,
                                messageProcessingLog.getCorrelationId()
                        )
                );
                return;
            }
            // The search result is non-empty here, so the minimum by start time is always present.
            MessageProcessingLog senderIflowMpl = searchResult.stream().min(Comparator.comparing(MessageProcessingLog::getLogStart)).get();
            // The null cache forces a fresh fetch of the sender log's runs.
            List<MessageProcessingLogRun> senderIflowMplRuns = getMessageProcessingLogRuns(requestContext, null, senderIflowMpl);
            if (senderIflowMplRuns.isEmpty()) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: couldn't find MPL runs of message %s with correlation id %s processed by sender IFlow %s".formatted(
                                rootMessageProcessingLogId,
                                senderIflowMpl.getMessageGuid(),
                                messageProcessingLog.getCorrelationId(),
                                senderIFlowTechnicalName
                        )
                );
                return;
            }

            MessageProcessingLogRun senderIflowMplRun = senderIflowMplRuns.get(0);
            initRunSteps(requestContext, senderIflowMplRun);
            if (senderIflowMplRun.getRunSteps().isEmpty()) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: couldn't find MPL runs steps of the first MPL run from the message %s with correlation id %s processed by sender IFlow %s".formatted(
                                rootMessageProcessingLogId,
                                senderIflowMpl.getMessageGuid(),
                                messageProcessingLog.getCorrelationId(),
                                senderIFlowTechnicalName
                        )
                );
                return;
            }

            cpiReceivedMessage.setFirstModelStepIdOfSenderScenario(senderIflowMplRun.getRunSteps().get(0).getModelStepId());

            integrationObjectPollingRequest.logProgressIfDebugEnabled(
                    "Message %s: first model step id of sender flow %s is %s".formatted(
                            rootMessageProcessingLogId,
                            senderIFlowTechnicalName,
                            cpiReceivedMessage.getFirstModelStepIdOfSenderScenario()
                    )
            );
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't load the first model step id of the sender scenario: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Downloads only when neither payload nor trace properties are set yet, so a message already
     * filled is not fetched again.
     */
    public void downloadTracePayloads(CpiReceivedMessage cpiReceivedMessage, RequestContext requestContext) {
        if (cpiReceivedMessage.getPayload() == null && CollectionUtils.isEmpty(cpiReceivedMessage.getTraceMessageProperties())) {
            downloadTracePayloadsInternal(cpiReceivedMessage, requestContext);
        }
    }

    /**
     * Same guard as downloadTracePayloads. A routed message carries only the agent, so the runtime
     * location is looked up from the message's IFlow name and a new request context is built for
     * each message.
     */
    public void downloadTracePayloadsRoute(@Body CpiReceivedMessage cpiReceivedMessage, @Header("agent") Agent agent) {
        log.debug("#downloadTracePayloadsRoute(CpiReceivedMessage cpiReceivedMessage, Agent agent): {}, {}", cpiReceivedMessage, agent);

        if (cpiReceivedMessage.getPayload() == null && CollectionUtils.isEmpty(cpiReceivedMessage.getTraceMessageProperties())) {
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromIFlow(
                    cpiReceivedMessage.getIflowTechnicalName(),
                    agent
            );
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
            downloadTracePayloadsInternal(cpiReceivedMessage, requestContext);
        }
    }

    /**
     * Reads the trace message with its properties, derives the split and multicast indexes and the
     * custom indexes from them, stores the properties, and then fetches the payload by the step's
     * trace id.
     */
    private void downloadTracePayloadsInternal(CpiReceivedMessage cpiReceivedMessage, RequestContext requestContext) {
        MessageProcessingLogRunStep.TraceMessage traceMessage = getTraceMessage(requestContext, cpiReceivedMessage.getRecordedRunStep());
        cpiReceivedMessage.setSplitIndex(determineSplitIndex(traceMessage));
        cpiReceivedMessage.setMulticastIndex(determineMulticastIndex(traceMessage));
        cpiReceivedMessage.setGarravanSplitIndex(determineGarravanSplitIndex(traceMessage));
        cpiReceivedMessage.setGarravanMulticastIndex(determineGarravanMulticastIndex(traceMessage));
        cpiReceivedMessage.setTraceMessageProperties(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(traceMessage.getProperties()));

        byte[] payload = messageProcessingLogClient.getPayloadForMessage(requestContext, cpiReceivedMessage.getRecordedRunStep().getTraceId());
        cpiReceivedMessage.setPayload(payload);
    }

    /**
     * The criteria flag asks the client to include the trace message's properties, which all index
     * helpers below read.
     */
    private MessageProcessingLogRunStep.TraceMessage getTraceMessage(RequestContext requestContext, MessageProcessingLogRunStep recordedRunStep) {
        MessageProcessingLogRunStepSearchCriteria runStepSearchCriteria = new MessageProcessingLogRunStepSearchCriteria();
        runStepSearchCriteria.setInitTraceMessageProperties(true);
        return messageProcessingLogClient.getTraceMessage(requestContext, runStepSearchCriteria, recordedRunStep);
    }

    /**
     * Reads "CamelSplitIndex": a value such as "2" gives 2, while a missing or non-numeric value
     * gives null.
     */
    private Integer determineSplitIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        Integer splitIndex = null;
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(traceMessageProperties, MessageRunStepProperty::getName, MessageRunStepProperty::getValue);
        String camelSplitIndex = traceMessagePropertiesMap.get("CamelSplitIndex");
        if (NumberUtils.isNumber(camelSplitIndex)) {
            splitIndex = NumberUtils.toInt(camelSplitIndex);
        }
        return splitIndex;
    }

    /**
     * Same rule for "CamelMulticastIndex": "0" gives 0, missing gives null.
     */
    private Integer determineMulticastIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        Integer multicastIndex = null;
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(traceMessageProperties, MessageRunStepProperty::getName, MessageRunStepProperty::getValue);
        String camelMulticastIndex = traceMessagePropertiesMap.get("CamelMulticastIndex");
        if (NumberUtils.isNumber(camelMulticastIndex)) {
            multicastIndex = NumberUtils.toInt(camelMulticastIndex);
        }
        return multicastIndex;
    }

    /**
     * Unlike the Camel indexes, these custom properties are returned as text, and as an empty
     * string rather than null when missing or empty.
     */
    private String determineGarravanMulticastIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(traceMessageProperties, MessageRunStepProperty::getName, MessageRunStepProperty::getValue);
        return StringUtils.isNotEmpty(traceMessagePropertiesMap.get("GarravanMulticastIndex")) ? traceMessagePropertiesMap.get("GarravanMulticastIndex") : "";
    }

    private String determineGarravanSplitIndex(MessageProcessingLogRunStep.TraceMessage traceMessage) {
        List<MessageRunStepProperty> traceMessageProperties = traceMessage.getProperties();
        Map<String, String> traceMessagePropertiesMap = Utils.buildMapFromList(traceMessageProperties, MessageRunStepProperty::getName, MessageRunStepProperty::getValue);
        return StringUtils.isNotEmpty(traceMessagePropertiesMap.get("GarravanSplitIndex")) ? traceMessagePropertiesMap.get("GarravanSplitIndex") : "";
    }

    /**
     * The HTTPS inbound message takes its payload from the first outbound step's trace, replacing
     * the one downloaded before. It also gains CamelHttpMethod, CamelHttpPath and CamelHttpQuery
     * from that step wherever it lacks them. Its trace property list must already exist, since
     * properties are added to it directly.
     */
    private void mergeInboundMessageWithFirstOutboundForHttpsSender(
            CpiReceivedMessage inboundCpiReceivedMessage,
            MessageProcessingLogRunStep outboundRunStep,
            RequestContext requestContext
    ) {
        MessageProcessingLogRunStep.TraceMessage outboundTraceMessage = getTraceMessage(requestContext, outboundRunStep);

        byte[] payload = messageProcessingLogClient.getPayloadForMessage(requestContext, outboundTraceMessage.getTraceId());
        inboundCpiReceivedMessage.setPayload(payload);

        Map<String, RunStepProperty> inboundMessageRunStepPropertyMap = Utils.buildIdToObjectMap(inboundCpiReceivedMessage.getTraceMessageProperties(), AbstractMessageProperty::getName);
        Map<String, RunStepProperty> outboundMessageRunStepPropertyMap = Utils.buildIdToObjectMap(
                CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(outboundTraceMessage.getProperties()),
                AbstractMessageProperty::getName
        );

        mergeProperty(inboundCpiReceivedMessage, "CamelHttpMethod", inboundMessageRunStepPropertyMap, outboundMessageRunStepPropertyMap);
        mergeProperty(inboundCpiReceivedMessage, "CamelHttpPath", inboundMessageRunStepPropertyMap, outboundMessageRunStepPropertyMap);
        mergeProperty(inboundCpiReceivedMessage, "CamelHttpQuery", inboundMessageRunStepPropertyMap, outboundMessageRunStepPropertyMap);
    }

    /**
     * An inbound property already present always wins. Otherwise the outbound property is
     * appended, and true is returned only when something was copied.
     */
    private boolean mergeProperty(
            CpiReceivedMessage inboundCpiReceivedMessage,
            String propertyName,
            Map<String, RunStepProperty> inboundMessageRunStepPropertyMap,
            Map<String, RunStepProperty> traceMessageRunStepPropertyMap
    ) {
        RunStepProperty runStepPropertyCamelHttpMethod = inboundMessageRunStepPropertyMap.get(propertyName);
        if (runStepPropertyCamelHttpMethod != null) {
            return false;
        }
        runStepPropertyCamelHttpMethod = traceMessageRunStepPropertyMap.get(propertyName);
        if (runStepPropertyCamelHttpMethod != null) {
            inboundCpiReceivedMessage.getTraceMessageProperties().add(runStepPropertyCamelHttpMethod);
            return true;
        }
        return false;
    }

    /**
     * The placeholder "${determineDuringFirstRun}" as model step id selects the first metadata
     * entry. Otherwise the first metadata whose ids contain the step id is returned, and an
     * unknown id or an empty list throws.
     */
    private SenderMetadata getSenderMetadata(CpiReceivedMessage cpiReceivedMessage, TrackedObject trackedObject) {
        List<SenderMetadata> senderMetadataList = trackedObject.getDeserializedAdditionalData().getSenderMetadataList();
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            throw new ApplicationException(String.format("Test run %s has empty sender metadata list", trackedObject.getId()));
        }
        String modelStepId = cpiReceivedMessage.getModelStepId();

        if ("${determineDuringFirstRun}".equals(modelStepId)) {
            return senderMetadataList.get(0);
        }
        for (SenderMetadata currentSenderMetadata : senderMetadataList) {
            for (String id : currentSenderMetadata.getIdsRelatedToThisProcess()) {
                if (id.equals(modelStepId)) {
                    return currentSenderMetadata;
                }
            }
        }
        throw new ApplicationException(String.format("Cannot find senderMetadata by modelStepId %s", modelStepId));
    }

    /**
     * Only for test runs, with the run re-read from the database. The stored inbound message is
     * updated only when its id is listed among the inbound messages whose metadata should be set
     * automatically; a missing stored message produces a warning trace.
     */
    private void updateInboundMessageIfNecessary(
            AbstractEntity ownerEntity,
            TrackedObject iflowTrackedObject,
            String inboundMessageId,
            String messageProcessingLogId,
            MessageProcessingLogRunStep recordedRunStep,
            Integer splitIndex,
            Integer multicastIndex,
            String garravanSplitIndex,
            String garravanMulticastIndex,
            IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        if (!(ownerEntity instanceof TestRun)) {
            return;
        }

        TestRun testRun = testRunDao.getById(ownerEntity.getId());

        if (testRun != null &&
                testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() != null &&
                testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().contains(inboundMessageId)
        ) {
            Message inboundMessage = messageDao.selectById(inboundMessageId);
            if (inboundMessage != null) {
                updateMessageAdditionalData(inboundMessage, iflowTrackedObject, messageProcessingLogId, recordedRunStep, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex);
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        "Message %s: step %d (modelStepId = %s, branchId = %s, activity = %s). Inbound message %s fields were updated from current step. Split index: %d, multicast index: %d, Garravan split index: %s, Garravan multicast index: %s".formatted(
                                messageProcessingLogId,
                                recordedRunStep.getChildCount(),
                                recordedRunStep.getModelStepId(),
                                recordedRunStep.getBranchId(),
                                recordedRunStep.getActivity(),
                                inboundMessage.getId(),
                                splitIndex,
                                multicastIndex,
                                garravanSplitIndex,
                                garravanMulticastIndex
                        )
                );
            } else {
                integrationObjectPollingRequest.logProgressIfDebugEnabled(
                        Level.WARN,
                        "Message %s: step %d (modelStepId = %s, branchId = %s, activity = %s). Couldn't inbound message by id %s".formatted(
                                messageProcessingLogId,
                                recordedRunStep.getChildCount(),
                                recordedRunStep.getModelStepId(),
                                recordedRunStep.getBranchId(),
                                recordedRunStep.getActivity(),
                                inboundMessageId
                        )
                );
            }
        }
    }

    /**
     * Only for test runs. It finds the first stored outbound message in the group with this model
     * step id whose branch id or activity is still "${determineDuringFirstRun}". If one is found,
     * it fills it from the step and its trace indexes; if none is found, nothing happens. The test
     * run is re-read and must exist.
     */
    private void updateOutboundMessageIfNecessary(
            RequestContext requestContext,
            AbstractEntity ownerEntity,
            TrackedObject iflowTrackedObject,
            String groupId,
            String messageProcessingLogId,
            MessageProcessingLogRunStep recordedRunStep,
            String modelStepId,
            IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        if (!(ownerEntity instanceof TestRun)) {
            return;
        }

        TestRun testRun = testRunDao.getById(ownerEntity.getId());
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(testRun.getOrganizationId());
        messageSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        messageSearchCriteria.setDirection(Direction.OUTBOUND);
        Message outboundMessage = messageDao.searchByCriteria(messageSearchCriteria, false)
                .stream()
                .filter(
                        message -> message.getDeserializedAdditionalData().getModelStepId().equals(modelStepId) &&
                                (
                                        "${determineDuringFirstRun}".equals(message.getDeserializedAdditionalData().getBranchId()) ||
                                                "${determineDuringFirstRun}".equals(message.getDeserializedAdditionalData().getActivity())
                                )
                )
                .findFirst()
                .orElse(null);

        if (outboundMessage == null) {
            return;
        }

        MessageProcessingLogRunStep.TraceMessage traceMessage = getTraceMessage(requestContext, recordedRunStep);
        Integer splitIndex = determineSplitIndex(traceMessage);
        Integer multicastIndex = determineMulticastIndex(traceMessage);
        String garravanSplitIndex = determineGarravanSplitIndex(traceMessage);
        String garravanMulticastIndex = determineGarravanMulticastIndex(traceMessage);

        updateMessageAdditionalData(
                outboundMessage,
                iflowTrackedObject,
                messageProcessingLogId,
                recordedRunStep,
                splitIndex,
                multicastIndex,
                garravanSplitIndex,
                garravanMulticastIndex
        );
        integrationObjectPollingRequest.logProgressIfDebugEnabled(
                "Message %s: step %d (modelStepId = %s, branchId = %s, activity = %s). Outbound message %s fields were updated from current step. Split index: %d, multicast index: %d, Garravan split index: %s, Garravan multicast index: %s".formatted(
                        messageProcessingLogId,
                        recordedRunStep.getChildCount(),
                        recordedRunStep.getModelStepId(),
                        recordedRunStep.getBranchId(),
                        recordedRunStep.getActivity(),
                        outboundMessage.getId(),
                        splitIndex,
                        multicastIndex,
                        garravanSplitIndex,
                        garravanMulticastIndex
                )
        );
    }

    /**
     * Copies the step's ids, step name, indexes, IFlow name and first-message flag into the
     * message's metadata. It is serialized before both writes, so the message data and the message
     * row are saved with the new values.
     */
    private void updateMessageAdditionalData(
            Message message,
            TrackedObject iflowTrackedObject,
            String messageProcessingLogId,
            MessageProcessingLogRunStep recordedRunStep,
            Integer splitIndex,
            Integer multicastIndex,
            String garravanSplitIndex,
            String garravanMulticastIndex
    ) {
        Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
        deserializedAdditionalData.setMessageProcessingLogId(messageProcessingLogId);
        deserializedAdditionalData.setRunId(recordedRunStep.getRunId());
        deserializedAdditionalData.setModelStepId(recordedRunStep.getModelStepId());
        deserializedAdditionalData.setStepName(iflowTrackedObject.getDeserializedAdditionalData().getStepNameByModelStepId(recordedRunStep.getModelStepId()));
        deserializedAdditionalData.setBranchId(recordedRunStep.getBranchId());
        deserializedAdditionalData.setActivity(recordedRunStep.getActivity());
        deserializedAdditionalData.setChildCount(recordedRunStep.getChildCount());
        deserializedAdditionalData.setSplitIndex(splitIndex);
        deserializedAdditionalData.setMulticastIndex(multicastIndex);
        deserializedAdditionalData.setGarravanSplitIndex(garravanSplitIndex);
        deserializedAdditionalData.setGarravanMulticastIndex(garravanMulticastIndex);
        deserializedAdditionalData.setIflowTechnicalName(iflowTrackedObject.getName());
        deserializedAdditionalData.setRelatesToFirstMpl(recordedRunStep.isRelatesToFirstMpl());

        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message);
        messageDao.update(message);
    }

    /**
     * Collects MPL attachments, message store entries and, on the default runtime only, data store
     * entries, and sorts them by date so order numbers follow time. Each entry that passes the run
     * steps filter gets a polling result and an outbound message with a payload chosen by its
     * type. Attachment titles have three parts: name, activity and IFlow.
     */
    private List<CpiReceivedMessage> pollAttachments(
            AbstractEntity ownerEntity,
            ReceivedMessageType receivedMessageType,
            String inboundMessageId,
            String messageProcessingLogId,
            MessageEntryPollingRequest messageEntryPollingRequest,
            TrackedObject iFlowTrackedObject,
            String groupId,
            RequestContext requestContext,
            String webApplicationId,
            Map<String, Integer> messageTitleToOrderNumber,
            Map<String, MessagePollingResult> externalIdToMessagePollingRequestMap,
            String rootMessageProcessingLogId,
            IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        List<CpiReceivedMessage> cpiReceivedMessages = new ArrayList<>();

        List<AdditionalPayloadEntry> additionalPayloadEntries = new ArrayList<>();
        additionalPayloadEntries.addAll(messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageProcessingLogId));
        additionalPayloadEntries.addAll(messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageProcessingLogId));
        // data store entries are loaded only for the default runtime
        if (requestContext.getRuntimeLocationId() == null || StringUtils.equals(requestContext.getRuntimeLocationId(), requestContext.getDefaultRuntimeLocationId())) {
            additionalPayloadEntries.addAll(dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageProcessingLogId));
        }

        additionalPayloadEntries.sort(Comparator.comparing(AdditionalPayloadEntry::getDate));

        for (AdditionalPayloadEntry additionalPayloadEntry : additionalPayloadEntries) {
            String uniqueMessageId = additionalPayloadEntry.getUniqueId();
            String attachmentName = additionalPayloadEntry.getModelStepId();
            String activity = additionalPayloadEntry.getActivity();
            String currentMessageTitle = String.format(
                    "%s|%s|%s",
                    StringUtils.defaultIfEmpty(attachmentName, ""),
                    StringUtils.defaultIfEmpty(activity, ""),
                    StringUtils.defaultIfEmpty(iFlowTrackedObject.getName(), "")
            );

            if (checkIfMessageNeedsToBeSkipped(ownerEntity, iFlowTrackedObject, uniqueMessageId, attachmentName, activity)) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Message %s: attachment %s is skipped because it's ignored by run steps filter".formatted(
                        buildTraceForMplId(rootMessageProcessingLogId, messageProcessingLogId),
                        currentMessageTitle
                ));
                continue;
            }

            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(uniqueMessageId);
            messagePollingResult.setMessageEntryId(messageProcessingLogId);
            messagePollingResult.setMessageInterface(currentMessageTitle);

            externalIdToMessagePollingRequestMap.put(uniqueMessageId, messagePollingResult);
            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

            CpiReceivedMessage cpiReceivedMessage = buildCpiReceivedMessageForAttachment(
                    ownerEntity,
                    receivedMessageType,
                    inboundMessageId,
                    messageProcessingLogId,
                    groupId,
                    webApplicationId,
                    additionalPayloadEntry,
                    uniqueMessageId
            );

            byte[] payload = null;

            // A payload type not listed leaves the payload null.
            switch (additionalPayloadEntry.getPayloadType()) {
                case PERSISTED_MESSAGE:
                    payload = messageProcessingLogClient.getPersistedAttachment(requestContext, additionalPayloadEntry.getId());
                    break;
                case MPL_ATTACHMENT:
                    payload = messageProcessingLogClient.getAttachment(requestContext, additionalPayloadEntry.getId());
                    break;
                case DATA_STORE_ENTRY:
                    // DATA_STORE_ENTRY entries are DataStoreEntry instances, and their headers
                    // become the message's trace properties.
                    DataStoreEntryPayload dataStoreEntryPayload = dataStoreEntriesClient.getDataStoreEntryPayload(requestContext, (DataStoreEntry) additionalPayloadEntry);
                    payload = dataStoreEntryPayload.getBody();
                    cpiReceivedMessage.setTraceMessageProperties(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(dataStoreEntryPayload.getHeaders()));
                    break;
                default:
                    break;
            }

            cpiReceivedMessage.setPayload(payload);

            updateOrderNumberIfNecessary(cpiReceivedMessage, currentMessageTitle, messageTitleToOrderNumber);
            cpiReceivedMessages.add(cpiReceivedMessage);
        }

        return cpiReceivedMessages;
    }

    /**
     * Attachments are always OUTBOUND and flagged as MPL attachments; the attachment name serves
     * as model step id and the entry date as processing date.
     */
    private CpiReceivedMessage buildCpiReceivedMessageForAttachment(
            AbstractEntity ownerEntity,
            ReceivedMessageType receivedMessageType,
            String inboundMessageId,
            String messageProcessingLogId,
            String groupId,
            String webApplicationId,
            AdditionalPayloadEntry additionalPayloadEntry,
            String uniqueMessageId
    ) {
        CpiReceivedMessage cpiReceivedMessage = new CpiReceivedMessage();
        cpiReceivedMessage.setMessageProcessingLogId(messageProcessingLogId);
        cpiReceivedMessage.setType(receivedMessageType);
        cpiReceivedMessage.setExternalId(uniqueMessageId);
        cpiReceivedMessage.setGroupId(groupId);
        cpiReceivedMessage.setWebAppId(webApplicationId);
        cpiReceivedMessage.setDirection(Direction.OUTBOUND);
        cpiReceivedMessage.setStage(MessageProcessingStage.NONE);
        cpiReceivedMessage.setOrderNum("1");
        cpiReceivedMessage.setRemoteProcessingDate(additionalPayloadEntry.getDate());
        cpiReceivedMessage.setModelStepId(additionalPayloadEntry.getModelStepId());
        cpiReceivedMessage.setActivity(additionalPayloadEntry.getActivity());
        cpiReceivedMessage.setRecordingRequestId(ownerEntity.getClass().equals(RecordingRequest.class) ? ownerEntity.getId() : null);
        cpiReceivedMessage.setTestRunId(ownerEntity.getClass().equals(TestRun.class) ? ownerEntity.getId() : null);
        cpiReceivedMessage.setMplAttachment(true);

        if (receivedMessageType.equals(ReceivedMessageType.TESTING_RESULT)) {
            cpiReceivedMessage.setInboundMessageId(inboundMessageId);
        }
        return cpiReceivedMessage;
    }

    /**
     * Returns true when the step or attachment fails the run steps filter of the owner's
     * configuration: the test configuration for a TestRun, otherwise the recording configuration
     * of an owner cast to RecordingRequest.
     */
    private boolean checkIfMessageNeedsToBeSkipped(
            AbstractEntity ownerEntity,
            TrackedObject trackedObject,
            String uniqueMessageId,
            String modelStepId,
            String activity
    ) {
        if (ownerEntity instanceof TestRun) {
            TestRun testRun = (TestRun) ownerEntity;
            IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

            if (!CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(usedTestConfiguration, trackedObject, modelStepId, activity)) {
                log.debug("Message with key {} is skipped because step {}|{} is ignored", uniqueMessageId, modelStepId, activity);
                return true;
            }
        } else {
            RecordingRequest recordingRequest = (RecordingRequest) ownerEntity;
            IntegrationObject.RecordingConfiguration usedRecordingConfiguration = recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();
            if (!CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(usedRecordingConfiguration, trackedObject, modelStepId, activity)) {
                log.debug("Message with key {} is skipped because step {}|{} is ignored", uniqueMessageId, modelStepId, activity);
                return true;
            }
        }

        return false;
    }

    /**
     * With the flag set, an inbound message gets its order number resolved from the application
     * message id and does not advance the per-title counter; every other message goes through the
     * counter.
     */
    private void updateOrderNumberIfNecessary(
            CpiReceivedMessage cpiReceivedMessage,
            String currentMessageTitle,
            Map<String, Integer> messageTitleToOrderNumber,
            boolean initInboundMessageOrderNumberFromSapApplicationId
    ) {
        if (shouldInitializeInboundOrderNumberFromSapApplicationId(initInboundMessageOrderNumberFromSapApplicationId, cpiReceivedMessage)) {
            String sapApplicationId = cpiReceivedMessage.getSapApplicationId();
            cpiReceivedMessage.setOrderNum(ExternalBaselineOrderNumberResolver.resolveFromSapApplicationId(sapApplicationId));
            return;
        }

        updateOrderNumberIfNecessary(cpiReceivedMessage, currentMessageTitle, messageTitleToOrderNumber);
    }

    /**
     * The first occurrence of a title gives 1 and each repeat adds one, so three steps with the
     * same title get "1", "2" and "3".
     */
    private void updateOrderNumberIfNecessary(CpiReceivedMessage cpiReceivedMessage, String currentMessageTitle, Map<String, Integer> messageTitleToOrderNumber) {
        Integer orderNumber = messageTitleToOrderNumber.get(currentMessageTitle);
        if (orderNumber == null) {
            orderNumber = 1;
        } else {
            orderNumber++;
        }
        messageTitleToOrderNumber.put(currentMessageTitle, orderNumber);
        cpiReceivedMessage.setOrderNum(String.valueOf(orderNumber));
    }

    /**
     * The root id alone when both ids match, otherwise for example "M1, correlated message M2".
     */
    private String buildTraceForMplId(String rootMplId, String currentMplId) {
        if (StringUtils.equals(rootMplId, currentMplId)) {
            return rootMplId;
        }

        return "%s, correlated message %s".formatted(rootMplId, currentMplId);
    }

    /**
     * For example "5 (Step1|send|b1|FlowA)", followed by " with indexes 2|||" when the split index
     * is 2 and the other indexes are empty.
     */
    private String buildTraceForCpiReceivedMessage(CpiReceivedMessage cpiReceivedMessage) {
        StringBuilder traceBuilder = new StringBuilder();

        traceBuilder.append("%d (%s|%s|%s|%s)".formatted(
                cpiReceivedMessage.getChildCount(),
                cpiReceivedMessage.getModelStepId(),
                cpiReceivedMessage.getActivity(),
                cpiReceivedMessage.getBranchId(),
                cpiReceivedMessage.getIflowTechnicalName()
        ));

        if (
                cpiReceivedMessage.getSplitIndex() != null
                || cpiReceivedMessage.getMulticastIndex() != null
                || StringUtils.isNotBlank(cpiReceivedMessage.getGarravanSplitIndex())
                || StringUtils.isNotBlank(cpiReceivedMessage.getGarravanMulticastIndex())
        ) {
            traceBuilder.append(" with indexes %s|%s|%s|%s".formatted(
                    ObjectUtils.defaultIfNull(cpiReceivedMessage.getSplitIndex(), ""),
                    ObjectUtils.defaultIfNull(cpiReceivedMessage.getMulticastIndex(), ""),
                    ObjectUtils.defaultIfNull(cpiReceivedMessage.getGarravanSplitIndex(), ""),
                    ObjectUtils.defaultIfNull(cpiReceivedMessage.getGarravanMulticastIndex(), "")
            ));
        }

        return traceBuilder.toString();
    }

    /**
     * Builds a front-end link such as
     * ".../index.html#/message-monitor/SYS/rt1-all-default?dateFrom=...&dateTo=...&runtime=rt1&iflowNames=A,B".
     * The runtime parameter is added whenever the id is not null, while the path segment uses it
     * only when it is not blank, so an empty id gives "all-default" with "runtime=".
     */
    private String buildUrlToMessageMonitor(Agent agent, String runtimeLocationId, Date boundDate, Set<String> iFlowTechnicalNamesInvolvedToPolling) {
        List<String> queryParts = new ArrayList<>();

        queryParts.add("dateFrom=" + boundDate.getTime());
        queryParts.add("dateTo=" + System.currentTimeMillis());
        if (runtimeLocationId != null) {
            queryParts.add("runtime=" + runtimeLocationId);
        }
        queryParts.add("iflowNames=" + String.join(",", iFlowTechnicalNamesInvolvedToPolling));

        return "%s/index.html#/message-monitor/%s/%s?%s".formatted(
                garravanToolFrontendUrl,
                agent.getSystemId(),
                (StringUtils.isNotBlank(runtimeLocationId) ? runtimeLocationId + "-all-default" : "all-default"),
                String.join("&", queryParts)
        );
    }

    /**
     * True only for INBOUND messages when the integration object flag is set.
     */
    private boolean shouldInitializeInboundOrderNumberFromSapApplicationId(
            boolean initInboundMessageOrderNumberFromSapApplicationId,
            CpiReceivedMessage cpiReceivedMessage
    ) {
        return initInboundMessageOrderNumberFromSapApplicationId && cpiReceivedMessage.getDirection() == Direction.INBOUND;
    }
}
