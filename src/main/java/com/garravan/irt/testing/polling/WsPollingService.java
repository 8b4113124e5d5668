/*
 * Builds, tracks and closes polling requests that fetch messages for unfinished recording requests
 * and test runs, keeping their shared state in Hazelcast structures. A global request is split
 * into one agent request per agent and one integration-object request per integration object;
 * object requests live in the polling cache, and global requests live in the
 * "globalPollingRequests" map. Two maps keyed by integration object id hold the id of the global
 * request that currently claims that object, so a later request over the same object is marked as
 * skipped or duplicate. Per-agent Camel scheduler routes feed the prepare route,
 * pollingForIntegrationObjects dispatches one object to a platform service, and the aggregate,
 * merge and summarize methods roll statuses up. A second flow counts sent messages per test run in
 * "automaticMessagePollingRequests" and starts polling once a run has sent everything, parking
 * runs whose message processing logs are not finished.
 */
package com.garravan.irt.testing.polling;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.integrationobjectanalyzer.IntegrationObjectValidationResult;
import com.garravan.irt.common.model.integrationobjectanalyzer.Severity;
import com.garravan.irt.common.model.integrationobjectanalyzer.ValidationType;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.initialization.IntegrationObjectModelInitializationService;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.polling.cpi.B2BScenarioPollingService;
import com.garravan.irt.testing.polling.cpi.CpiWsPollingService;
import com.garravan.irt.testing.polling.cpi.dto.DelayedPollingEntity;
import com.garravan.irt.testing.polling.cpi.dto.MplStatusCheckResult;
import com.garravan.irt.testing.polling.exception.PollingProcessRegistrationException;
import com.garravan.irt.testing.polling.model.AbstractEntityPollingRequest;
import com.garravan.irt.testing.polling.model.AdviceEntity;
import com.garravan.irt.testing.polling.model.AgentPollingRequest;
import com.garravan.irt.testing.polling.model.AutomaticMessagePollingRequest;
import com.garravan.irt.testing.polling.model.CheckMessagesRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.garravan.irt.testing.polling.pi.ProWsPollingService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.testing.testmessagesending.application.dto.SplitTestRunIdsResult;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.annotation.PostConstruct;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@SuppressWarnings("Duplicates")
@Service
@Slf4j
public class WsPollingService extends WsPollingCommonService {

    /**
     * Inclusive upper bound on the message count of the only recording request or test run below
     * which debug mode is switched on automatically. For example, a recording request expecting 10
     * messages gets debug mode, and one expecting 11 keeps whatever the caller asked for.
     */
    private static final int MAX_MESSAGE_GROUPS_FOR_DEFAULT_DEBUG_MODE = 10;

    private final OrganizationDao organizationDao;
    private final AgentMapper agentMapper;
    private final TestRunMapper testRunMapper;
    /**
     * This DAO is also passed to the base class. It is kept here for the not-received counts and
     * the result lookups in initTestRuns.
     */
    private final TestRunResultDao testRunResultDao;
    private final TestRunDao testRunDao;

    private final MessageRunDao messageRunDao;
    private final AgentDao agentDao;
    private final ProWsPollingService proWsPollingService;
    private final CpiWsPollingService cpiWsPollingService;
    private final B2BScenarioPollingService b2BScenarioPollingService;
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final PropertyMapper propertyMapper;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Holds the per-agent scheduler routes that updateWsPollingRoute adds and cancelScheduling
     * stops and removes.
     */
    private final CamelContext camelContext;
    /**
     * Hazelcast-backed idempotent repository used by every scheduler route. When the same agent
     * and fire minute reach the route more than once, only the first exchange continues to the
     * prepare route.
     */
    private final HazelcastIdempotentRepository repository;
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    private final MessageProcessingLogClient messageProcessingLogClient;

    /**
     * Some dependencies, such as the message mapper, the recording request DAO and the polling
     * cache, are only forwarded to the base-class constructor and are not stored as fields of this
     * class.
     */
    public WsPollingService(
        OrganizationDao organizationDao,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        TestRunDao testRunDao,
        MessageRunDao messageRunDao,
        AgentDao agentDao,
        AgentMapper agentMapper,
        TestRunMapper testRunMapper,
        ProWsPollingService proWsPollingService,
        CpiWsPollingService cpiWsPollingService,
        B2BScenarioPollingService b2BScenarioPollingService,
        IntegrationObjectSearchService integrationObjectSearchService,
        IntegrationObjectModelInitializationService integrationObjectModelInitializationService,
        MessageMapper messageMapper,
        AgentSearchService agentSearchService,
        RecordingRequestService recordingRequestService,
        PropertyMapper propertyMapper,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        RequestContextCreationService requestContextCreationService,
        @Qualifier("wsPollingIdempotentRepository") HazelcastIdempotentRepository repository,
        EdgeIntegrationCellService edgeIntegrationCellService,
        MessageProcessingLogClient messageProcessingLogClient
    ) {
        super(messageMapper, recordingRequestDao, messageDao, testRunResultDao, integrationObjectPollingCache, hazelcastInstance);
        this.organizationDao = organizationDao;
        this.testRunResultDao = testRunResultDao;
        this.testRunDao = testRunDao;
        this.messageRunDao = messageRunDao;
        this.agentDao = agentDao;
        this.agentMapper = agentMapper;
        this.testRunMapper = testRunMapper;
        this.proWsPollingService = proWsPollingService;
        this.cpiWsPollingService = cpiWsPollingService;
        this.b2BScenarioPollingService = b2BScenarioPollingService;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.integrationObjectModelInitializationService = integrationObjectModelInitializationService;
        this.agentSearchService = agentSearchService;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.propertyMapper = propertyMapper;
        this.camelContext = camelContext;
        this.requestContextCreationService = requestContextCreationService;
        this.repository = repository;
        this.messageProcessingLogClient = messageProcessingLogClient;
    }

    /**
     * Runs once after construction and installs a scheduler route for the agents of every active
     * organization, limited to the platforms that support WS polling. A failure for one
     * organization, including an ApplicationException from cancelScheduling, is caught and logged,
     * and the loop moves on to the next organization. The exception itself is not passed to the
     * logger.
     */
    @PostConstruct
    private void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForWsPolling());
                List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    // Decentral adapter engine agents get no route of their own.
                    // pollingForIntegrationObjects finds them by adapter engine name from the main
                    // agent of the integration object instead.
                    if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                        continue;
                    }
                    updateWsPollingRoute(agent);
                }
            } catch (Exception e) {
                log.error("Cannot initialize Ws Polling Route for organization {}", organizationId);
            }
        }
    }

    /**
     * Builds a three-level request tree, global to agent to integration object, from the recording
     * request ids, test run ids and testing-template run ids in the request. It loads the entities
     * and their integration objects, groups the objects by agent, and asks both skip helpers
     * whether each object still has anything to poll. Objects already claimed in the per-object
     * Hazelcast maps are skipped, and the claiming global id is recorded as covering. When nothing
     * remains, the request's registration strategy decides between storing, returning unregistered
     * or throwing. Otherwise the object requests go to the polling cache and the global request
     * goes into "globalPollingRequests".
     */
    public GlobalPollingRequest createAndRegisterGlobalPollingRequest(CheckMessagesRequest request, String organizationId, String username) {
        log.debug("#createAndRegisterGlobalPollingRequest: request={}, organizationId={}, username={}", request, organizationId, username);
        Map<String, IntegrationObject> integrationObjectMap = new HashMap<>();
        Map<String, List<RecordingRequest>> agentObjectIdToRecordingRequests = new HashMap<>();

        if (CollectionUtils.isNotEmpty(request.getRecordingRequestIds())) {
            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setRecordingRequestIds(request.getRecordingRequestIds());
            List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria);
            // Fills integrationObjectMap with the objects the recordings point at. initTestRuns
            // fills the same map later using putIfAbsent, so an object referenced by both a
            // recording and a test run appears once, as the instance loaded first.
            initRecordingRequests(recordingRequests, integrationObjectMap, organizationId);
            // Multimap from the integration object id of each recording request to its recordings.
            // The recording skip helper reads it by object id.
            agentObjectIdToRecordingRequests.putAll(Utils.buildMultiValueMapFromList(
                recordingRequests,
                RecordingRequest::getAgentObjectId,
                RecordingRequest::getSelf
            ));
        }

        Map<String, List<TestRun>> testObjectIdToTestRuns = new HashMap<>();

        if (CollectionUtils.isNotEmpty(request.getTestRunIds()) || CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds())) {
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestRunIds(CollectionUtils.isNotEmpty(request.getTestRunIds()) ? request.getTestRunIds() : null);
            testRunSearchCriteria.setTestingTemplateRunIds(CollectionUtils.isNotEmpty(request.getTestingTemplateRunIds()) ? request.getTestingTemplateRunIds() : null);
            // Only REGRESSION test runs are polled directly here. Baseline runs reach polling
            // through their recording requests, which prepareGlobalPollingRequest adds for them.
            testRunSearchCriteria.setTestCaseType(TestCaseType.REGRESSION);
            List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria);
            initTestRuns(testRuns, integrationObjectMap, organizationId);
            testObjectIdToTestRuns = Utils.buildMultiValueMapFromList(
                testRuns,
                TestRun::getTestObjectId,
                TestRun::getSelf
            );
        }

        // The agents are looked up only by the ids owning a loaded object, and only for the WS
        // polling platforms. Objects belonging to agents on other platforms therefore never enter
        // the tree.
        Map<String, List<IntegrationObject>> agentIdToIntegrationObjects = Utils.buildMultiValueMapFromList(
            new ArrayList<>(integrationObjectMap.values()),
            IntegrationObject::getAgentId,
            IntegrationObject::getSelf
        );
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIdToIntegrationObjects.keySet()));
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForWsPolling());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

        // Claim maps from integration object id to the owning global request id, kept separately
        // for the recording side and the test run side. Each skip helper writes to its own map
        // only when it finds work, and pollingForIntegrationObjects clears the entries in its
        // finally block.
        IMap<String, String> integrationObjectPollingRequestWithRecordingsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithRecordingsMap");
        IMap<String, String> integrationObjectPollingRequestWithTestRunsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithTestRunsMap");

        GlobalPollingRequest globalPollingRequest = new GlobalPollingRequest(
            UUID.randomUUID().toString(),
            organizationId,
            username
        );
        globalPollingRequest.setIgnoreMessagesCache(request.isIgnoreMessagesCache());

        List<IntegrationObjectPollingRequest> preparedIntegrationObjectPollingRequests = new ArrayList<>();

        // Stays true until at least one agent has an object with work. It decides between the
        // skipped branch and the registration branch after the loop.
        boolean skipPolling = true;
        for (Agent agent : agents) {
            AgentPollingRequest agentPollingRequest = new AgentPollingRequest(globalPollingRequest.getPollingRequestId(), agent);
            // The new polling strategy flag is read only for PRO agents. For other agents it keeps
            // its default, which is still copied onto every object request below.
            if (agent.getPlatform().equals(Platform.PRO)) {
                agentPollingRequest.setUseNewPollingStrategyForProRegressionTestRuns(agent.getDeserializedAdditionalData().isUseNewPollingStrategyForProRegressionTestRuns());
            }
            agentPollingRequest.setIgnoreMessagesCache(globalPollingRequest.isIgnoreMessagesCache());
            globalPollingRequest.getAgentPollingRequests().add(agentPollingRequest);
            boolean skipCurrentAgentPolling = true;
            // The agents were searched by exactly the keys of this map, so every returned agent
            // has an entry and the list is not null.
            for (IntegrationObject integrationObject : agentIdToIntegrationObjects.get(agent.getId())) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = new IntegrationObjectPollingRequest(globalPollingRequest.getPollingRequestId(), integrationObject);
                integrationObjectPollingRequest.setDebugMode(request.isDebugMode());
                integrationObjectPollingRequest.setUseNewPollingStrategyForProRegressionTestRuns(agentPollingRequest.isUseNewPollingStrategyForProRegressionTestRuns());
                if (agent.getPlatform().equals(Platform.PRO)) {
                    ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                    // Narrows polling to the message interfaces configured on the object. Leaving
                    // the setting untouched when the list is empty lets the PRO service fall back
                    // to its own default.
                    if (CollectionUtils.isNotEmpty(proIntegrationObjectData.getDeserializedAdditionalData().getMessageInterfacesWhichShouldBePolled())) {
                        integrationObjectPollingRequest.setMessageInterfacesWhichShouldBePolled(proIntegrationObjectData.getDeserializedAdditionalData().getMessageInterfacesWhichShouldBePolled());
                    }
                    // When the object points at a related wildcard ico, that object is loaded with
                    // its object data and attached as a related object. The PRO polling service
                    // receives it through the object data.
                    if (proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco() != null) {
                        IntegrationObjectSearchCriteria wildcardIcoSearchCriteria = new IntegrationObjectSearchCriteria(integrationObject.getOrganizationId());
                        wildcardIcoSearchCriteria.setIntegrationObjectIds(Collections.singletonList(proIntegrationObjectData.getDeserializedAdditionalData().getRelatedWildcardIco()));
                        wildcardIcoSearchCriteria.setInitObjectData(true);
                        proIntegrationObjectData.setRelatedObjects(integrationObjectSearchService.searchByCriteria(wildcardIcoSearchCriteria, false));
                    }
                }
                integrationObjectPollingRequest.setIgnoreMessagesCache(agentPollingRequest.isIgnoreMessagesCache());
                // Both helpers always run, recordings first. Each one appends its child requests
                // to the object request and claims the object in its own map only if it found
                // work. An object therefore counts as skipped only when neither side has anything
                // left.
                boolean skipCurrentIntegrationObjectPollingAndRecordingPollingRequest = skipCurrentIntegrationObjectAndRecordingPollingRequestsIfNecessary(
                    globalPollingRequest, agentObjectIdToRecordingRequests, integrationObjectPollingRequestWithRecordingsMap, integrationObjectPollingRequest
                );
                boolean skipCurrentIntegrationObjectPollingAndTestRunPollingRequest = skipCurrentIntegrationObjectAndTestRunPollingRequestsIfNecessary(
                    globalPollingRequest, testObjectIdToTestRuns, integrationObjectPollingRequestWithTestRunsMap, integrationObjectPollingRequest
                );

                if (skipCurrentIntegrationObjectPollingAndRecordingPollingRequest && skipCurrentIntegrationObjectPollingAndTestRunPollingRequest) {
                    integrationObjectPollingRequest.setFinished(true);
                    integrationObjectPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                    integrationObjectPollingRequest.setReason("Integration object doesn't have any unfinished recording/testing results to poll.");
                } else {
                    integrationObjectPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                    // Default debug mode applies only when the whole request covers exactly one
                    // agent with exactly one object. For example, two objects under one agent
                    // leave debug mode as the caller set it.
                    if (agents.size() == 1 && agentIdToIntegrationObjects.get(agent.getId()).size() == 1) {
                        enableDebugModeByDefaultIfNeeds(integrationObjectPollingRequest);
                    }
                    skipCurrentAgentPolling = false;
                }
                preparedIntegrationObjectPollingRequests.add(integrationObjectPollingRequest);
                agentPollingRequest.getIntegrationObjectPollingRequestIds().add(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId());

            }
            // The covering list belongs to the global request and grows across all agents handled
            // so far. An agent with nothing to poll is marked SKIPPED_AS_DUPLICATE, and left
            // unfinished, as soon as any earlier object in this request was found claimed
            // elsewhere.
            if (skipCurrentAgentPolling) {
                if (CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds())) {
                    agentPollingRequest.setStatus(WsPollingStatus.SKIPPED_AS_DUPLICATE);
                } else {
                    agentPollingRequest.setFinished(true);
                    agentPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                    agentPollingRequest.setReason("Agent system doesn't have any unfinished recording/testing results to poll.");
                }
            } else {
                agentPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                skipPolling = false;
            }
        }
        if (skipPolling) {
            // A duplicate-only request stays unfinished and gets no end time. A request with truly
            // nothing left is closed at once, with its duration taken from the start time set when
            // it was created.
            boolean isPollingSkippedAsDuplicate = CollectionUtils.isNotEmpty(globalPollingRequest.getCoveringGlobalPollingRequestIds());
            if (isPollingSkippedAsDuplicate) {
                globalPollingRequest.setStatus(WsPollingStatus.SKIPPED_AS_DUPLICATE);
            } else {
                globalPollingRequest.setFinished(true);
                globalPollingRequest.setEndTime(new Date());
                globalPollingRequest.setDuration(globalPollingRequest.getEndTime().getTime() - globalPollingRequest.getStartTime().getTime());
                globalPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                globalPollingRequest.setReason("Unfinished objects for polling were not found.");
            }
            // In this branch every helper returned true, so no claim was written to either map,
            // and dropping the tree through DO_NOT_REGISTER or THROW_AN_ERROR leaves no claim
            // behind. REGISTER stores the skipped tree anyway, so the caller can look up its
            // status later.
            switch (request.getSkippedGlobalPollingRequestsRegistrationStrategy()) {
                case REGISTER -> {
                    log.debug("Registering skipped polling {} for request {}", globalPollingRequest.getPollingRequestId(), request);
                    preparedIntegrationObjectPollingRequests.forEach(integrationObjectPollingCache::save);
                    IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
                    updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
                }
                case DO_NOT_REGISTER -> log.debug("Skipping registration of skipped polling {} for request {}", globalPollingRequest.getPollingRequestId(), request);
                case THROW_AN_ERROR -> {
                    String message;
                    if (isPollingSkippedAsDuplicate) {
                        message = "Polling is not started because there is already a started polling requests with same objects in progress";
                    } else {
                        message = "Polling was already completed for all selected objects";
                    }
                    throw new PollingProcessRegistrationException(message);
                }
            }
        } else {
            // The object requests are saved to the cache before the global request is published.
            // Readers that find the global id can then resolve every object request id listed
            // under its agents.
            globalPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
            preparedIntegrationObjectPollingRequests.forEach(integrationObjectPollingCache::save);
            IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
            updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
        }
        return globalPollingRequest;
    }

    /**
     * Removes the agent's current scheduler route first and then adds a new one, but only for a
     * non-virtual agent with prod WS polling enabled. When the additional data is null, nothing is
     * touched and any existing route stays. A blank cron falls back to "0 0 * * * *", a six-field
     * expression with a seconds field, before SchedulerUtils converts it. An error from
     * cancelScheduling is not caught here and reaches the caller.
     */
    public void updateWsPollingRoute(Agent agent) {
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();

        if (deserializedAdditionalData != null) {
            cancelScheduling(agentId);

            if (agent.isVirtual() || !deserializedAdditionalData.isProdWsPollingEnabled()) {
                return;
            }

            String cronExpression = deserializedAdditionalData.getPoolingCronExpression();
            if (StringUtils.isBlank(cronExpression)) {
                cronExpression = "0 0 * * * *";
            }
            cronExpression = SchedulerUtils.parseCronExpression(cronExpression);
            try {
                // validateExpression throws ParseException for an invalid cron, and that is
                // logged. Because the old route was already removed above, an agent with an
                // invalid cron is left with no scheduled route at all.
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(createWsPollingScheduledRouter(agentId, cronExpression));
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    /**
     * Entry point of the scheduled flow, with the agent id coming from the route header. It
     * collects the agent's started recording requests that have no test run, plus the unfinished
     * test runs started within the timeout window. Baseline runs are converted into their
     * recording requests. With nothing found, it returns a finished SKIPPED request that is stored
     * nowhere. Otherwise it delegates with DO_NOT_REGISTER, so a tick whose objects are all
     * covered by another request returns an unregistered tree instead of throwing.
     */
    public GlobalPollingRequest prepareGlobalPollingRequest(@Header("agentId") String agentId) {
        log.debug("prepareGlobalPollingRequest(String agentId): {}", agentId);

        Agent agent = agentMapper.getById(agentId);

        List<String> recordingRequestIds = recordingRequestDao.selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agentId);

        Property testRunTimeoutProperty = propertyMapper.getByAgentIdAndName(agentId, "testRunTimeout");
        // The window defaults to one hour. A "testRunTimeout" property of "6" widens it to runs
        // since six hours ago. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which leaves this method uncaught.
        int testRunTimeout = 1;
        if (testRunTimeoutProperty != null && StringUtils.isNotBlank(testRunTimeoutProperty.getValue())) {
            testRunTimeout = Integer.parseInt(testRunTimeoutProperty.getValue());
        }
        Date leftBoundDate = DateUtils.addHours(new Date(), -testRunTimeout);
        List<TestRun> testRuns = testRunMapper.selectByAgentIdAndLeftBoundDate(agentId, leftBoundDate);
        List<String> testRunIds = new ArrayList<>();
        List<String> baselineTestRunIds = new ArrayList<>();
        // Only UNFINISHED runs count. BASELINE runs go to a separate list because they are polled
        // through the recording requests bound to them, not as test runs.
        testRuns
            .stream()
            .filter(testRun -> testRun.getStatus() == TestRunStatus.UNFINISHED)
            .forEach(testRun -> {
                if (TestCaseType.BASELINE.equals(testRun.getTestCaseType())) {
                    baselineTestRunIds.add(testRun.getId());
                } else {
                    testRunIds.add(testRun.getId());
                }
            });

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(agent.getOrganizationId());
        recordingRequestSearchCriteria.setTestRunIds(baselineTestRunIds);
        List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false);
        List<String> recordingRequestIdsForBaselineTestRuns = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
        // Recording requests of baseline runs are merged into the same id list as the agent's
        // standalone started recording requests, so both kinds go through the recording side of
        // the skip logic.
        recordingRequestIds.addAll(recordingRequestIdsForBaselineTestRuns);
        if (CollectionUtils.isEmpty(recordingRequestIds) && CollectionUtils.isEmpty(testRunIds)) {
            log.debug("Not found any recordingRequests and testRun for which necessary to check messages. Agent id = {}", agentId);
            GlobalPollingRequest globalPollingRequest = new GlobalPollingRequest(
                UUID.randomUUID().toString(),
                agent.getOrganizationId(),
                "SYSTEM"
            );
            globalPollingRequest.setFinished(true);
            globalPollingRequest.setEndTime(new Date());
            globalPollingRequest.setDuration(globalPollingRequest.getEndTime().getTime() - globalPollingRequest.getStartTime().getTime());
            globalPollingRequest.setStatus(WsPollingStatus.SKIPPED);
            globalPollingRequest.setReason("Unfinished objects for polling were not found.");
            return globalPollingRequest;
        }
        // Passes no testing-template run ids. The two false flags are kept as they are and, in the
        // registration method, feed the messages-cache setting and the debug-mode setting of the
        // new request.
        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
            recordingRequestIds,
            testRunIds,
            null,
            false,
            false,
            CheckMessagesRequest.SkippedGlobalPollingRequestsRegistrationStrategy.DO_NOT_REGISTER
        );
        return createAndRegisterGlobalPollingRequest(
            checkMessagesRequest,
            agent.getOrganizationId(),
            "SYSTEM"
        );
    }

    /**
     * Runs polling for one object request taken from the polling cache. It picks the agent that
     * has to do the polling and dispatches to the PRO, CPI or B2B scenario service. Any Throwable
     * from the dispatch is logged and stored as the error message of the instance loaded at the
     * start. The finally block then releases this request's claims, rereads the cached request,
     * updates statuses, finishes recordings if needed, adds advice entries and sets the flags for
     * completed polling.
     */
    public void pollingForIntegrationObjects(String integrationObjectPollingRequestId) {
        log.debug("#pollingForIntegrationObjects(String integrationObjectPollingRequestId): {}", integrationObjectPollingRequestId);

        // The id must exist in the cache. This lookup runs before the try, so if it fails, none of
        // the cleanup in the finally block runs.
        IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
        IntegrationObject integrationObject = initialIntegrationObjectPollingRequest.getIntegrationObject();
        if (log.isTraceEnabled()) {
            log.trace("#pollingForIntegrationObjects(IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest): {}", initialIntegrationObjectPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#pollingForIntegrationObjects(IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest). ownerId: {}, integration object id: {}", initialIntegrationObjectPollingRequest.getOwnerGlobalPoolingRequestId(), integrationObject.getId());
        }

        Agent agent = agentDao.getById(integrationObject.getAgentId());

        String integrationObjectId = integrationObject.getId();

        try {
            try {
                // Only PRO and CPI are dispatched. Any other platform polls nothing but still goes
                // through the finally block.
                switch (agent.getPlatform()) {
                    case PRO:

                        String adapterEngineName = null;
                        // RECEIVER_DETERMINATION objects have no sender channel, so the adapter
                        // engine name stays null and the main agent polls.
                        if (!IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
                            ChannelInfo senderChannel = integrationObject.
                                getConcreteObjectData(ProIntegrationObjectData.class)
                                .getDeserializedAdditionalData()
                                .getSenderChannel();
                            adapterEngineName = senderChannel.getAdapterEngineName();
                        }
                        // With an adapter engine name set, the polling agent is chosen as follows.
                        // If there are test runs, only the first run's stored system id decides:
                        // the decentral agent found by engine name, the main agent, or any other
                        // agent of the organization with that system id. For example, a run
                        // executed on the main agent's system is polled by the main agent even
                        // though the channel sits on a decentral engine. An unknown system id
                        // throws IllegalStateException, which the catch below records.
                        if (StringUtils.isNotEmpty(adapterEngineName)) {
                            Agent agentToUseInThePolling = null;
                            Agent decentralAgent = agentSearchService.getDecentralAgent(adapterEngineName, agent.getId(), agent.getOrganizationId(), false);
                            if (CollectionUtils.isNotEmpty(initialIntegrationObjectPollingRequest.getTestRunPollingRequests())) {
                                TestRunPollingRequest testRunPollingRequest = initialIntegrationObjectPollingRequest.getTestRunPollingRequests().get(0);
                                String systemIdOfAgentWhereTestCaseWasExecuted = testRunPollingRequest
                                    .getTestRun()
                                    .getDeserializedAdditionalData()
                                    .getSystemIdOfAgentToConnect();
                                if (systemIdOfAgentWhereTestCaseWasExecuted.equals(decentralAgent.getSystemId())) {
                                    agentToUseInThePolling = decentralAgent;
                                } else if (systemIdOfAgentWhereTestCaseWasExecuted.equals(agent.getSystemId())) {
                                    agentToUseInThePolling = agent;
                                } else {
                                    agentToUseInThePolling = agentMapper.getBySystemIdAndOrganizationId(systemIdOfAgentWhereTestCaseWasExecuted, agent.getOrganizationId());
                                    if (agentToUseInThePolling == null) {
                                        throw new IllegalStateException(String.format("Couldn't find agent with system id %s", systemIdOfAgentWhereTestCaseWasExecuted));
                                    }
                                }
                            } else {
                                // With no test runs, meaning the object has only recording
                                // requests, the decentral agent found by engine name always does
                                // the polling.
                                agentToUseInThePolling = decentralAgent;
                            }
                            proWsPollingService.checkAndPollMessages(agentToUseInThePolling, initialIntegrationObjectPollingRequest);
                        } else {
                            proWsPollingService.checkAndPollMessages(agent, initialIntegrationObjectPollingRequest);
                        }
                        break;
                    case CPI:
                        // B2B scenario objects use their own polling service. Every other CPI
                        // object type goes to the general CPI service.
                        if (integrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO) {
                            b2BScenarioPollingService.checkAndPollMessages(agent, initialIntegrationObjectPollingRequest);
                        } else {
                            cpiWsPollingService.checkAndPollMessages(agent, initialIntegrationObjectPollingRequest);
                        }
                        break;
                }
                log.debug("Polling for integration object with id {} has been processed.", integrationObjectId);
            } catch (Throwable ex) {
                // CamelExecutionException only wraps the real error, so its cause is what gets
                // logged and stored as the error message.
                Throwable exceptionToLog = ex;
                if (ex instanceof CamelExecutionException) {
                    exceptionToLog = ex.getCause();
                }
                log.error("Error occurred while processing integration object polling request: " + initialIntegrationObjectPollingRequest + ". Cause: " + exceptionToLog.getMessage(), exceptionToLog);
                initialIntegrationObjectPollingRequest.setErrorMessage(exceptionToLog.getMessage());
            }
        } finally {
            // Claims are released before the status updates and in separate try blocks. A failure
            // while removing one entry therefore does not keep the other object claimed, and does
            // not stop the updates that follow. Each entry is removed only if this request's
            // global id still holds it.
            IMap<String, Object> integrationObjectPollingRequestWithRecordingsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithRecordingsMap");
            try {
                removeIntegrationObjectPollingRequestFromMap(integrationObjectPollingRequestWithRecordingsMap, initialIntegrationObjectPollingRequest);
            } catch (Throwable ex) {
                log.error("Couldn't process removing of " + integrationObjectId + " integration object from integrationObjectPollingRequestWithRecordingsMap: " + ex.getMessage(), ex);
            }
            IMap<String, Object> integrationObjectPollingRequestWithTestRunsMap = hazelcastInstance.getMap("integrationObjectPollingRequestWithTestRunsMap");
            try {
                removeIntegrationObjectPollingRequestFromMap(integrationObjectPollingRequestWithTestRunsMap, initialIntegrationObjectPollingRequest);
            } catch (Throwable ex) {
                log.error("Couldn't process removing of " + integrationObjectId + " integration object from integrationObjectPollingRequestWithTestRunsMap: " + ex.getMessage(), ex);
            }
            try {
                // Rereads the request from the cache instead of reusing the initial instance, so
                // the status update and the advice work on whatever is cached for this id at the
                // end of polling.
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                updateStatuses(integrationObjectPollingRequest);
                finishRecordingRequestIfNecessary(integrationObjectPollingRequest);
                buildAdviceListForIntegrationObject(agent, integrationObjectPollingRequest);
                // Uses the initial instance, whose child requests carry the statuses and polled
                // counts that initFlagAtLeastOnePollingWasCompleted checks.
                initFlagAtLeastOnePollingWasCompleted(initialIntegrationObjectPollingRequest);
            } catch (Throwable ex) {
                // Only the object id is logged here. The exception is not passed to the logger.
                log.error("Couldn't update integrationObjectPollingRequestsMap properly for integration object {}", integrationObjectId);
            }
        }
    }

    /**
     * Marks the agent request finished only when every object request listed under it is finished
     * in the cache. Ids missing from the cache are logged and skipped, so they never hold the
     * agent back. An empty id list therefore finishes the agent at once. Any exception sets ERROR
     * with a message and returns early.
     */
    public AgentPollingRequest aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest): {}", agentPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#aggregateResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest). ownerId: {}, agent id: {}", agentPollingRequest.getOwnerGlobalPoolingRequestId(), agentPollingRequest.getAgent().getId());
        }

        boolean allIntegrationObjectPollingRequestsAreFinished = true;
        boolean allIntegrationObjectPollingRequestsAreChecked = false;

        try {
            for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
                IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
                if (integrationObjectPollingRequest == null) {
                    log.error("Unexpected state. Can't find integrationObjectPollingRequest in the cache by id {}", integrationObjectPollingRequestId);
                    continue;
                }
                if (integrationObjectPollingRequest.isFinished()) {
                    continue;
                }
                allIntegrationObjectPollingRequestsAreFinished = false;
            }
            allIntegrationObjectPollingRequestsAreChecked = true;
        } catch (Throwable ex) {
            String errorMessage = String.format("Error occurred while aggregating agent polling request results. Request: %s. Error: %s", agentPollingRequest, ExceptionUtils.getMessage(ex));
            log.error(errorMessage, ex);
            agentPollingRequest.setStatus(WsPollingStatus.ERROR);
            agentPollingRequest.setErrorMessage(errorMessage);
            return agentPollingRequest;
        } finally {
            // The finally block also runs on the error path. There the checked flag is still
            // false, so an errored agent request is never marked finished here.
            if (allIntegrationObjectPollingRequestsAreChecked && allIntegrationObjectPollingRequestsAreFinished) {
                agentPollingRequest.setFinished(true);
            }
        }
        return agentPollingRequest;
    }

    /**
     * Looks up the owning global request in the map and, for the stored agent entry with the same
     * agent id, decides the final status. A stored NEED_TO_CANCEL or CANCELED gives the passed
     * request CANCELED, and anything else gives COMPLETED. The global request read from the map is
     * then written back through the base-class updateGlobalPollingRequestsMap. A missing global
     * request or any other failure is only logged.
     */
    public void mergeResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#mergeResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest): {}", agentPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#mergeResultsForAgentPollingRequest(AgentPollingRequest agentPollingRequest). ownerId: {}, agent id: {}", agentPollingRequest.getOwnerGlobalPoolingRequestId(), agentPollingRequest.getAgent().getId());
        }

        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");
        try {
            GlobalPollingRequest globalPollingRequest = globalPollingRequestsMap.get(agentPollingRequest.getOwnerGlobalPoolingRequestId());
            for (AgentPollingRequest oldAgentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
                if (oldAgentPollingRequest.getAgent().getId().equals(agentPollingRequest.getAgent().getId())) {
                    if (WsPollingStatus.NEED_TO_CANCEL.equals(oldAgentPollingRequest.getStatus()) || WsPollingStatus.CANCELED.equals(oldAgentPollingRequest.getStatus())) {
                        agentPollingRequest.setStatus(WsPollingStatus.CANCELED);
                    } else {
                        agentPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                    }
                }
            }
            updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
        } catch (Throwable ex) {
            String errorMessage = String.format("Error occurred while merging agent polling request results. Request: %s. Error: %s", agentPollingRequest, ExceptionUtils.getMessage(ex));
            log.error(errorMessage, ex);
        }
    }

    public void summarizePollingResultsAndUpdateGlobalRequestInTheMap(GlobalPollingRequest globalPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#summarizePollingResultsAndUpdateGlobalRequestInTheMap(GlobalPollingRequest globalPollingRequest): {}", globalPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#summarizePollingResultsAndUpdateGlobalRequestInTheMap(GlobalPollingRequest globalPollingRequest). id: {}", globalPollingRequest.getPollingRequestId());
        }

        // Cancellation is read before summarizing because summarizePollingResults overwrites the
        // status with COMPLETED once every agent has finished. For example, NEED_TO_CANCEL with
        // all agents finished becomes COMPLETED in summarize, and is turned into CANCELED just
        // below.
        boolean cancelRequested = WsPollingStatus.NEED_TO_CANCEL.equals(globalPollingRequest.getStatus()) || WsPollingStatus.CANCELED.equals(globalPollingRequest.getStatus());
        summarizePollingResults(globalPollingRequest);

        IMap<String, GlobalPollingRequest> globalPollingRequestsMap = hazelcastInstance.getMap("globalPollingRequests");

        if (cancelRequested) {
            globalPollingRequest.setStatus(WsPollingStatus.CANCELED);
        }

        updateGlobalPollingRequestsMap(globalPollingRequest, globalPollingRequestsMap);
    }

    /**
     * Does nothing for an already finished request. Otherwise it refreshes the elapsed time and
     * marks the request finished and COMPLETED, with end time and duration, only when every agent
     * request is finished. An empty agent list counts as finished.
     */
    public void summarizePollingResults(GlobalPollingRequest globalPollingRequest) {
        if (log.isTraceEnabled()) {
            log.trace("#summarizePollingResults(GlobalPollingRequest globalPollingRequest): {}", globalPollingRequest);
        } else if (log.isDebugEnabled()) {
            log.debug("#summarizePollingResults(GlobalPollingRequest globalPollingRequest). id: {}", globalPollingRequest.getPollingRequestId());
        }

        if (globalPollingRequest.isFinished()) {
            return;
        }

        globalPollingRequest.setTimePassed(new Date().getTime() - globalPollingRequest.getStartTime().getTime());

        boolean isPollingFinished = true;
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            if (!agentPollingRequest.isFinished()) {
                isPollingFinished = false;
                break;
            }
        }
        globalPollingRequest.setFinished(isPollingFinished);
        if (isPollingFinished) {
            globalPollingRequest.setStatus(WsPollingStatus.COMPLETED);
            globalPollingRequest.setEndTime(new Date());
            globalPollingRequest.setDuration(globalPollingRequest.getEndTime().getTime() - globalPollingRequest.getStartTime().getTime());
        }
    }

    /**
     * Cascades a status down the tree. At each level, only a node that is still IN_PROGRESS takes
     * the new status, but the children are visited whatever the parent's status is. Nothing is
     * written back to the map or the cache here, so callers persist the changed objects
     * themselves.
     */
    public void setStatusToGlobalPollingRequest(GlobalPollingRequest globalPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(globalPollingRequest.getStatus())) {
            globalPollingRequest.setStatus(wsPollingStatus);
        }
        for (AgentPollingRequest agentPollingRequest : globalPollingRequest.getAgentPollingRequests()) {
            setStatusToAgentPollingRequest(agentPollingRequest, wsPollingStatus);
        }
    }

    /**
     * Object requests are read from the polling cache by id. A changed status stays on the
     * returned instances unless the caller saves them.
     */
    public void setStatusToAgentPollingRequest(AgentPollingRequest agentPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(agentPollingRequest.getStatus())) {
            agentPollingRequest.setStatus(wsPollingStatus);
        }
        for (String integrationObjectPollingRequestId : agentPollingRequest.getIntegrationObjectPollingRequestIds()) {
            IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(integrationObjectPollingRequestId);
            setStatusToIntegrationObjectPollingRequest(integrationObjectPollingRequest, wsPollingStatus);
        }
    }

    /**
     * Applies the status to the test run and recording children through the same IN_PROGRESS-only
     * rule. Children that are already SKIPPED or COMPLETED keep their status.
     */
    public void setStatusToIntegrationObjectPollingRequest(IntegrationObjectPollingRequest integrationObjectPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(integrationObjectPollingRequest.getStatus())) {
            integrationObjectPollingRequest.setStatus(wsPollingStatus);
        }
        for (TestRunPollingRequest testRunPollingRequest : integrationObjectPollingRequest.getTestRunPollingRequests()) {
            setStatusToAbstractEntityPollingRequest(testRunPollingRequest, wsPollingStatus);
        }
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            setStatusToAbstractEntityPollingRequest(recordingRequestPollingRequest, wsPollingStatus);
        }
    }

    /**
     * Registers a new automatic polling request under a random id and returns that id. Only test
     * runs of CPI agents are tracked, each with a message counter starting at 0. Runs on other
     * platforms are left out and so never reach processingSentMessage's polling list.
     */
    public String registerNewAutomaticMessagePollingRequest(@Header("organizationId") String organizationId, SplitTestRunIdsResult splitTestRunIdsResult) {
        log.debug("registerNewAutomaticMessagePollingRequest(String organizationId, SplitTestRunIdsResult splitTestRunIdsResult): {}, {}", organizationId, splitTestRunIdsResult);

        boolean batchMode = false;

        String requestId = UUID.randomUUID().toString();
        AutomaticMessagePollingRequest automaticMessagePollingRequest = new AutomaticMessagePollingRequest(requestId, organizationId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(splitTestRunIdsResult.getAgentIdToTestRunIds().keySet()));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, false);
        for (Agent agent : agents) {
            if (Platform.CPI.equals(agent.getPlatform())) {
                for (String testRunId : splitTestRunIdsResult.getAgentIdToTestRunIds().get(agent.getId())) {
                    automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().put(testRunId, 0);
                }
            }
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        automaticMessagePollingRequests.put(requestId, automaticMessagePollingRequest);
        return requestId;
    }

    /**
     * Stamps each message group with the automatic request id and the disable flag. It then sums
     * the inbound message counts per test run and stores the totals in the shared request. For
     * example, two groups of run T with 3 and 2 inbound messages give T a counter of 5. The totals
     * replace the 0 placeholders written at registration.
     */
    public void updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
        @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
        @Header("disableAutomaticPolling") boolean disableAutomaticPolling,
        Agent agent
    ) {
        log.debug("updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(String automaticMessagePollingRequestId, List<TestMessageGroupData> testMessageGroupDataList, Agent agent): {}, {}, {}", automaticMessagePollingRequestId, testMessageGroupDataList, agent);
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            testMessageGroupData.setAutomaticMessagePollingRequestId(automaticMessagePollingRequestId);
            testMessageGroupData.setDisableAutomaticPolling(disableAutomaticPolling);
        }

        Map<String, Integer> testRunIdToMessagesCountMap = new HashMap<>();

        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            String testRunId = testMessageGroupData.getTestRunId();
            testRunIdToMessagesCountMap.put(testRunId, testRunIdToMessagesCountMap.getOrDefault(testRunId, 0) + testMessageGroupData.getInboundMessagesCount());
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        // Runs under a Hazelcast key lock, waiting up to five minutes. The changed value is put
        // back explicitly because changing the object read from an IMap does not update the stored
        // entry.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().putAll(testRunIdToMessagesCountMap);
                synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for automaticMessagePollingRequests key %s while doing updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData. Time elapsed.",
                automaticMessagePollingRequestId
            ),
            String.format(
                "Interrupted exception occurred while doing updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData. AutomaticMessagePollingRequestId: %s.",
                automaticMessagePollingRequestId
            )
        );
    }

    /**
     * Reports true only when no test run is still waiting for messages and no run is queued for
     * polling. This is the condition under which the request may be deleted.
     */
    public boolean checkAutomaticMessagePollingRequestDeletionConditions(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId
    ) {
        log.debug("checkAutomaticMessagePollingRequestDeletionConditions(String automaticMessagePollingRequestId): {}", automaticMessagePollingRequestId);
        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        return (boolean) HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {

                return CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().entrySet())
                    && CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdsForPolling());
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for automaticMessagePollingRequests key %s while checking the automatic messages polling request deletion conditions. Time elapsed.",
                automaticMessagePollingRequestId
            ),
            "Interrupted exception occurred while checking the automatic messages polling request deletion conditions.",
            true
        );
    }

    /**
     * tryRemove waits up to five minutes for the key lock. On timeout the entry stays and only an
     * error is logged.
     */
    public void deleteAutomaticMessagePollingRequest(@Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId) {
        log.debug("deleteAutomaticMessagePollingRequest(String automaticMessagePollingRequestId): {}", automaticMessagePollingRequestId);
        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        if (!automaticMessagePollingRequests.tryRemove(automaticMessagePollingRequestId, 5, TimeUnit.MINUTES)) {
            log.error(String.format(
                "Couldn't acquire a lock for automaticMessagePollingRequests key %s while removing this key. Time elapsed.",
                automaticMessagePollingRequestId
            ));
        }
    }

    /**
     * Removes the failed runs from both the counter map and the polling list, so they neither
     * block completion nor get polled. An already deleted request shows up as null and nothing is
     * written.
     */
    public void deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
        @Header("testRunIds") List<String> testRunIds
    ) {
        log.debug("deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(String automaticMessagePollingRequestId, List<String> testRunIds): {}, {}", automaticMessagePollingRequestId, testRunIds);
        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                if (automaticMessagePollingRequest == null) {
                    return;
                }
                for (String testRunId : testRunIds) {
                    automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().remove(testRunId);
                    automaticMessagePollingRequest.getTestRunIdsForPolling().remove(testRunId);
                }
                synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for automaticMessagePollingRequests key %s while doing deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest. Time elapsed.",
                automaticMessagePollingRequestId
            ),
            String.format(
                "Interrupted exception occurred while doing deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest. AutomaticMessagePollingRequestId: %s.",
                automaticMessagePollingRequestId
            )
        );
    }

    /**
     * Called once per sent message of a test run. It decrements that run's counter and, when the
     * last expected message arrives, moves the run to the polling list. It returns the request
     * only when no run is still waiting, and null otherwise. For example, with counters {A:2,
     * B:1}, a message for B moves B and returns null, the first message for A leaves {A:1}, and
     * the second empties the map and returns the request with polling list [B, A].
     */
    public AutomaticMessagePollingRequest processingSentMessage(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
        @Header("testRunId") String testRunId
    ) {
        log.debug("processingSentMessage(String automaticMessagePollingRequestId, String testRunId): {}, {}", automaticMessagePollingRequestId, testRunId);
        if (automaticMessagePollingRequestId == null) {
            return null;
        }
        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        return (AutomaticMessagePollingRequest) HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (automaticMessagePollingRequest, synchronizedMap) -> {
                if (automaticMessagePollingRequest == null) {
                    return null;
                }
                // A test run without a counter is ignored, and the entry is written back only when
                // a counter actually changed.
                if (automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().containsKey(testRunId)) {
                    int messageCount = automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().get(testRunId);
                    if (messageCount == 1) {
                        //the last expected message is sent, so the test run is moved to the polling list
                        automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().remove(testRunId);
                        automaticMessagePollingRequest.getTestRunIdsForPolling().add(testRunId);
                    } else {
                        automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().put(testRunId, messageCount - 1);
                    }
                    synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
                }

                if (CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().entrySet())) {
                    return automaticMessagePollingRequest;
                }
                return null;
            },
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for automaticMessagePollingRequests key %s while processing sent message. Time elapsed.",
                automaticMessagePollingRequestId
            ),
            "Interrupted exception occurred while processing sent message.",
            null
        );
    }

    /**
     * Checks the message processing logs of every run queued for polling. Runs with at least one
     * finished log are polled now. Runs with an unfinished log, or no matching log at all, are
     * parked in "delayedPollingEntities" under the automatic request id. A run can fall into both
     * groups, so it is polled now and again later. Recording requests of all queued runs are
     * included either way. The method returns null when there is nothing to poll.
     */
    public GlobalPollingRequest prepareAutomaticMessagesPollingRequest(AutomaticMessagePollingRequest automaticMessagePollingRequest) {
        log.debug("#prepareAutomaticMessagesPollingRequest(AutomaticMessagePollingRequest automaticMessagePollingRequest): {}", automaticMessagePollingRequest);
        List<String> testRunIdsForPolling = new ArrayList<>(automaticMessagePollingRequest.getTestRunIdsForPolling());
        String organizationId = automaticMessagePollingRequest.getOrganizationId();

        MplStatusCheckResult mplStatusCheckResult = checkMessageProcessingLogsStatus(testRunIdsForPolling, organizationId);

        // The put replaces any earlier delayed entity stored under the same automatic request id.
        if (CollectionUtils.isNotEmpty(mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls())) {
            IMap<String, DelayedPollingEntity> delayedPollingEntities = hazelcastInstance.getMap("delayedPollingEntities");
            DelayedPollingEntity delayedPollingEntity = new DelayedPollingEntity(
                organizationId,
                automaticMessagePollingRequest.getRequestId()
            );
            delayedPollingEntity.getTestRunIds().addAll(mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls());
            delayedPollingEntities.put(
                automaticMessagePollingRequest.getRequestId(),
                delayedPollingEntity
            );
        }

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestRunIds(testRunIdsForPolling);

        List<String> recordingRequestIds = Utils.getValuesList(
            recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false),
            AbstractEntity::getId
        );

        if (CollectionUtils.isEmpty(recordingRequestIds) && CollectionUtils.isEmpty(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
            return null;
        }

        CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
            recordingRequestIds,
            mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl(),
            null,
            false,
            false
        );
        return createAndRegisterGlobalPollingRequest(
            checkMessagesRequest,
            organizationId,
            "SYSTEM"
        );
    }

    /**
     * Scheduled pass over the parked entities. Runs that now have a finished log are removed from
     * the entity and polled. An entity with no newly finished run is dropped once it is a day old.
     * For example, an entity with [A, B], where A has now finished, keeps [B] and polling starts
     * for [A]. On a later pass, after B finishes, the entity becomes empty, polling starts for
     * [B], and the entity is removed.
     */
    public List<GlobalPollingRequest> prepareGlobalPollingRequestsBasedOnDelayedPollingEntities() {
        log.debug("#prepareGlobalPollingRequestsBasedOnDelayedPollingEntities()");

        IMap<String, DelayedPollingEntity> delayedPollingEntities = hazelcastInstance.getMap("delayedPollingEntities");
        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        for (Map.Entry<String, DelayedPollingEntity> entry : delayedPollingEntities.entrySet()) {
            DelayedPollingEntity delayedPollingEntity = entry.getValue();

            MplStatusCheckResult mplStatusCheckResult = checkMessageProcessingLogsStatus(delayedPollingEntity.getTestRunIds(), delayedPollingEntity.getOrganizationId());
            // removeAll returns true only when something was removed, so the entity is written
            // back only when its run list changed.
            if (delayedPollingEntity.getTestRunIds().removeAll(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
                delayedPollingEntities.put(entry.getKey(), delayedPollingEntity);
            }
            // When no run has finished yet, no polling request is made, but the one-day expiry
            // still applies.
            if (CollectionUtils.isEmpty(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
                if (DateUtils.addDays(delayedPollingEntity.getRegistrationDate(), 1).before(new Date())) {
                    delayedPollingEntities.remove(entry.getKey());
                    log.debug("delayedPollingEntity with id {} is removed from cache", entry.getKey());
                }
                continue;
            }

            CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
                null,
                mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl(),
                null,
                false,
                false
            );
            GlobalPollingRequest globalPollingRequest = createAndRegisterGlobalPollingRequest(
                checkMessagesRequest,
                delayedPollingEntity.getOrganizationId(),
                "SYSTEM"
            );
            globalPollingRequests.add(globalPollingRequest);

            // The key removed equals the entry key, because prepareAutomaticMessagesPollingRequest
            // stores each entity under its automatic request id. An entity is removed once all its
            // runs are handled or it is older than a day.
            if (delayedPollingEntity.getTestRunIds().isEmpty() || DateUtils.addDays(delayedPollingEntity.getRegistrationDate(), 1).before(new Date())) {
                String automaticMessagePollingRequestId = delayedPollingEntity.getAutomaticMessagePollingRequestId();
                delayedPollingEntities.remove(automaticMessagePollingRequestId);
                log.debug("delayedPollingEntity with id {} is removed from cache", automaticMessagePollingRequestId);
            }
        }
        log.debug("current delayedPollingEntities keys: {}", delayedPollingEntities.keySet());
        return globalPollingRequests;
    }

    /**
     * For each test run, grouped by its test system agent, it builds a request context for the
     * runtime location of the run's target iFlow. It then collects the correlation ids of the
     * run's message runs and fetches the message processing logs for them. Runs without
     * correlation ids are logged and placed in neither result set. Correlation ids of finished
     * logs are removed from the shared "cpiCorrelationIds" set.
     */
    private MplStatusCheckResult checkMessageProcessingLogsStatus(List<String> testRunIds, String organizationId) {
        ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(testRunIds);

        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria, false);

        // The agent is loaded once per test system agent id and reused for all of that agent's
        // runs.
        Map<String, List<TestRun>> agentIdToTestRuns = Utils.buildIdToObjectsMapFromList(testRuns, TestRun::getTestSystemAgentId);
        Map<String, List<MessageRun>> testRunIdToMessageRuns = Utils.buildIdToObjectsMapFromList(messageRuns, MessageRun::getTestRunId);

        MplStatusCheckResult mplStatusCheckResult = new MplStatusCheckResult();
        for (Map.Entry<String, List<TestRun>> entry : agentIdToTestRuns.entrySet()) {
            String agentId = entry.getKey();
            Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
            for (TestRun testRun : entry.getValue()) {
                String targetIFlowName = testRun.getDeserializedAdditionalData().getTargetIFlowName();
                String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromIFlow(targetIFlowName, agent);
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);

                List<MessageRun> messageRunsOfTheTestCase = testRunIdToMessageRuns.get(testRun.getId());
                Set<String> correlationIds = Utils.getValuesSet(
                    messageRunsOfTheTestCase,
                    messageRun -> messageRun.getDeserializedAdditionalData().getCorrelationId()
                );
                if (CollectionUtils.isEmpty(correlationIds)) {
                    log.error("correlationIds are empty for test run {}, messageRunsOfTheTestCase: {}", testRun, messageRunsOfTheTestCase);
                    continue;
                }
                List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationIds(
                    requestContext,
                    correlationIds
                ).stream()
                    .filter(mpl -> mpl.getIntegrationFlowName().equals(testRun.getDeserializedAdditionalData().getTargetIFlowName()))
                    .toList();
                boolean hasFinishedMpls = messageProcessingLogs
                    .stream()
                    .anyMatch(this::isMplFinished);
                // An empty log list counts as not finished. A run whose logs are not visible yet
                // is therefore parked rather than treated as done.
                boolean hasNotFinishedMpls = messageProcessingLogs.isEmpty() || messageProcessingLogs
                    .stream()
                    .anyMatch(messageProcessingLog -> !isMplFinished(messageProcessingLog));
                if (hasFinishedMpls) {
                    mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl().add(testRun.getId());
                }
                if (hasNotFinishedMpls) {
                    mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls().add(testRun.getId());
                }
                for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
                    if (isMplFinished(messageProcessingLog)) {
                        cpiCorrelationIds.remove(messageProcessingLog.getCorrelationId());
                    }
                }
            }
        }
        return mplStatusCheckResult;
    }

    /**
     * A log counts as finished only when its status string is one of these six terminal values.
     * Any other status, including null, counts as still running.
     */
    private boolean isMplFinished(MessageProcessingLog messageProcessingLog) {
        return Arrays
            .asList("COMPLETED", "FAILED", "ESCALATED", "CANCELLED", "DISCARDED", "ABANDONED")
            .contains(messageProcessingLog.getStatus());
    }

    private void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest, WsPollingStatus wsPollingStatus) {
        if (WsPollingStatus.IN_PROGRESS.equals(abstractEntityPollingRequest.getStatus())) {
            abstractEntityPollingRequest.setStatus(wsPollingStatus);
        }
    }

    public void setStatusToAbstractEntityPollingRequest(AbstractEntityPollingRequest abstractEntityPollingRequest, WsPollingStatus wsPollingStatus, IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        setStatusToAbstractEntityPollingRequest(abstractEntityPollingRequest, wsPollingStatus);
    }

    /**
     * Loads the integration objects referenced by the recording requests, together with their
     * object data, recording configuration and test configuration. IFLOW objects get their sender
     * scenario initialized. The objects are attached to the recordings, and the received inbound
     * count is filled in. The recording skip helper compares that count with the expected message
     * count. The objects are added to the shared map without replacing entries already present.
     */
    private void initRecordingRequests(List<RecordingRequest> recordingRequests, Map<String, IntegrationObject> integrationObjectsMap, String organizationId) {
        List<String> integrationObjectIds = Utils.getValuesList(recordingRequests, RecordingRequest::getAgentObjectId);
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);

        integrationObjects
            .stream()
            .filter(integrationObject ->
                integrationObject.getObjectType() == IntegrationObjectType.IFLOW
            )
            .forEach(integrationObjectModelInitializationService::initSenderScenarioIfNeeds);

        RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);
        List<String> recordingRequestIds = Utils.getValuesList(recordingRequests, RecordingRequest::getId);
        RecordingRequest.fillInboundCount(
            recordingRequests,
            messageDao.selectInboundCountByRecordingRequestIds(recordingRequestIds, false)
        );

        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectsMap.putIfAbsent(integrationObject.getId(), integrationObject);
        }
    }

    /**
     * Loads the distinct test objects of the runs and attaches them to the runs. For each run it
     * fills the not-received result count and whether any result exists. The test run skip helper
     * treats a run as done only when both show completion. Objects are added to the shared map
     * without replacing entries already present.
     */
    private void initTestRuns(List<TestRun> testRuns, Map<String, IntegrationObject> integrationObjectsMap, String organizationId) {
        Set<String> integrationObjectIds = new HashSet<>();
        testRuns.forEach(testRun -> integrationObjectIds.add(testRun.getTestObjectId()));
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
        TestRun.fillTestObjects(testRuns, integrationObjects);
        List<String> testRunIds = Utils.getValuesList(testRuns, TestRun::getId);
        TestRun.fillNotReceivedTestRunResultsCount(
            testRuns,
            testRunResultDao.selectNotReceivedCountByTestRunIds(testRunIds, false)
        );

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(testRunIds);
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        Map<String, List<TestRunResult>> testRunIdToTestRunResults = Utils.buildMultiValueMapFromList(
            testRunResults,
            TestRunResult::getTestRunId,
            TestRunResult::getSelf
        );
        for (TestRun testRun : testRuns) {
            // A run with no results at all keeps the flag false. Such a run is still polled even
            // when its not-received count is 0.
            testRun.setHasTestRunResults(CollectionUtils.isNotEmpty(testRunIdToTestRunResults.get(testRun.getId())));
        }
        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectsMap.putIfAbsent(integrationObject.getId(), integrationObject);
        }
    }

    /**
     * The route id is the scheduler route id plus "-" and the agent id. A missing route is a
     * no-op. Otherwise the route is stopped, waiting up to 60 seconds, and then removed. A false
     * result from removeRoute, or any other error, is rethrown as ApplicationException.
     */
    private void cancelScheduling(String agentId) {
        try {
            String routeId = Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.routeId + "-" + agentId;

            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }
            camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds the per-agent scheduler route. It derives a jobRunId from the agent id and the fire
     * time to the minute, for example "a1-" followed by the twelve digits of yyyyMMddHHmm. An
     * idempotent consumer on that id lets only the first exchange per agent and minute through.
     * That exchange waits 50 ms synchronously and then continues to the
     * prepare-global-polling-request route with the agentId header set.
     */
    private RouteBuilder createWsPollingScheduledRouter(String agentId, String cronExpression) {
        return new RouteBuilder() {
            public void configure() {
                // FastDateFormat is thread-safe, so one instance created per route configuration
                // serves every firing.
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

                fromF(
                    StringUtils.replace(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.sourceChannel, "?", "-" + agentId + "?"),
                    cronExpression.replaceAll("\\s", "+")
                )
                    .routeId(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.routeId + "-" + agentId)
                    .process(exchange -> exchange.getIn().setHeader("jobRunId", String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))))
                    .setHeader("agentId", simple(agentId))
                    .log(LoggingLevel.DEBUG, log, "Start WS polling preparations, jobRunId: ${header.jobRunId}")
                    .idempotentConsumer(simple("${header.jobRunId}"), WsPollingService.this.repository)
                    .delay(50)
                .syncDelayed()
                    .end()
                    .to(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel)
                    .end();
            }
        };
    }

    /**
     * Builds one child request per recording request of the object. A claim by another global
     * request marks every child SKIPPED and records the covering id. A recording without the
     * per-message-and-partner strategy counts as done when the received count reaches the expected
     * count: for example 5 of 5 is skipped, while 4 of 5 stays IN_PROGRESS. A recording with that
     * strategy is always polled. The method returns true only if no child is IN_PROGRESS.
     */
    private boolean skipCurrentIntegrationObjectAndRecordingPollingRequestsIfNecessary(
        GlobalPollingRequest globalPollingRequest,
        Map<String, List<RecordingRequest>> agentObjectIdToRecordingRequests,
        IMap<String, String> integrationObjectPollingRequestWithRecordingsMap,
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        boolean skipCurrentIntegrationObjectPolling = skipCurrentIntegrationObjectAndRecordingRequestOrTestRunIfNecessary(
            agentObjectIdToRecordingRequests,
            integrationObjectPollingRequestWithRecordingsMap,
            integrationObjectPollingRequest,
            coveringGlobalPollingRequestId -> {
                boolean skipCurrentIntegrationObjectPollingFlagToReturn = true;

                // The helper runs the callback only when the map contains this object id, so the
                // lookup is never null here.
                for (RecordingRequest recordingRequest : agentObjectIdToRecordingRequests.get(integrationObjectPollingRequest.getIntegrationObject().getId())) {
                    RecordingRequestPollingRequest recordingRequestPollingRequest = new RecordingRequestPollingRequest(
                        integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId(),
                        recordingRequest.getCreationDate(),
                        recordingRequest
                    );
                    recordingRequestPollingRequest.setIgnoreMessagesCache(integrationObjectPollingRequest.isIgnoreMessagesCache());
                    if (StringUtils.isNotEmpty(coveringGlobalPollingRequestId)) {
                        globalPollingRequest.getCoveringGlobalPollingRequestIds().add(coveringGlobalPollingRequestId);
                        recordingRequestPollingRequest.setFinished(true);
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        recordingRequestPollingRequest.setReason("Related integration object processing is skipped because it's already processing.");
                    } else if (
                        !recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()
                            && recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()
                    ) {
                        recordingRequestPollingRequest.setFinished(true);
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        recordingRequestPollingRequest.setReason("Recording request has been already finished.");
                    } else {
                        recordingRequestPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                        skipCurrentIntegrationObjectPollingFlagToReturn = false;
                    }
                    integrationObjectPollingRequest.getRecordingRequestPollingRequests().add(recordingRequestPollingRequest);
                }
                return skipCurrentIntegrationObjectPollingFlagToReturn;
            }
        );
        return skipCurrentIntegrationObjectPolling;
    }

    /**
     * Test run counterpart of the recording helper. A run counts as done only when its
     * not-received count is 0 or less and it already has results, so a run with no results is
     * always polled unless the object is claimed. The method returns true only if no child is
     * IN_PROGRESS.
     */
    private boolean skipCurrentIntegrationObjectAndTestRunPollingRequestsIfNecessary(
        GlobalPollingRequest globalPollingRequest,
        Map<String, List<TestRun>> testObjectIdToTestRuns,
        IMap<String, String> integrationObjectPollingRequestWithTestRunsMap,
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        boolean skipCurrentIntegrationObjectPolling = skipCurrentIntegrationObjectAndRecordingRequestOrTestRunIfNecessary(
            testObjectIdToTestRuns,
            integrationObjectPollingRequestWithTestRunsMap,
            integrationObjectPollingRequest,
            coveringGlobalPollingRequestId -> {
                boolean skipCurrentIntegrationObjectPollingFlagToReturn = true;
                for (TestRun testRun : testObjectIdToTestRuns.get(integrationObjectPollingRequest.getIntegrationObject().getId())) {
                    TestRunPollingRequest testRunPollingRequest = new TestRunPollingRequest(
                        integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId(),
                        testRun.getRunDate(),
                        testRun
                    );
                    testRunPollingRequest.setIgnoreMessagesCache(integrationObjectPollingRequest.isIgnoreMessagesCache());
                    if (StringUtils.isNotEmpty(coveringGlobalPollingRequestId)) {
                        globalPollingRequest.getCoveringGlobalPollingRequestIds().add(coveringGlobalPollingRequestId);
                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        testRunPollingRequest.setReason("Related integration object processing is skipped because it's already processing.");
                    } else if (testRun.getNotReceivedTestRunResultCount() <= 0 && testRun.isHasTestRunResults()) {
                        testRunPollingRequest.setFinished(true);
                        testRunPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        testRunPollingRequest.setReason("Test run has been already finished");
                    } else {
                        testRunPollingRequest.setStatus(WsPollingStatus.IN_PROGRESS);
                        skipCurrentIntegrationObjectPollingFlagToReturn = false;
                    }
                    integrationObjectPollingRequest.getTestRunPollingRequests().add(testRunPollingRequest);
                }
                return skipCurrentIntegrationObjectPollingFlagToReturn;
            }
        );
        return skipCurrentIntegrationObjectPolling;
    }

    /**
     * An object with no recordings or runs on this side is reported as having nothing to poll,
     * without taking a lock. Otherwise, under a five-minute key lock on the object id, an existing
     * claim marks the object request SKIPPED and passes the claimer's id to the callback. A claim
     * for this global request is written only when the callback reports work.
     */
    private boolean skipCurrentIntegrationObjectAndRecordingRequestOrTestRunIfNecessary(
        Map<String, ? extends List<? extends AbstractEntity>> agentObjectIdToObjects,
        IMap<String, String> integrationObjectPollingRequestsMap,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        SkipCurrentIntegrationObjectCallback callback
    ) {
        boolean skipCurrentIntegrationObjectPolling = true;

        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        if (agentObjectIdToObjects.containsKey(integrationObject.getId())) {
            skipCurrentIntegrationObjectPolling = (boolean) HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                integrationObjectPollingRequestsMap,
                integrationObject.getId(),
                (currentKey, synchronizedMap) -> {
                    String coveringGlobalPollingRequestId = null;
                    if (synchronizedMap.containsKey(integrationObject.getId())) {
                        integrationObjectPollingRequest.setFinished(true);
                        integrationObjectPollingRequest.setStatus(WsPollingStatus.SKIPPED);
                        integrationObjectPollingRequest.setReason("Current integration object is already processing by another polling request.");
                        coveringGlobalPollingRequestId = synchronizedMap.get(integrationObject.getId());
                    }
                    boolean skipCurrentIntegrationObjectPollingFlagToReturn = callback.apply(coveringGlobalPollingRequestId);
                    // When a claim already exists, the callback marks every child skipped and
                    // returns true. An existing claim is therefore never overwritten by a second
                    // request.
                    if (!skipCurrentIntegrationObjectPollingFlagToReturn) {
                        synchronizedMap.put(integrationObject.getId(), integrationObjectPollingRequest.getOwnerGlobalPoolingRequestId());
                    }
                    return skipCurrentIntegrationObjectPollingFlagToReturn;
                },
                5,
                TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for integration object %s while filtering already started polling. Time elapsed.",
                    integrationObject.getId()
                ),
                "Interrupted exception occurred while filtering already started polling.",
                true
            );
        }

        return skipCurrentIntegrationObjectPolling;
    }

    /**
     * Releases a claim only if this request's global id still holds it. For example, an entry held
     * by global request G2 is left alone when G1's object request finishes.
     */
    private void removeIntegrationObjectPollingRequestFromMap(
        IMap<String, Object> integrationObjectPollingRequestsMap,
        IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest
    ) {
        String integrationObjectId = initialIntegrationObjectPollingRequest.getIntegrationObject().getId();
        if (integrationObjectPollingRequestsMap.containsKey(integrationObjectId)
            && integrationObjectPollingRequestsMap.get(integrationObjectId).equals(initialIntegrationObjectPollingRequest.getOwnerGlobalPoolingRequestId())
        ) {
            integrationObjectPollingRequestsMap.remove(integrationObjectId);
        }
    }

    /**
     * Applies only to CPI objects. A recording request is flagged once a COMPLETED poll has
     * returned at least one message or group. A COMPLETED test run is flagged and its polling
     * runtime data is merged in. Each entity is reloaded from the DAO before the update, so the
     * change lands on the stored row rather than on the polling snapshot.
     */
    private void initFlagAtLeastOnePollingWasCompleted(IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        boolean batchMode = false;
        IntegrationObject integrationObject = initialIntegrationObjectPollingRequest.getIntegrationObject();
        if (!Platform.CPI.equals(integrationObject.getPlatform())) {
            return;
        }

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : initialIntegrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            if (
                WsPollingStatus.COMPLETED.equals(recordingRequestPollingRequest.getStatus())
                    && recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() != 0
                    && !recordingRequestPollingRequest.getRecordingRequest().getDeserializedAdditionalData().isAtLeastOnePollingWasCompleted()
            ) {
                RecordingRequest recordingRequest = recordingRequestDao.getById(recordingRequestPollingRequest.getEntityId(), false);
                recordingRequest.getDeserializedAdditionalData().setAtLeastOnePollingWasCompleted(true);
                recordingRequest.serializeAdditionalData();
                recordingRequestDao.update(recordingRequest, false);
            }
        }

        for (TestRunPollingRequest testRunPollingRequest : initialIntegrationObjectPollingRequest.getTestRunPollingRequests()) {
            if (!WsPollingStatus.COMPLETED.equals(testRunPollingRequest.getStatus())) {
                continue;
            }

            TestRun testRun = testRunDao.getById(testRunPollingRequest.getEntityId(), false);
            boolean needToUpdateTestRun = false;
            if (!testRun.getDeserializedAdditionalData().isAtLeastOnePollingWasCompleted()) {
                testRun.getDeserializedAdditionalData().setAtLeastOnePollingWasCompleted(true);
                needToUpdateTestRun = true;
            }
            // The runtime data is merged only when something new is present. A run that is already
            // flagged and already holds all entries is not written again.
            if (!testRun.getDeserializedAdditionalData().getTestRunPollingRuntimeDataSet().containsAll(testRunPollingRequest.getTestRunPollingRuntimeDataSet())) {
                testRun.getDeserializedAdditionalData().getTestRunPollingRuntimeDataSet().addAll(testRunPollingRequest.getTestRunPollingRuntimeDataSet());
                needToUpdateTestRun = true;
            }
            if (needToUpdateTestRun) {
                testRun.serializeAdditionalData();
                testRunDao.update(testRun, false);
            }
        }
    }

    /**
     * For PRO agents that do not retrieve messages through the agent component, any message whose
     * payload was not found gets one shared advice. The advice explains the usual cause and lists
     * the object's ERROR and WARNING validation findings of the relevant types. The log-module way
     * checks configured modules and parameter groups, and the other ways check ico logging. When
     * no payload is missing, no advice is added.
     */
    private void buildAdviceListForIntegrationObject(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }
        ProIntegrationObjectData proIntegrationObjectData = integrationObjectPollingRequest.getIntegrationObject().getProIntegrationObjectData();

        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(agent, integrationObjectPollingRequest.getIntegrationObject());
        if (ProMessagesRetrievingWay.AGENT_COMPONENT.equals(proMessagesRetrievingWay)) {
            return;
        }

        List<MessagePollingResult> messagePollingResultsHavingNotLoadedPayloads = Stream
            .concat(
                integrationObjectPollingRequest
                    .getRecordingRequestPollingRequests()
                    .stream()
                    .flatMap(recordingRequestPollingRequest ->
                        recordingRequestPollingRequest
                            .getMessageEntryPollingRequestMap()
                            .values()
                            .stream()
                    ),
                integrationObjectPollingRequest
                    .getTestRunPollingRequests()
                    .stream()
                    .flatMap(testRunPollingRequest ->
                        testRunPollingRequest.getMessageEntryPollingRequestMap()
                            .values()
                            .stream()
                    )
            )
            .flatMap(messageEntryPollingRequest -> messageEntryPollingRequest.getMessagePollingResults().stream())
            .filter(messagePollingResult -> MessagePollingStatus.PAYLOAD_NOT_FOUND.equals(messagePollingResult.getStatus()))
            .collect(Collectors.toList());
        if (messagePollingResultsHavingNotLoadedPayloads.isEmpty()) {
            return;
        }

        List<ValidationType> validationTypes = ProMessagesRetrievingWay.SAP_LOG_MODULE.equals(proMessagesRetrievingWay) ? Arrays.asList(ValidationType.CONFIGURED_MODULES, ValidationType.PARAMETER_GROUPS) : Collections.singletonList(ValidationType.ICO_LOGGING);
        List<Severity> severityList = Arrays.asList(Severity.ERROR, Severity.WARNING);
        List<IntegrationObjectValidationResult> validationResults = proIntegrationObjectData
            .getDeserializedAdditionalData()
            .getValidationResults()
            .stream()
            .filter(validationResult -> validationTypes.contains(validationResult.getValidationType()) && severityList.contains(validationResult.getSeverity()))
            .collect(Collectors.toList());
        StringBuilder adviceBuilder = new StringBuilder();
        if (ProMessagesRetrievingWay.SAP_LOG_MODULE.equals(proMessagesRetrievingWay)) {
            adviceBuilder.append("Usually it happens when the integration scenario doesn't have (or didn't have in the past if it's an old message) needed modules.\n");
        } else {
            adviceBuilder.append("Usually it happens when the integration scenario doesn't have (or didn't have in the past if it's an old message) correct logging settings.\n");
        }
        if (validationResults.isEmpty()) {
            adviceBuilder.append("Integration object validator doesn't detect any problems for the current version of the integration scenario.");
        } else {
            adviceBuilder.append("Integration object validator detected the following problems for the current version of the integration scenario:\n");
            for (IntegrationObjectValidationResult validationResult : validationResults) {
                adviceBuilder
                    .append(validationResult.getMessage())
                    .append("\n");
            }
        }
        AdviceEntity adviceEntity = new AdviceEntity(
            "Some payloads were not found. ",
            "Payload is not found. ",
            adviceBuilder.toString()
        );
        integrationObjectPollingRequest.getAdviceEntityList().add(adviceEntity);
        // Each affected result stores the advice id, not the text, so a single advice entry serves
        // every missing payload of this object.
        for (MessagePollingResult messagePollingResult : messagePollingResultsHavingNotLoadedPayloads) {
            messagePollingResult.getAdviceIds().add(adviceEntity.getId());
        }
    }

    /**
     * Receives the id of the global request that already claims the object, or null if there is
     * none. It returns true when the object has nothing left to poll on that side.
     */
    private interface SkipCurrentIntegrationObjectCallback {
        boolean apply(String coveringGlobalPollingRequestId);
    }

    /**
     * Switches debug mode on only when the object has at most one child request and that child is
     * small. A recording request is checked first, and a test run only when no recording exists.
     * For example, one test run with 8 tested messages gets debug mode, and an object with no
     * children is left unchanged.
     */
    private void enableDebugModeByDefaultIfNeeds(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        int countOfRecordingRequestPollingRequests = integrationObjectPollingRequest.getRecordingRequestPollingRequests().size();
        int countOfTestRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests().size();
        if (countOfRecordingRequestPollingRequests + countOfTestRunPollingRequests > 1) {
            return;
        }
        if (!integrationObjectPollingRequest.getRecordingRequestPollingRequests().isEmpty()) {
            RecordingRequestPollingRequest recordingRequestPollingRequest = integrationObjectPollingRequest.getRecordingRequestPollingRequests().get(0);
            if (recordingRequestPollingRequest.getRecordingRequest().getMessageCount() <= MAX_MESSAGE_GROUPS_FOR_DEFAULT_DEBUG_MODE) {
                integrationObjectPollingRequest.setDebugMode(true);
            }
        } else if (!integrationObjectPollingRequest.getTestRunPollingRequests().isEmpty()) {
            TestRunPollingRequest testRunPollingRequest = integrationObjectPollingRequest.getTestRunPollingRequests().get(0);
            if (testRunPollingRequest.getTestRun().getTotalTestedMessagesCount() <= MAX_MESSAGE_GROUPS_FOR_DEFAULT_DEBUG_MODE) {
                integrationObjectPollingRequest.setDebugMode(true);
            }
        }
    }

}
