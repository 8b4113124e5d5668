/*
 * Creates and stores test runs for a set of test cases. Two public entry points do the setup: one
 * starts fresh runs and one reruns earlier runs. Each checks the license, builds mapping
 * configurations keyed by a fixed template id and a test case id, and passes them to the
 * preparation service, which returns a running context. The shared runTestCases then walks every
 * test case and each of its test integration objects. It builds a TestRun, TestRunResults for
 * expected messages, MessageRuns for inbound messages and merged audit entries, collecting them in
 * local lists and maps. Only after the walk does it insert everything, link message runs to
 * results, save the audits, start baseline recordings and publish progress events.
 */
package com.garravan.irt.testing.testcase.run;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationStructMapperV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestCreationRequestV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.recordingrequest.RecordingRequestModelV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;
import com.garravan.irt.testing.scenariopreparation.pi.ModuleWithPwdChangeException;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.MappingConfigurationService;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.testcase.recording.RecordingRequestService;
import com.garravan.irt.testing.testcase.run.dto.RerunTestCaseRequest;
import com.garravan.irt.testing.testcase.run.dto.TestCaseRunningResult;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testcase.run.preparation.TestCaseRunningPreparationService;
import com.garravan.irt.util.CpiRunStepsFilterUtils;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelExecutionException;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service built by the Lombok constructor from its final fields. Beyond the injected
 * collaborators and the three configuration values, it keeps no state between calls. Every list
 * and map that collects objects for one run is created in runTestCases and passed down as a
 * parameter.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseRunner {

    /**
     * Loads every stored message of a test case in runTestCase. The messages are then split into
     * groups that drive result and message run creation.
     */
    private final MessageDao messageDao;
    /**
     * Read only in getTestingReportType, to look up the per-organization report strategy property
     * when no template run is linked.
     */
    private final PropertyDao propertyDao;
    private final MessageRunDao messageRunDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final AuditService auditService;
    private final RecordingRequestService recordingRequestService;
    private final MessageDataService messageDataService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final AgentSearchService agentSearchService;
    private final UserSearchService userSearchService;
    private final CpiRunStepsFilterService cpiRunStepsFilterService;
    private final SharedConfigService sharedConfigService;
    private final TestCaseRunningPreparationService testCaseRunningPreparationService;
    private final MappingConfigurationService mappingConfigurationService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final IFlowParameterResolverService iFlowParameterResolverService;
    private final LicenseService licenseService;

    /**
     * Prepended to the random correlation key that createTestRunResult generates for messages
     * tested with an aggregator. It becomes the start of that result's order number.
     */
    @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-prefix-for-irt-db:}")
    private String aggregationTestingDynamicCorrelationIdPrefixForIrtDb;

    /**
     * Number of random letters and digits in the aggregation correlation key. With the default 9
     * and a prefix P, an order number looks like P followed by nine alphanumeric characters.
     */
    @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-length:9}")
    private Integer aggregationTestingDynamicCorrelationIdLength;

    /**
     * When true, inbound message ids that need metadata initialization are recorded on the test
     * run even when the agent object and the test object differ. When false, this happens only
     * when they are the same object.
     */
    @Value("${irt.testing.enable-non-strict-dynamic-message-interface-update:false}")
    private boolean enableNonStrictDynamicMessageInterfaceUpdate;

    /**
     * Starts fresh runs for the request's test case ids in one transaction. On success it returns
     * the new test run ids together with any warnings raised during preparation. It throws
     * ApplicationException when no test case survives preparation.
     */
    @Transactional
    public TestCaseRunningResult runTestCases(RunTestsRequestV1 runTestCasesRequest, String organizationId) {

        log.debug("#runTestCases(RunTestsRequest runTestCasesRequest, String organizationId): {}, {}", runTestCasesRequest, organizationId);
        // Fixed to true and passed to every DAO and service call below, so all reads and writes in
        // this request use the batch variants.
        boolean batchMode = true;

        // Opens the DAO batch session before the first batchMode call. runTestCases opens it
        // again, because it can also be called on its own.
        testRunDao.initBatchSession();

        // The license is checked before anything is prepared or written. An organization without a
        // valid testing or migration license gets no partial work.
        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);

        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();

        // Turns any test system ids in the request into run-on criteria, so the emptiness check
        // below also sees systems given only as ids.
        runTestCasesRequest.convertTestSystemIdsToRunOnCriteriaList();

        // A mapping configuration is built only when run-on criteria exist. Without them the map
        // stays empty and preparation receives no per-test-case mapping.
        if (CollectionUtils.isNotEmpty(runTestCasesRequest.getRunOnCriteriaList())) {
            MappingConfiguration mappingConfiguration = mappingConfigurationService.buildMappingConfiguration(
                runTestCasesRequest.getTestCaseIds(),
                runTestCasesRequest.getRunOnCriteriaList(),
                organizationId,
                batchMode
            );
            // The same MappingConfiguration instance is stored under every test case key. A change
            // made through one key is visible through all the others.
            for (String testCaseId : runTestCasesRequest.getTestCaseIds()) {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(
                    new PairOfStrings("fakeTestingTemplateId", testCaseId),
                    mappingConfiguration
                );
            }
        }
        // All requested test case ids go under the one fixed template key, matching the keys used
        // in the mapping map. Preparation expects test cases grouped by template id.
        testingTemplateIdToTestCaseIds.put("fakeTestingTemplateId", runTestCasesRequest.getTestCaseIds());

        TestCaseRunningContext testCaseRunningContext;
        // ModuleWithPwdChangeException and LicenseException are rethrown unchanged so callers can
        // tell them apart. Any other ApplicationException, or any other exception, is wrapped with
        // a preparation error message.
        try {
            testCaseRunningContext = testCaseRunningPreparationService.prepareTestCasesForRunning(
                testingTemplateIdToTestCaseIds,
                runTestCasesRequest.isActivateChangeList(),
                runTestCasesRequest.isUpdateChannelsWithPassword(),
                runTestCasesRequest.getIntegrationObjectIdsWithPassword(),
                false,
                organizationId,
                runTestCasesRequest.getTestRunType(),
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
            );
        } catch (ModuleWithPwdChangeException | LicenseException ex) {
            throw ex;
        } catch (ApplicationException ex) {
            throw new ApplicationException("Error occurred during test case preparation", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Unexpected error occurred during test case preparation", ex);
        }
        // Only test cases that preparation kept, the keys of the context's test case map, go on to
        // run. If preparation dropped all of them, the request fails here before any run is
        // created.
        List<String> preparedTestCaseIds = new ArrayList<>(testCaseRunningContext.getTestCaseMap().keySet());
        if (CollectionUtils.isEmpty(preparedTestCaseIds)) {
            throw new ApplicationException(
                "Test cases won't be run because of some error state during scenarios check. No one test case passed that stage."
            );
        }

        // Anything thrown while running is wrapped into an ApplicationException carrying the
        // cause's message, including ApplicationExceptions raised deeper down.
        // CamelExecutionException is the exception: it is rethrown as is.
        try {
            ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);
            String currentUserName = userSearchService.retrieveCurrentUserName(batchMode);

            // runTestCases iterates this list, so it must be set first. Here it holds exactly the
            // prepared ids collected above.
            testCaseRunningContext.setTestCaseIdsWhichShouldBeRun(preparedTestCaseIds);
            List<String> testRunIds = runTestCases(testCaseRunningContext, currentUserName, scenarioMapping);
            TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
            testCaseRunningResult.setTestRunIds(testRunIds);
            // Preparation warnings are returned with the run ids, so a partly prepared request
            // still reports which test cases were skipped and why.
            testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningContext.getWarningMessages());
            return testCaseRunningResult;
        } catch (Exception ex) {
            String errorMsg = String.format("Unexpected error occurred during test case running: %s", ex.getMessage());
            if (ex instanceof CamelExecutionException) {
                throw ex;
            }
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Reruns existing test runs. Each old run is detached from its test suite run, and a mapping
     * configuration is rebuilt from every old run. The test cases then run again, linked to the
     * template run of the first old run, if it had one.
     */
    @Transactional
    public TestCaseRunningResult rerunTestCase(RerunTestCaseRequest request, String organizationId) {

        log.debug("#rerunTestCase(RerunTestCaseRequest request, String organizationId): {}, {}", request, organizationId);
        boolean batchMode = true;

        licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);

        // Checked after the license check. An empty id list fails before any search or update.
        Assert.notEmpty(request.getTestRunIds(), "Test Run Ids cannot be empty");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(request.getTestRunIds());
        // The search criteria carry both the organization id and the requested run ids. The first
        // found run supplies the template run id below.
        List<TestRun> lastTestRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);

        // With no matching runs there is nothing to rerun, so the request stops before any run is
        // changed.
        if (CollectionUtils.isEmpty(lastTestRuns)) {
            throw new ApplicationException("No test runs were found!");
        }

        String currentUserName = userSearchService.retrieveCurrentUserName(batchMode);
        // Read before the loop below sets every old run's template run id to null. Moving this
        // line after the loop would always yield null and the new runs would lose their suite
        // link. Only the first run's value is kept.
        String testingTemplateRunId = lastTestRuns.get(0).getTestingTemplateRunId();

        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap = new HashMap<>();
        // Each old run is updated and audited right away, inside the same transaction as the new
        // runs. If a later step fails, those detachments roll back with it.
        for (TestRun lastTestRun : lastTestRuns) {
            lastTestRun.setTestingTemplateRunId(null);
            testRunDao.update(lastTestRun, batchMode);

            // One audit entry per old run, linked to that run and saved immediately. The run
            // creation audits are merged and saved later in runTestCases.
            AuditEntry testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                currentUserName,
                EventName.CHANGED,
                "Test Run was changed: test suite run id was set to null",
                organizationId
            );
            AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, lastTestRun);
            auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testRunAuditEntry));

            // The mapping is rebuilt from the old run itself, so the rerun targets the same test
            // system setup as before.
            MappingConfiguration mappingConfiguration = mappingConfigurationService.buildMappingConfigurationForRerunTestCase(lastTestRun);
            PairOfStrings key = new PairOfStrings("fakeTestingTemplateId", lastTestRun.getTestCaseId());
            // When several old runs share a test case, their configurations are merged. The test
            // integration objects of each later run are appended to the first agent integration
            // object of the configuration already stored. For example, runs A and B of test case T
            // on test systems X and Y give one entry for T whose test objects are X then Y.
            if (testingTemplateIdAndTestCaseIdToMappingConfigurationMap.containsKey(key)) {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
                    .get(key)
                    .getAgentIntegrationObjects()
                    .get(0)
                    .getTestIntegrationObjects()
                    .addAll(mappingConfiguration.getAgentIntegrationObjects().get(0).getTestIntegrationObjects());
            } else {
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap.put(
                    new PairOfStrings("fakeTestingTemplateId", lastTestRun.getTestCaseId()),
                    mappingConfiguration
                );
            }
        }

        TestCaseRunningContext testCaseRunningContext;
        try {
            Map<String, List<String>> testingTemplateIdToTestCaseIds = new HashMap<>();
            testingTemplateIdToTestCaseIds.put("fakeTestingTemplateId", Utils.getValuesList(lastTestRuns, TestRun::getTestCaseId));
            // Called like the fresh-run path, except that null is passed for the test run type
            // where runTestCases passes the request's type.
            testCaseRunningContext = testCaseRunningPreparationService.prepareTestCasesForRunning(
                testingTemplateIdToTestCaseIds,
                request.isActivateChangeList(),
                request.isUpdateChannelsWithPassword(),
                request.getIntegrationObjectIdsWithPassword(),
                false,
                organizationId,
                null,
                testingTemplateIdAndTestCaseIdToMappingConfigurationMap
            );
        } catch (ModuleWithPwdChangeException | LicenseException ex) {
            throw ex;
        } catch (ApplicationException ex) {
            throw new ApplicationException("Error occurred during test case preparation", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Unexpected error occurred during test case preparation", ex);
        }

        try {
            // The template run is looked up only when the first old run had one. Otherwise the new
            // runs are created without a suite link or template title.
            TestingTemplateRun testingTemplateRun = testingTemplateRunId != null
                ? testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, batchMode)
                : null;
            ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, batchMode);
            // Every test case kept by preparation is run. Unlike the fresh-run path, there is no
            // explicit check for an empty result here.
            testCaseRunningContext.setTestCaseIdsWhichShouldBeRun(new ArrayList<>(testCaseRunningContext.getTestCaseMap().keySet()));
            // Linking the template run makes createTestRun copy its id and the template title into
            // each new run. It also makes getTestingReportType take that run's report type.
            testCaseRunningContext.setLinkedTestingTemplateRun(testingTemplateRun);
            testCaseRunningContext.setLinkedTestingTemplate(testingTemplateRun != null ? testingTemplateRun.getTestingTemplate() : null);
            List<String> testRunIds = runTestCases(testCaseRunningContext, currentUserName, scenarioMapping);
            TestCaseRunningResult testCaseRunningResult = new TestCaseRunningResult();
            testCaseRunningResult.setTestRunIds(testRunIds);
            testCaseRunningResult.getTestCasePreparationWarnings().addAll(testCaseRunningContext.getWarningMessages());
            return testCaseRunningResult;
        } catch (Exception ex) {
            // ExceptionUtils.getMessage prefixes the short class name of the exception to its
            // message, so the wrapped error text names the failure type as well.
            String errorMsg = String.format("Unexpected error occurred during test case running: %s", ExceptionUtils.getMessage(ex));
            if (ex instanceof CamelExecutionException) {
                throw ex;
            }
            throw new ApplicationException(errorMsg, ex);
        }
    }

    /**
     * Picks the XI sender channel for an agent. Agents that are not decentral adapter engines get
     * the shared default channel. A decentral one gets a channel on the TEST_MigrationHelper
     * component whose name ends with the agent's system id, with hyphens turned into underscores:
     * system id ab-12 becomes TEST_MigrationHelperSender_ab_12.
     */
    public static CommunicationChannelID getCommonXiChannelIDForAgent(Agent agent) {
        if (!agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            return IntegrationConstants.ProTestingConstants.DEFAULT_XI_CHANNEL;
        }

        return CommunicationChannelID.builder()
            .componentID("TEST_MigrationHelper")
            .channelID(String.format("TEST_MigrationHelperSender_%s", agent.getSystemId().replace("-", "_")))
            .build();
    }

    /**
     * Propagation MANDATORY makes Spring reject a call through the proxy when no transaction is
     * active. Both public entry points above are transactional. The method builds all objects in
     * memory first, then inserts them and creates audits and recordings in a fixed order.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<String> runTestCases(
        TestCaseRunningContext testCaseRunningContext,
        String userName,
        ScenarioMapping scenarioMapping
    ) {

        log.debug("#runTestCases(TestCaseRunningPreparationResult testCaseRunningPreparationResult, String userName, ScenarioMapping scenarioMapping), " +
            "..., {}, ...", userName);
        boolean batchMode = true;

        // Opened here as well, since this public method can be entered without going through the
        // entry points above.
        testRunDao.initBatchSession();

        // Resolved once and stamped on every test run of this call, so all runs in one request
        // share one report type.
        TestingReportType testingReportType = getTestingReportType(testCaseRunningContext);

        // These lists and maps collect every object and audit entry built during the walk. Nothing
        // is written until the walk is complete.
        List<TestRun> testRunsPreparedForInsert = new ArrayList<>();
        List<TestRunResult> testRunResultsPreparedForInsert = new ArrayList<>();
        List<MessageRun> messageRunsPreparedForInsert = new ArrayList<>();
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry = new HashMap<>();
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry = new HashMap<>();
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry = new HashMap<>();
        List<RecordingRequestModelV1> recordingRequestModels = new ArrayList<>();

        // Each test case is processed in list order. An exception from any test case, such as a
        // baseline group without exactly one inbound message, leaves this method before any insert
        // below.
        testCaseRunningContext.getTestCaseIdsWhichShouldBeRun()
            .forEach(testCaseId -> runTestCase(
                testCaseId,
                testCaseRunningContext,
                userName,
                testingReportType,
                scenarioMapping,
                testRunsPreparedForInsert,
                testRunResultsPreparedForInsert,
                messageRunsPreparedForInsert,
                testCaseIdToTestRunAuditEntry,
                testRunIdToTestRunResultAuditEntry,
                testRunIdToMessageRunAuditEntry,
                recordingRequestModels,
                batchMode
            ));

        // Test runs, results and message runs are inserted first, then their audit entries, then
        // recording requests. Recording models refer to test run ids assigned to runs created
        // during the walk.
        insertPreparedObjects(testRunsPreparedForInsert, testRunResultsPreparedForInsert, messageRunsPreparedForInsert, batchMode);

        saveAuditEntries(testCaseIdToTestRunAuditEntry, testRunIdToTestRunResultAuditEntry, testRunIdToMessageRunAuditEntry);

        // Only baseline runs add recording models, so for a purely regression request this does
        // nothing.
        insertAndStartRecordings(testCaseRunningContext, recordingRequestModels);

        // The two checks are independent. A request that mixes event mesh and other test objects
        // publishes both events, and one where no run's test object is in the map publishes
        // neither.
        Map<String, IntegrationObject> idToIntegrationObject = testCaseRunningContext.getIntegrationObjectMap();
        if (hasEventMesh(idToIntegrationObject, testRunsPreparedForInsert)) {
            organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(testCaseRunningContext.getOrganizationId(),
                OrganizationProgressEventType.EM_TEST_RUN_CREATED));
        }
        if (hasOtherType(idToIntegrationObject, testRunsPreparedForInsert)) {
            organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(testCaseRunningContext.getOrganizationId(),
                OrganizationProgressEventType.TEST_RUN_CREATED));
        }

        // Ids are returned in the order the runs were built: by test case, then by test
        // integration object.
        return Utils.getValuesList(testRunsPreparedForInsert, TestRun::getId);
    }

    /**
     * Replaces the sender metadata URL, in place, with the value the iFlow parameter service
     * resolves for this iFlow, URL, agent and organization. The metadata object comes from the
     * integration object's running data, so the resolved URL is what gets added to the test run's
     * sender metadata list.
     */
    private void updateUrlPathForIFlow(SenderMetadata senderMetadata, IntegrationObject testIntegrationObject, boolean batchMode) {
        String url = iFlowParameterResolverService.resolveIFlowParameter(
            senderMetadata.getIFlowTechnicalName(),
            senderMetadata.getUrl(),
            testIntegrationObject.getAgentId(),
            testIntegrationObject.getOrganizationId(),
            batchMode
        );
        senderMetadata.setUrl(url);
    }

    /**
     * Builds one expected result, notes its inbound id on the test run when metadata
     * initialization is needed, adds the result to the insert list and merges it into the test
     * run's result audit entry.
     */
    private void createAndAddTestRunResult(
        Message message,
        String inboundMessageId,
        String groupId,
        TestRun testRun,
        ScenarioMapping scenarioMapping,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        Set<String> externalMsgIds,
        String userName,
        List<TestRunResult> testRunResultsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry
    ) {
        TestRunResult testRunResult = createTestRunResult(
            message,
            inboundMessageId,
            groupId,
            testRun,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            iflowTechnicalName,
            externalMsgIds
        );
        updateInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(testRun, message, inboundMessageId);
        testRunResultsPreparedForInsert.add(testRunResult);
        addTestRunResultAuditEntry(testRun, userName, testRunResult, testRunIdToTestRunResultAuditEntry);
    }

    /**
     * Builds an unsaved result expecting the given message. Its status starts at NOT_RECEIVED and
     * its order number is either copied from the message or generated for aggregation tests.
     */
    private TestRunResult createTestRunResult(
        Message message,
        String inboundMessageId,
        String groupId,
        TestRun testRun,
        ScenarioMapping scenarioMapping,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        Set<String> externalMsgIds
    ) {
        TestRunResult testRunResult = new TestRunResult();
        // Additional data must be filled first, because the receiver hash below is computed from
        // the mapped from, to and interface values written into it.
        fillTestRunResultAdditionalData(
            testRunResult,
            message,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            iflowTechnicalName,
            externalMsgIds
        );
        testRunResult.setOrganizationId(testRun.getOrganizationId());
        testRunResult.setTestRunId(testRun.getId());
        testRunResult.setInboundMessageId(inboundMessageId);
        testRunResult.setGroupId(groupId);
        testRunResult.setExpectedMessageId(message.getId());
        testRunResult.setMplAttachment(message.isMplAttachment());
        testRunResult.setReceiverHash(
            buildReceiverHashForTestRunResult(
                testRunResult,
                testRunResult.getDeserializedAdditionalData().getFrom(),
                testRunResult.getDeserializedAdditionalData().getTo(),
                testRunResult.getDeserializedAdditionalData().getInterfaceInfo()
            )
        );
        // Aggregation tests need a fresh correlation key per result, so the message's own order
        // number is not reused. With prefix P and length 9 the order number is P plus nine random
        // letters and digits.
        if (message.isTestWithAggregator()) {
            String orderNumberForAggregationCase = RandomStringUtils.random(aggregationTestingDynamicCorrelationIdLength, true, true);
            log.debug("Generated correlation key {} for aggregation case. Test run: {}, test run result: {}",
                orderNumberForAggregationCase, testRun.getId(), testRunResult.getId()
            );
            testRunResult.setOrderNumber(aggregationTestingDynamicCorrelationIdPrefixForIrtDb + orderNumberForAggregationCase);
        } else {
            testRunResult.setOrderNumber(message.getOrderNumber());
        }
        testRunResult.setStage(message.getStage());
        testRunResult.setProcessingType(message.getProcessingType());
        // Every result starts as not received.
        testRunResult.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        // A single external message id is stored directly only when the group had exactly one
        // inbound message. With two or more, the field stays unset and the ids remain in the set
        // passed in, which is copied into additional data only for PRO sources.
        if (CollectionUtils.size(externalMsgIds) == 1) {
            testRunResult.setExternalMessageId(new LinkedList<>(externalMsgIds).get(0));
        }
        testRunResult.setHasConfidentialData(message.isHasConfidentialData());
        return testRunResult;
    }

    /**
     * For PRO sources the hash is built from the mapped sender component, interface and receiver
     * component. For other platforms it is built from the whole additional data. The source
     * platform must be set, since equals is called on it.
     */
    private String buildReceiverHashForTestRunResult(
        TestRunResult testRunResult,
        CommunicationComponentID fromCommunicationComponent,
        CommunicationComponentID toCommunicationComponent,
        DesignObjectID interfaceInfo
    ) {
        if (testRunResult.getDeserializedAdditionalData().getSourceSystemPlatform().equals(Platform.PRO)) {
            return Message.buildHashForPro(fromCommunicationComponent, interfaceInfo, toCommunicationComponent);
        } else {
            return Message.buildHashFromAdditionalData(testRunResult.getDeserializedAdditionalData());
        }
    }

    /**
     * Copies the message's additional data into the result, platform by platform. For PRO sources
     * the sender, receiver and interface are first rebuilt and passed through the scenario mapping
     * for the agent and test system ids.
     */
    private void fillTestRunResultAdditionalData(
        TestRunResult testRunResult,
        Message message,
        ScenarioMapping scenarioMapping,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        Set<String> externalMsgIds
    ) {

        //TODO mapping a B2B-scenario
        CommunicationComponentID fromCommunicationComponent = null;
        // These stay null for non-PRO sources. The switch below writes them only in the PRO case.
        CommunicationComponentID toCommunicationComponent = null;
        DesignObjectID interfaceInfo = null;

        Message.AdditionalData messageDeserializedAdditionalData = message.getDeserializedAdditionalData();

        // New CommunicationComponentID and DesignObjectID objects are built from the message's
        // values, so the mapping helpers work on these new objects and not on the message's own
        // additional data.
        if (messageDeserializedAdditionalData.getSourceSystemPlatform().equals(Platform.PRO)) {
            //TODO should we prepare CommunicationComponentID and DesignObjectID separately?
            fromCommunicationComponent = CommunicationComponentID.builder()
                .partyID(messageDeserializedAdditionalData.getFrom().getPartyID())
                .componentID(messageDeserializedAdditionalData.getFrom().getComponentID())
                .build();
            toCommunicationComponent = CommunicationComponentID.builder()
                .partyID(messageDeserializedAdditionalData.getTo().getPartyID())
                .componentID(messageDeserializedAdditionalData.getTo().getComponentID())
                .build();
            interfaceInfo = DesignObjectID.builder()
                .name(messageDeserializedAdditionalData.getInterfaceInfo().getName())
                .namespace(messageDeserializedAdditionalData.getInterfaceInfo().getNamespace())
                .build();
            // The sender component is mapped together with the interface, while the receiver below
            // is mapped as a component only. Both calls use the agent object's and the test
            // object's agent system ids.
            ScenarioMappingHelper.applyMappingForCommunicationComponentIdAndDesignObjectId(
                fromCommunicationComponent,
                interfaceInfo,
                scenarioMapping,
                agentIntegrationObject.getAgentSystemId(),
                testIntegrationObject.getAgentSystemId()
            );
            ScenarioMappingHelper.applyMappingForCommunicationComponentId(
                toCommunicationComponent,
                scenarioMapping,
                agentIntegrationObject.getAgentSystemId(),
                testIntegrationObject.getAgentSystemId()
            );
        }

        Message.AdditionalData testRunResultAdditionalData = testRunResult.getDeserializedAdditionalData();
        testRunResultAdditionalData.setSourceSystemPlatform(messageDeserializedAdditionalData.getSourceSystemPlatform());
        // The B2B flag follows the test object's type, not the message, so the same message can
        // produce B2B and non-B2B results for different test objects.
        testRunResultAdditionalData.setRelatedToB2bScenario(testIntegrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO);
        // PRO copies the mapped routing values, the update flag and the external ids. CPI copies
        // step, branch, split and multicast positions plus the chosen iFlow name. API_MANAGEMENT
        // and other platforms get only the platform and B2B flag set above.
        switch (testRunResultAdditionalData.getSourceSystemPlatform()) {
            case PRO:
                testRunResultAdditionalData.setFrom(fromCommunicationComponent);
                testRunResultAdditionalData.setInterfaceInfo(interfaceInfo);
                testRunResultAdditionalData.setTo(toCommunicationComponent);
                testRunResultAdditionalData.setSenderMetadataNeedsToBeUpdated(messageDeserializedAdditionalData.isSenderMetadataNeedsToBeUpdated());
                testRunResultAdditionalData.setExternalMessageIds(externalMsgIds);
                break;
            case CPI:
                testRunResultAdditionalData.setModelStepId(messageDeserializedAdditionalData.getModelStepId());
                testRunResultAdditionalData.setStepName(messageDeserializedAdditionalData.getStepName());
                testRunResultAdditionalData.setChildCount(messageDeserializedAdditionalData.getChildCount());
                testRunResultAdditionalData.setBranchId(messageDeserializedAdditionalData.getBranchId());
                testRunResultAdditionalData.setActivity(messageDeserializedAdditionalData.getActivity());
                testRunResultAdditionalData.setSplitIndex(messageDeserializedAdditionalData.getSplitIndex());
                testRunResultAdditionalData.setMulticastIndex(messageDeserializedAdditionalData.getMulticastIndex());
                testRunResultAdditionalData.setGarravanSplitIndex(messageDeserializedAdditionalData.getGarravanSplitIndex());
                testRunResultAdditionalData.setGarravanMulticastIndex(messageDeserializedAdditionalData.getGarravanMulticastIndex());
                testRunResultAdditionalData.setIflowTechnicalName(iflowTechnicalName);
                testRunResultAdditionalData.setRelatesToFirstMpl(messageDeserializedAdditionalData.isRelatesToFirstMpl());
                testRunResultAdditionalData.setTopicName(messageDeserializedAdditionalData.getTopicName());
                break;
            case API_MANAGEMENT:
            default:
                break;
        }

        // The changes are made on the deserialized view, so they are written back to the
        // serialized form before the caller reads the receiver hash.
        testRunResult.serializeAdditionalData();
    }

    /**
     * Records the inbound id on the test run when the message asks for metadata initialization on
     * its first run. This requires the non-strict flag, or the agent object and the test object
     * being the same. The set is created lazily on first need, even if the id turns out blank and
     * is not added. Outbound results with no single inbound message pass a null id and only
     * trigger the creation.
     */
    private void updateInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(TestRun testRun, Message message, String inboundMessageId) {
        boolean agentAndTestObjectsAreTheSame = testRun.getDeserializedAdditionalData().getAgentObjectId().equals(
            testRun.getDeserializedAdditionalData().getTestObjectId()
        );
        if ((enableNonStrictDynamicMessageInterfaceUpdate || agentAndTestObjectsAreTheSame) && message.getDeserializedAdditionalData().requiresMetadataInitializationDuringTheFirstRun()) {
            if (testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() == null) {
                testRun.getDeserializedAdditionalData().setInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(new HashSet<>());
            }
            if (StringUtils.isNotBlank(inboundMessageId)) {
                testRun.getDeserializedAdditionalData().getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically().add(inboundMessageId);
            }
        }
    }

    /**
     * Keeps one audit entry per test run for all its results. The first result creates the entry,
     * linked to the test run. Each further result switches the header to the plural form. Every
     * result is linked, so a run with three results ends with one entry, a plural header and three
     * result links.
     */
    private void addTestRunResultAuditEntry(TestRun testRun, String userName, TestRunResult testRunResult, Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry) {
        AuditEntry testRunResultAuditEntry = testRunIdToTestRunResultAuditEntry.get(testRun.getId());
        if (testRunResultAuditEntry == null) {
            testRunResultAuditEntry = AuditService.objectLifecycleAuditEntry(
                userName,
                EventName.CREATED,
                testRunResult.getOrganizationId()
            );
            testRunResultAuditEntry.setMessageHeader("Test Run Result was created");
            AuditService.addTestRunLinkToAuditEntry(testRunResultAuditEntry, testRun);
            testRunIdToTestRunResultAuditEntry.put(testRun.getId(), testRunResultAuditEntry);
        } else {
            testRunResultAuditEntry.setMessageHeader("Test Run Results were created");
        }
        AuditService.addTestRunResultLinkToAuditEntry(testRunResultAuditEntry, testRunResult);
    }

    /**
     * Builds one message run for an inbound message, adds it to the insert list and merges it into
     * the test run's message run audit entry.
     */
    private void createAndAddMessageRun(
        String inboundMessageId,
        String groupId,
        TestRun testRun,
        String externalMsgId,
        boolean aggregation,
        String userName,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        MessageRun messageRun = createMessageRun(inboundMessageId, groupId, testRun, externalMsgId, aggregation);
        messageRunsPreparedForInsert.add(messageRun);
        addMessageRunAuditEntry(testRun, userName, messageRun, testRunIdToMessageRunAuditEntry);
    }

    /**
     * Message runs start as NOT_SENT. The aggregation flag comes from the inbound message so later
     * sending can treat aggregator cases differently.
     */
    private MessageRun createMessageRun(String inboundMessageId, String groupId, TestRun testRun, String externalMsgId, boolean aggregation) {
        MessageRun messageRun = new MessageRun();
        messageRun.setOrganizationId(testRun.getOrganizationId());
        messageRun.setTestRunId(testRun.getId());
        messageRun.setInboundMessageId(inboundMessageId);
        messageRun.setMessageGroupId(groupId);
        messageRun.setExternalMessageId(externalMsgId);
        messageRun.setAggregation(aggregation);
        messageRun.setRunStatus(MessageRunStatus.NOT_SENT);
        return messageRun;
    }

    /**
     * Same merging as for results: one entry per test run, a plural header from the second message
     * run on, and a link to every message run.
     */
    private void addMessageRunAuditEntry(TestRun testRun, String userName, MessageRun messageRun, Map<String, AuditEntry> testRunIdToMessageRunAuditEntry) {
        AuditEntry messageRunAuditEntry = testRunIdToMessageRunAuditEntry.get(testRun.getId());
        if (messageRunAuditEntry == null) {
            messageRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                userName,
                EventName.CREATED,
                messageRun.getOrganizationId()
            );
            messageRunAuditEntry.setMessageHeader("Message Run was created");
            AuditService.addTestRunLinkToAuditEntry(messageRunAuditEntry, testRun);
            testRunIdToMessageRunAuditEntry.put(testRun.getId(), messageRunAuditEntry);
        } else {
            messageRunAuditEntry.setMessageHeader("Message Runs were created");
        }
        AuditService.addMessageRunLinkToAuditEntry(messageRunAuditEntry, messageRun);
    }

    /**
     * Loads the test case's messages once and groups them. It then builds one test run per test
     * integration object that preparation assigned to this test case, all sharing the same message
     * groups.
     */
    private void runTestCase(
        String testCaseId,
        TestCaseRunningContext testCaseRunningContext,
        String userName,
        TestingReportType testingReportType,
        ScenarioMapping scenarioMapping,
        List<TestRun> testRunsPreparedForInsert,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry,
        List<RecordingRequestModelV1> recordingRequestModels,
        boolean batchMode
    ) {
        //TODO better exception handling
        //TODO any problems with running at different test systems from one test case?

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(testCaseRunningContext.getTestCaseMap().get(testCaseId).getOrganizationId());
        // Limits the search to this one test case, within the organization of the test case.
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        // Each group id maps to a pair: the left list holds the group's inbound messages and the
        // right list its outbound messages, as processMessageGroup reads them.
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup = Message.splitMessagesByGroup(messages);

        // The test case must have an entry in this map. The same grouped messages are reused for
        // every test integration object, so each gets its own run with its own results.
        testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCaseId).forEach(testIntegrationObjectId -> processTestIntegrationObject(
            testCaseRunningContext,
            userName,
            testingReportType,
            scenarioMapping,
            testRunsPreparedForInsert,
            testRunResultsPreparedForInsert,
            messageRunsPreparedForInsert,
            testCaseIdToTestRunAuditEntry,
            testRunIdToTestRunResultAuditEntry,
            testRunIdToMessageRunAuditEntry,
            recordingRequestModels,
            testCaseId,
            testIntegrationObjectId,
            messagesByGroup,
            batchMode
        ));
    }

    /**
     * Builds the test run for one test case on one test integration object. It fills the run's
     * configuration and platform-specific data, audits it, creates results and message runs per
     * group, queues a recording for baseline runs and finally serializes the run's additional
     * data.
     */
    private void processTestIntegrationObject(
        TestCaseRunningContext testCaseRunningContext,
        String userName,
        TestingReportType testingReportType,
        ScenarioMapping scenarioMapping,
        List<TestRun> testRunsPreparedForInsert,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry,
        List<RecordingRequestModelV1> recordingRequestModels,
        String testCaseId,
        String testIntegrationObjectId,
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup,
        boolean batchMode
    ) {
        TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
        // The agent object is the test case's source object. Both it and the test object must be
        // present in the context's integration object map.
        IntegrationObject agentIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testCase.getAgentObjectId());

        IntegrationObject testIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testIntegrationObjectId);
        TestRun testRun = createTestRun(
            testCaseRunningContext,
            testCase,
            agentIntegrationObject,
            testIntegrationObject,
            userName,
            testingReportType,
            messagesByGroup
        );
        // The run is queued now, but later steps keep changing the same instance, so the inserted
        // object includes everything filled below.
        testRunsPreparedForInsert.add(testRun);

        // Looks up the comparison settings that best fit this message, partner, test case and test
        // object. The result may be null, in which case the object's own or default test
        // configuration is used unchanged.
        ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
            testRun.getMessage(),
            testRun.getPartner(),
            testRun.getTestCaseId(),
            testRun.getDeserializedAdditionalData().getTestObjectId(),
            batchMode
        );

        // Must run before the platform branches and the group processing, which all read the used
        // test configuration stored here.
        fillUsedTestConfiguration(testIntegrationObject, testRun, comparisonSettings);

        // Only PRO and CPI test systems get extra run data. API_MANAGEMENT and others keep what
        // createTestRun set.
        switch (testRun.getDeserializedAdditionalData().getTestSystemPlatform()) {
            case PRO:
                fillTestRunAdditionalDataForPro(testCase, testIntegrationObject, testRun, testCaseRunningContext, agentIntegrationObject, scenarioMapping, batchMode);
                break;
            case CPI:
                fillTestRunAdditionalDataForCpi(testRun, testIntegrationObject, testCaseRunningContext, comparisonSettings, batchMode);
                break;
            case API_MANAGEMENT:
            default:
                break;
        }

        // Audited per test case, so several test objects of one test case end up in a single
        // entry.
        addTestRunAuditEntry(testCaseIdToTestRunAuditEntry, testCaseId, userName, testRun, testCase);
        // Results and message runs are created for every group of the test case, in the map's
        // iteration order.
        messagesByGroup.entrySet().forEach(messageGroup -> processMessageGroup(
            messageGroup,
            testRun,
            agentIntegrationObject,
            testIntegrationObject,
            userName,
            scenarioMapping,
            testRunResultsPreparedForInsert,
            messageRunsPreparedForInsert,
            testRunIdToTestRunResultAuditEntry,
            testRunIdToMessageRunAuditEntry,
            batchMode
        ));
        // Passes the number of groups as the message count a baseline recording should capture.
        createRecordingsRequests(testRun, testCase, testIntegrationObject, messagesByGroup.size(), recordingRequestModels);
        // Serialized last, because group processing and the platform branches have modified
        // external ids, inbound id sets, sender metadata and targets on the deserialized view.
        testRun.serializeAdditionalData();
    }

    /**
     * Handles one message group for one test run. The inbound side becomes message runs, or a
     * single result in baseline mode. Each outbound message may become a result, depending on
     * platform-specific filters.
     */
    private void processMessageGroup(
        Map.Entry<String, MutablePair<List<Message>, List<Message>>> messageGroup,
        TestRun testRun,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry,
        boolean batchMode
    ) {
        String groupId = messageGroup.getKey();

        List<Message> inboundMessages = messageGroup.getValue().getLeft();
        Set<String> externalMsgIds = new HashSet<>();
        // Returns the inbound message only when the group has exactly one. It also fills the
        // external id set for all inbound messages of the group.
        Message inboundMessage = getInboundMessageAndFillExternalMsgIds(inboundMessages, externalMsgIds, testRun, messageGroup);

        List<Message> outboundMessages = messageGroup.getValue().getRight();

        // The platform of the test system decides how outbound messages are filtered and what
        // iFlow name, if any, the results carry.
        switch (testRun.getDeserializedAdditionalData().getTestSystemPlatform()) {
            case PRO:
                processInboundMessages(
                    inboundMessages,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    null,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    messageRunsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    testRunIdToMessageRunAuditEntry
                );
                outboundMessages.forEach(outboundMessage -> processPiOutboundMessage(
                    outboundMessage,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    externalMsgIds
                ));
                break;
            case CPI:
                // Tracked objects of the test object, looked up by iFlow technical name in
                // processCpiOutboundMessage. They are loaded again for each group.
                Map<String, TrackedObject> iflowTrackedObjectMap = trackedObjectsUtilsService.getIflowTrackedObjectsMap(testIntegrationObject, batchMode);
                String firstIFlowTechnicalName;
                // Picks the name of the first iFlow. A regression run that does not run on a
                // sender scenario, with an iFlow-related test object and a single inbound message,
                // takes it from the sender metadata resolved for that message. A chain takes its
                // sender iFlow's name. Anything else takes the test object's own technical name.
                if (
                    TestCaseType.REGRESSION.equals(testRun.getTestCaseType())
                        && !testRun.getDeserializedAdditionalData().getUsedTestConfiguration().isRunOnSenderScenario()
                        && testIntegrationObject.getObjectType().isCpiIFlowRelated()
                        && inboundMessage != null
                ) {
                    firstIFlowTechnicalName = SenderMetadataResolver.getSenderMetadata(testRun, inboundMessage.getDeserializedAdditionalData()).getIFlowTechnicalName();
                } else if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                    firstIFlowTechnicalName = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow()
                        .getTechnicalName();
                } else {
                    firstIFlowTechnicalName = testIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
                }
                processInboundMessages(
                    inboundMessages,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    firstIFlowTechnicalName,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    messageRunsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    testRunIdToMessageRunAuditEntry
                );
                outboundMessages.forEach(outboundMessage -> processCpiOutboundMessage(
                    outboundMessage,
                    testRun,
                    inboundMessage,
                    firstIFlowTechnicalName,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    iflowTrackedObjectMap,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    externalMsgIds
                ));
                break;
            // API management results take every outbound message with no stage or step filter and
            // no iFlow name.
            case API_MANAGEMENT:
                processInboundMessages(
                    inboundMessages,
                    testRun,
                    inboundMessage,
                    groupId,
                    agentIntegrationObject,
                    testIntegrationObject,
                    null,
                    userName,
                    scenarioMapping,
                    testRunResultsPreparedForInsert,
                    messageRunsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry,
                    testRunIdToMessageRunAuditEntry
                );
                outboundMessages.forEach(outboundMessage -> createAndAddTestRunResult(
                    outboundMessage,
                    inboundMessage != null ? inboundMessage.getId() : null,
                    groupId,
                    testRun,
                    scenarioMapping,
                    agentIntegrationObject,
                    testIntegrationObject,
                    null,
                    externalMsgIds,
                    userName,
                    testRunResultsPreparedForInsert,
                    testRunIdToTestRunResultAuditEntry
                ));
                break;
            // Other platforms produce neither results nor message runs for this group.
            default:
                break;
        }
    }

    /**
     * In baseline mode the group must hold exactly one inbound message, and that message itself
     * becomes the expected result. A group with zero or two inbound messages throws, which aborts
     * the whole request before any insert. In every other mode each inbound message gets its own
     * message run. Two inbound messages in a regression group give two message runs.
     */
    private void processInboundMessages(
        List<Message> inboundMessages,
        TestRun testRun,
        Message inboundMessage,
        String groupId,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String iflowTechnicalName,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        if (TestCaseType.BASELINE.equals(testRun.getTestCaseType())) {
            if (CollectionUtils.size(inboundMessages) == 0) {
                throw new ApplicationException(String.format("Inbound message is not found in group %s but it's required for baseline testing", groupId));
            }
            if (CollectionUtils.size(inboundMessages) > 1) {
                throw new ApplicationException(String.format(
                    "One and only one inbound message is needed for baseline testing but %d inbound messages are found in group %s",
                    CollectionUtils.size(inboundMessages),
                    groupId
                ));
            }
            createAndAddTestRunResult(
                inboundMessage,
                inboundMessage.getId(),
                groupId,
                testRun,
                scenarioMapping,
                agentIntegrationObject,
                testIntegrationObject,
                iflowTechnicalName,
                null,
                userName,
                testRunResultsPreparedForInsert,
                testRunIdToTestRunResultAuditEntry
            );
        } else {
            // An external message id is generated from the run id and inbound id only when the
            // agent object has PRO object data. Otherwise it stays null.
            inboundMessages.forEach(inbMessage -> createAndAddMessageRun(
                inbMessage.getId(),
                groupId,
                testRun,
                StringUtils.isNotBlank(agentIntegrationObject.getProObjectDataId())
                    ? TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(
                    testRun.getId(),
                    inbMessage.getId(),
                    testRun.isHasConfidentialData()
                ) : null,
                inbMessage.isTestWithAggregator(),
                userName,
                messageRunsPreparedForInsert,
                testRunIdToMessageRunAuditEntry
            ));
        }
    }

    /**
     * Creates a result for a PRO outbound message unless its stage is filtered out.
     * INBOUND_EDI_XML is always skipped. The sync service response is skipped in regression, and
     * in baseline unless the third-stage option is on. AFTER_RESULT_MAPPING is skipped when
     * processing stops once finished.
     */
    private void processPiOutboundMessage(
        Message outboundMessage,
        TestRun testRun,
        Message inboundMessage,
        String groupId,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Set<String> externalMsgIds
    ) {
        if (MessageProcessingStage.INBOUND_EDI_XML.equals(outboundMessage.getStage())) {
            return;
        }

        // The used test configuration already holds PRO defaults, comparison settings and
        // confidential-data overrides.
        IntegrationObject.TestConfiguration testConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();

        // A baseline run keeps the sync response only when the used configuration asks to test the
        // third-stage message. Regression runs never keep it.
        if (MessageProcessingStage.SYNC_SERVICE_RESPONSE.equals(outboundMessage.getStage())) {
            if (TestCaseType.REGRESSION.equals(testRun.getTestCaseType()) || (
                TestCaseType.BASELINE.equals(testRun.getTestCaseType()) && !testConfiguration.isTest3rdStageMessageInBaselineTestCases()
            )) {
                return;
            }
        }

        // This flag can be set by fillTestRunAdditionalDataForPro for confidential exactly-once
        // scenarios, which then drops these results.
        if (MessageProcessingStage.AFTER_RESULT_MAPPING.equals(outboundMessage.getStage())) {
            if (testConfiguration.isStopMessageWhenProcessingIsFinished()) {
                return;
            }
        }

        createAndAddTestRunResult(
            outboundMessage,
            inboundMessage != null ? inboundMessage.getId() : null,
            groupId,
            testRun,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            null,
            externalMsgIds,
            userName,
            testRunResultsPreparedForInsert,
            testRunIdToTestRunResultAuditEntry
        );
    }

    /**
     * Creates a result for a CPI outbound message. For iFlow-related test objects it requires a
     * tracked object and a passing run step filter, and picks which iFlow name the result carries.
     * Other test objects take every outbound message with an empty iFlow name.
     */
    private void processCpiOutboundMessage(
        Message outboundMessage,
        TestRun testRun,
        Message inboundMessage,
        String firstIFlowTechnicalName,
        String groupId,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        Map<String, TrackedObject> iflowTrackedObjectMap,
        String userName,
        ScenarioMapping scenarioMapping,
        List<TestRunResult> testRunResultsPreparedForInsert,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Set<String> externalMsgIds
    ) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        String modelStepId = outboundMessage.getDeserializedAdditionalData().getModelStepId();
        String activity = outboundMessage.getDeserializedAdditionalData().getActivity();

        // Chain handling here follows the agent object's type, while the tracked object lookup
        // below uses the message's own iFlow name only for chains.
        boolean iflowChain = agentIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN;
        // For a chain, the first object is the chain's sender iFlow rather than the chain itself.
        String firstIntegrationObjectTechnicalName = agentIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
        if (iflowChain) {
            firstIntegrationObjectTechnicalName = agentIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData()
                .getSenderIFlow().getTechnicalName();
        }

        TrackedObject testTrackedObject;
        if (iflowChain) {
            testTrackedObject = iflowTrackedObjectMap.get(
                outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName()
            );
        } else {
            testTrackedObject = iflowTrackedObjectMap.get(
                testIntegrationObject.getCpiIntegrationObjectData().getTechnicalName()
            );
        }

        // Non-iFlow test objects skip both the tracked object check and the step filter.
        if (!testIntegrationObject.getObjectType().isCpiIFlowRelated()) {
            createAndAddTestRunResult(
                outboundMessage,
                inboundMessage != null ? inboundMessage.getId() : null,
                groupId,
                testRun,
                scenarioMapping,
                agentIntegrationObject,
                testIntegrationObject,
                "",
                externalMsgIds,
                userName,
                testRunResultsPreparedForInsert,
                testRunIdToTestRunResultAuditEntry
            );
            return;
        }

        // An outbound message whose iFlow has no tracked object on the test side is silently
        // dropped.
        if (testTrackedObject == null) {
            return;
        }
        // Drops steps that the used test configuration excludes for this tracked object, based on
        // the model step id and activity.
        if (!CpiRunStepsFilterUtils.checkIfParametersSatisfyToFilter(
            testRunAdditionalData.getUsedTestConfiguration(), testTrackedObject, modelStepId, activity
        )) {
            return;
        }

        // Messages from the agent's first iFlow are labelled with the first iFlow name chosen in
        // processMessageGroup, which may come from sender metadata. Messages from any other iFlow
        // take the tracked object's name.
        boolean outboundMessageBelongsToFirstObject = firstIntegrationObjectTechnicalName
            .equals(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName());
        String iflowTechnicalName = outboundMessageBelongsToFirstObject ? firstIFlowTechnicalName : testTrackedObject.getName();
        createAndAddTestRunResult(
            outboundMessage,
            inboundMessage != null ? inboundMessage.getId() : null,
            groupId,
            testRun,
            scenarioMapping,
            agentIntegrationObject,
            testIntegrationObject,
            iflowTechnicalName,
            externalMsgIds,
            userName,
            testRunResultsPreparedForInsert,
            testRunIdToTestRunResultAuditEntry
        );
    }

    /**
     * When the group has exactly one inbound message, returns it and adds its generated external
     * id to the set. That id is also added to the test run's list, but only if the group has
     * outbound messages. With zero or several inbound messages it returns null and adds one id per
     * inbound message to the set only. Two inbound messages give a set of two and no run-level id.
     */
    private Message getInboundMessageAndFillExternalMsgIds(
        List<Message> inboundMessages,
        Set<String> externalMsgIds,
        TestRun testRun,
        Map.Entry<String, MutablePair<List<Message>, List<Message>>> messageGroup
    ) {
        Message inboundMessage = null;
        if (CollectionUtils.size(inboundMessages) == 1) {
            inboundMessage = inboundMessages.get(0);
            String externalMsgId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(
                testRun.getId(),
                inboundMessage.getId(),
                testRun.isHasConfidentialData()
            );
            externalMsgIds.add(externalMsgId);
            if (CollectionUtils.isNotEmpty(messageGroup.getValue().getRight())) {
                testRun.getDeserializedAdditionalData().getExternalMessageIds().add(externalMsgId);
            }
        } else {
            for (Message inbMessage : inboundMessages) {
                externalMsgIds.add(TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(
                    testRun.getId(),
                    inbMessage.getId(),
                    testRun.isHasConfidentialData()
                ));
            }
        }
        return inboundMessage;
    }

    /**
     * Builds an unsaved test run from the test case, the two integration objects and their agents.
     * It sets status UNFINISHED, the run time, the user, the platform, versions, connection target
     * and titles.
     */
    private TestRun createTestRun(
        TestCaseRunningContext testCaseRunningContext,
        TestCase testCase,
        IntegrationObject agentIntegrationObject,
        IntegrationObject testIntegrationObject,
        String userName,
        TestingReportType testingReportType,
        Map<String, MutablePair<List<Message>, List<Message>>> messagesByGroup
    ) {
        TestRun testRun = new TestRun();
        testRun.setOrganizationId(testCase.getOrganizationId());
        testRun.setTestCaseId(testCase.getId());
        testRun.setTestObjectId(testIntegrationObject.getId());
        testRun.setTestingTemplateRunId(
            testCaseRunningContext.getLinkedTestingTemplateRun() != null ? testCaseRunningContext.getLinkedTestingTemplateRun().getId() : null
        );
        testRun.setRunDate(new Date());
        testRun.setRunBy(userName);
        testRun.setStatus(TestRunStatus.UNFINISHED);
        // A test case type set on the context overrides the test case's own type for every run of
        // this call.
        testRun.setTestCaseType(testCaseRunningContext.getTestCaseType() == null ? testCase.getTestCaseType() : testCaseRunningContext.getTestCaseType());
        testRun.setHasConfidentialData(testCase.isHasConfidentialData());
        testRun.setReportType(testingReportType);

        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        testRunAdditionalData.setTestSystemPlatform(Platform.identifyPlatformByObjectType(testIntegrationObject.getObjectType()));
        // Both the test object's agent and the agent object's agent must be in the context's agent
        // map. The test agent is used for system id, URL, platform and versions.
        Agent testAgent = testCaseRunningContext.getAgentMap().get(testIntegrationObject.getAgentId());
        ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testAgent, testIntegrationObject);
        testRunAdditionalData.setTestSystemAgentId(testIntegrationObject.getAgentId());
        testRun.setAgentSystemId(testCaseRunningContext.getAgentMap().get(agentIntegrationObject.getAgentId()).getSystemId());
        testRun.setTestSystemId(testAgent.getSystemId());
        testRunAdditionalData.setTestCaseProcessingType(testCase.getProcessingType());
        // Set here for every platform and again below for PRO agents with the same value.
        testRunAdditionalData.setProMessagesRetrievingWay(proMessagesRetrievingWay);

        updateVersionsInTestRun(testRunAdditionalData, testIntegrationObject, testAgent);
        updateRuntimeLocationIdInTestRun(testRunAdditionalData, testIntegrationObject, testAgent);

        // By default the run connects through the test system's agent.
        // fillRegressionTestRunAdditionalDataForPro replaces all three values when the sender
        // channel names an adapter engine.
        testRunAdditionalData.setIdOfAgentToConnect(testRunAdditionalData.getTestSystemAgentId());
        testRunAdditionalData.setSystemIdOfAgentToConnect(testRun.getTestSystemId());
        testRunAdditionalData.setUrlOfAgentToConnect(testAgent.getUrl());
        if (testAgent.getPlatform().equals(Platform.PRO)) {
            testRunAdditionalData.setProMessagesRetrievingWay(proMessagesRetrievingWay);
            testRunAdditionalData.setJmsIntegrationEnabled(testAgent.getDeserializedAdditionalData().isJmsIntegrationEnabled());
            testRunAdditionalData.setProMessagesDownloadingWay(testAgent.getDeserializedAdditionalData().getProMessagesDownloadingWay());
        }

        testRun.setMessage(testCase.getMessage());
        testRun.setPartner(testCase.getPartner());
        // Counts message groups, not individual messages. A test case with three groups of two
        // messages each counts 3.
        testRun.setTotalTestedMessagesCount(messagesByGroup.size());
        testRun.setAgentObjectTitle(agentIntegrationObject.getObjectData().getTitle());
        testRun.setTestObjectTitle(testIntegrationObject.getObjectData().getTitle());
        testRun.setTestCaseTitle(testCase.getTitle());

        testRunAdditionalData.setAgentObjectId(agentIntegrationObject.getId());
        testRunAdditionalData.setTestObjectId(testIntegrationObject.getId());
        // Needs the agent and test object ids above to be set, and changes nothing for agents that
        // are not CPI integration suite agents.
        updateCorrelationForEventMeshInTestRun(testRunAdditionalData, testIntegrationObject, testAgent);

        TestingTemplate testingTemplate = testCaseRunningContext.getLinkedTestingTemplate();
        if (testingTemplate != null) {
            testRun.setTestingTemplateTitle(testingTemplate.getTitle());
        }

        return testRun;
    }

    /**
     * Only CPI agents flagged as integration suite copy the object's MPL correlation setting onto
     * the run. All others return without change.
     */
    private void updateCorrelationForEventMeshInTestRun(
        TestRun.AdditionalData testRunAdditionalData,
        IntegrationObject integrationObject,
        Agent testAgent
    ) {
        if (!Platform.CPI.equals(testAgent.getPlatform()) || !testAgent.getDeserializedAdditionalData().isIntegrationSuite()) {
            return;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        testRunAdditionalData.setShouldUseMplCorrelationId(cpiIntegrationObjectData.getDeserializedAdditionalData().isShouldUseMplCorrelationId());
    }

    /**
     * For CPI agents, versions come from the object's normal-data running data. The mock-data
     * entry is used only when no normal-data entry exists. If an object has both, with runtime
     * versions 2 and 3, the run records version 2.
     */
    private void updateVersionsInTestRun(
        TestRun.AdditionalData testRunAdditionalData,
        IntegrationObject integrationObject,
        Agent testAgent
    ) {
        if (!Platform.CPI.equals(testAgent.getPlatform())) {
            return;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);

        Map<TestCaseRunningMode, CpiIntegrationObjectData.TestRunningData> testRunningDataMap = cpiIntegrationObjectData.getTestRunningDataMap();
        CpiIntegrationObjectData.TestRunningData testRunningData = testRunningDataMap.get(TestCaseRunningMode.RUN_WITH_NORMAL_DATA);
        if (testRunningData != null) {
            updateTestRunAdditionalData(testRunAdditionalData, testRunningData);
            return;
        }
        testRunningData = testRunningDataMap.get(TestCaseRunningMode.RUN_WITH_MOCK_DATA);
        if (testRunningData != null) {
            updateTestRunAdditionalData(testRunAdditionalData, testRunningData);
        }
    }

    /**
     * Copies the object's runtime location id for CPI test agents only.
     */
    private void updateRuntimeLocationIdInTestRun(
        TestRun.AdditionalData testRunAdditionalData,
        IntegrationObject integrationObject,
        Agent testAgent
    ) {
        if (!Platform.CPI.equals(testAgent.getPlatform())) {
            return;
        }
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        testRunAdditionalData.setRuntimeLocationId(cpiIntegrationObjectData.getDeserializedAdditionalData().getRuntimeLocationId());
    }

    /**
     * Empty versions are skipped, so a blank value never overwrites a version set earlier.
     */
    private void updateTestRunAdditionalData(TestRun.AdditionalData testRunAdditionalData, CpiIntegrationObjectData.TestRunningData testRunningData) {
        if (StringUtils.isNotEmpty(testRunningData.getRuntimeArtifactVersion())) {
            testRunAdditionalData.setRuntimeArtifactVersion(testRunningData.getRuntimeArtifactVersion());
        }

        if (StringUtils.isNotEmpty(testRunningData.getDesignArtifactVersion())) {
            testRunAdditionalData.setDesignArtifactVersion(testRunningData.getDesignArtifactVersion());
        }
    }

    /**
     * Stores the configuration this run will use: the test object's own configuration, or the PRO
     * default when it has none. A new instance is built so later setters on it do not change the
     * source. Matching comparison settings override its fields, and their id and title are
     * recorded on the run.
     */
    private void fillUsedTestConfiguration(IntegrationObject testIntegrationObject, TestRun testRun, ComparisonSettings comparisonSettings) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration() != null
            ? testIntegrationObject.getTestConfiguration()
            : IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;
        IntegrationObject.TestConfiguration usedTestConfiguration = testConfiguration.toBuilder().build();

        if (comparisonSettings != null) {
            log.debug(
                "comparison settings are found for testObjectId = {}, message = {}, partner = {}, testCaseId = {}",
                testRunAdditionalData.getTestObjectId(), testRun.getMessage(), testRun.getPartner(), testRun.getTestCaseId()
            );
            usedTestConfiguration.copyFromComparisonSettings(comparisonSettings.getComparisonSettingsData());
            testRunAdditionalData.setUsedComparisonSettingsId(comparisonSettings.getComparisonSettingsData().getId());
            testRunAdditionalData.setUsedComparisonSettingsTitle(comparisonSettings.getComparisonSettingsData().getTitle());
        }

        testRunAdditionalData.setUsedTestConfiguration(usedTestConfiguration);
    }

    /**
     * For regression runs, collects the sender metadata, with URLs resolved, and the target and
     * sender iFlow names from the running data of the chosen running mode. The source is either
     * the sender scenario or the iFlow itself. For every run type it stores a warning about run
     * step ids in the used configuration.
     */
    private void fillTestRunAdditionalDataForCpi(
        TestRun testRun,
        IntegrationObject testIntegrationObject,
        TestCaseRunningContext testCaseRunningContext,
        ComparisonSettings comparisonSettings,
        boolean batchMode
    ) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        CpiIntegrationObjectData testIntegrationObjectData = testIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        if (testRun.getTestCaseType().equals(TestCaseType.REGRESSION)) {
            TestCaseRunningMode testCaseRunningMode = TestCaseRunningMode.determineTestCaseRunningMode(
                comparisonSettings,
                testIntegrationObject.getTestConfiguration()
            );

            IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration();
            // A configured sender scenario is used only when running on it is enabled. A chain
            // always uses its own sender iFlow id instead, overriding the configured value.
            String senderScenarioId = null;
            if (
                testConfiguration != null
                    && testConfiguration.isRunOnSenderScenario()
                    && testConfiguration.getSenderScenarioId() != null
            ) {
                senderScenarioId = testConfiguration.getSenderScenarioId();
            }

            if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                senderScenarioId = testIntegrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData().getSenderIFlow().getId();
            }

            if (senderScenarioId != null) {
                // The sender scenario must be in the context's integration object map and have
                // running data for the mode, since both are dereferenced without checks.
                IntegrationObject senderScenario = testCaseRunningContext.getIntegrationObjectMap().get(senderScenarioId);
                CpiIntegrationObjectData.TestRunningData testRunningData = senderScenario.getCpiIntegrationObjectData().getTestRunningDataMap().get(testCaseRunningMode);
                for (SenderMetadata senderMetadata : testRunningData.getSenderMetadataList()) {
                    updateUrlPathForIFlow(senderMetadata, senderScenario, batchMode);
                }
                testRunAdditionalData.getSenderMetadataList().addAll(testRunningData.getSenderMetadataList());
                // For a chain, the target is the sender scenario's test iFlow, packaged under the
                // chain's sender iFlow package. Otherwise the target is the test object itself,
                // with the package taken from the sender scenario's running data.
                if (testIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                    testRunAdditionalData.setTargetIFlowName(testRunningData.getTestIFlowTechnicalName());
                    testRunAdditionalData.setTargetIFlowPackageName(testIntegrationObject
                        .getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getSenderIFlow()
                        .getPackageName());
                } else {
                    testRunAdditionalData.setTargetIFlowName(testIntegrationObjectData.getTechnicalName());
                    testRunAdditionalData.setTargetIFlowPackageName(testRunningData.getTestIFlowPackageTechnicalName());
                }
                testRunAdditionalData.setSenderIFlowName(testRunningData.getTestIFlowTechnicalName());
                testRunAdditionalData.setSenderIFlowPackageName(testRunningData.getTestIFlowPackageTechnicalName());
                testRunAdditionalData.setTaskId(testRunningData.getTaskId());
            } else if (testIntegrationObject.getObjectType().isCpiIFlowRelated()) {
                CpiIntegrationObjectData.TestRunningData testRunningData = testIntegrationObjectData.getTestRunningDataMap().get(testCaseRunningMode);
                for (SenderMetadata senderMetadata : testRunningData.getSenderMetadataList()) {
                    updateUrlPathForIFlow(senderMetadata, testIntegrationObject, batchMode);
                }
                testRunAdditionalData.getSenderMetadataList().addAll(testRunningData.getSenderMetadataList());
                testRunAdditionalData.setTargetIFlowName(testRunningData.getTestIFlowTechnicalName());
                testRunAdditionalData.setTargetIFlowPackageName(testRunningData.getTestIFlowPackageTechnicalName());
                testRunAdditionalData.setTaskId(testRunningData.getTaskId());
            }
        }
        testRunAdditionalData.setWarning(
            cpiRunStepsFilterService.getWarningAboutNotFoundRunStepIdsForTestConfig(
                testIntegrationObject,
                testRun.getDeserializedAdditionalData().getUsedTestConfiguration(),
                batchMode
            )
        );
    }

    /**
     * Adjusts the used configuration for confidential PRO test cases, then sets the target header
     * and, for regression, the sender channel and connection agent. Baseline runs get only the
     * header. Other test case types get nothing more.
     */
    private void fillTestRunAdditionalDataForPro(
        TestCase testCase,
        IntegrationObject testIntegrationObject,
        TestRun testRun,
        TestCaseRunningContext testCaseRunningContext,
        IntegrationObject agentIntegrationObject,
        ScenarioMapping scenarioMapping,
        boolean batchMode
    ) {
        ProIntegrationObjectData proIntegrationTestObjectData = testIntegrationObject
            .getConcreteObjectData(ProIntegrationObjectData.class);

        IntegrationObject.TestConfiguration usedTestConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();
        // Confidential data changes the run's used configuration only, never the test object's
        // own. Exactly-once scenarios stop messages once processing finishes, which drops
        // after-result-mapping results later. Best-effort scenarios switch to mock data.
        if (testCase.isHasConfidentialData()) {
            ProcessingType processingType = proIntegrationTestObjectData.getDeserializedAdditionalData().getScenarioProcessingType();
            if (ProcessingType.EXACTLY_ONCE.equals(processingType) || ProcessingType.EXACTLY_ONCE_IN_ORDER.equals(processingType)) {
                usedTestConfiguration.setStopMessageWhenProcessingIsFinished(true);
            } else if (ProcessingType.BEST_EFFORT.equals(processingType)) {
                usedTestConfiguration.setTestWithMockData(true);
            }
        }

        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

        switch (testRun.getTestCaseType()) {
            case REGRESSION:
                fillRegressionTestRunAdditionalDataForPro(
                    proIntegrationTestObjectData,
                    testCase,
                    testIntegrationObject,
                    testCaseRunningContext,
                    agentIntegrationObject,
                    scenarioMapping,
                    testRunAdditionalData,
                    batchMode
                );
                break;
            case BASELINE:
                // When the test object's sender component is the wildcark * and the agent object
                // is a sender agreement, the agent's header is mapped onto the test system.
                // Otherwise the test object's header is used.
                testRunAdditionalData.setTargetTestObjectHeader(
                    "*".equals(proIntegrationTestObjectData.getHeader().getSenderComponentID())
                        && IntegrationObjectType.SENDER_AGREEMENT.equals(agentIntegrationObject.getObjectType())
                        ? ScenarioMappingHelper.mapMessageHeaderID(
                        agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                        scenarioMapping,
                        agentIntegrationObject.getAgentSystemId(),
                        testIntegrationObject.getAgentSystemId()
                    )
                        : proIntegrationTestObjectData.getHeader()
                );
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the PRO regression target header, the XI sender channel and the agent to connect to.
     * It reads the object's own or default configuration, not the comparison-adjusted copy.
     */
    private void fillRegressionTestRunAdditionalDataForPro(
        ProIntegrationObjectData proIntegrationTestObjectData,
        TestCase testCase,
        IntegrationObject testIntegrationObject,
        TestCaseRunningContext testCaseRunningContext,
        IntegrationObject agentIntegrationObject,
        ScenarioMapping scenarioMapping,
        TestRun.AdditionalData testRunAdditionalData,
        boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration() != null
            ? testIntegrationObject.getTestConfiguration()
            : IntegrationConstants.ProTestingConstants.DEFAULT_PRO_TEST_CONFIGURATION;
        Agent testAgent = testCaseRunningContext.getAgentMap().get(testIntegrationObject.getAgentId());
        // A splitter scenario applies only when running on the sender scenario. The configured id
        // wins, with the test agent's default splitter as fallback. If neither exists, no splitter
        // is used.
        String splitterScenarioId = null;
        if (testConfiguration.isRunOnSenderScenario()) {
            if (testConfiguration.getSenderScenarioId() != null) {
                splitterScenarioId = testConfiguration.getSenderScenarioId();
            } else if (testAgent.getDeserializedAdditionalData().getDefaultSplitterScenarioId() != null) {
                splitterScenarioId = testAgent.getDeserializedAdditionalData().getDefaultSplitterScenarioId();
            }
        }
        // Header priority: the splitter scenario's header, which must be in the context map; then
        // the mapped agent header in the wildcard sender agreement case; then the test object's
        // own header.
        testRunAdditionalData.setTargetTestObjectHeader(
            splitterScenarioId != null
                ? testCaseRunningContext.getIntegrationObjectMap().get(splitterScenarioId).getConcreteObjectData(ProIntegrationObjectData.class).getHeader()
                : "*".equals(proIntegrationTestObjectData.getHeader().getSenderComponentID())
                && IntegrationObjectType.SENDER_AGREEMENT.equals(agentIntegrationObject.getObjectType())
                ? ScenarioMappingHelper.mapMessageHeaderID(
                agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                scenarioMapping,
                agentIntegrationObject.getAgentSystemId(),
                testIntegrationObject.getAgentSystemId()
            )
                : proIntegrationTestObjectData.getHeader()
        );

        CommunicationChannelID defaultXiSenderChannelID = IntegrationConstants.ProTestingConstants.DEFAULT_XI_CHANNEL;
        ChannelInfo senderChannel = proIntegrationTestObjectData.getDeserializedAdditionalData().getSenderChannel();
        // A named adapter engine makes the run connect through the matching decentral agent. That
        // agent also supplies the default XI channel through getCommonXiChannelIDForAgent.
        String adapterEngineName = senderChannel.getAdapterEngineName();
        if (StringUtils.isNotEmpty(adapterEngineName)) {
            Agent decentralAgent = agentSearchService.getDecentralAgent(
                adapterEngineName,
                testAgent.getId(),
                testAgent.getOrganizationId(),
                batchMode
            );
            defaultXiSenderChannelID = getCommonXiChannelIDForAgent(decentralAgent);
            testRunAdditionalData.setIdOfAgentToConnect(decentralAgent.getId());
            testRunAdditionalData.setSystemIdOfAgentToConnect(decentralAgent.getSystemId());
            testRunAdditionalData.setUrlOfAgentToConnect(decentralAgent.getUrl());
        }
        // A channel that preparation recorded for this exact test case and test object pair takes
        // precedence over the default chosen above.
        testRunAdditionalData.setTargetXiSenderChannel(
            testCaseRunningContext.getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap().getOrDefault(
                new ImmutablePair<>(testCase.getId(), testIntegrationObject.getId()),
                defaultXiSenderChannelID
            )
        );
    }

    /**
     * One audit entry per test case covers all its new runs. The header becomes plural once a
     * second run is added, and each run is linked to the entry.
     */
    private void addTestRunAuditEntry(
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        String testCaseId,
        String userName,
        TestRun testRun,
        TestCase testCase
    ) {
        AuditEntry testRunAuditEntry = testCaseIdToTestRunAuditEntry.get(testCaseId);
        if (testRunAuditEntry == null) {
            testRunAuditEntry = AuditService.objectLifecycleAuditEntry(
                userName,
                EventName.CREATED,
                testRun.getOrganizationId()
            );
            testRunAuditEntry.setMessageHeader("Test Run was created");
            AuditService.addTestCaseLinkToAuditEntry(testRunAuditEntry, testCase);
            testCaseIdToTestRunAuditEntry.put(testCaseId, testRunAuditEntry);
        } else {
            testRunAuditEntry.setMessageHeader("Test Runs were created");
        }
        AuditService.addTestRunLinkToAuditEntry(testRunAuditEntry, testRun);
    }

    /**
     * Only baseline runs queue a recording request. It records future messages on the test object,
     * limited to the message and partner of the test case and to the number of message groups.
     */
    private void createRecordingsRequests(
        TestRun testRun,
        TestCase testCase,
        IntegrationObject testIntegrationObject,
        int messageCount,
        List<RecordingRequestModelV1> recordingRequestModels
    ) {
        if (TestCaseType.BASELINE.equals(testRun.getTestCaseType())) {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            RecordingRequestModelV1 recordingRequestModel = new RecordingRequestModelV1();
            recordingRequestModel.setTestRunId(testRun.getId());
            recordingRequestModel.setAgentObjectId(testIntegrationObject.getId());
            recordingRequestModel.setRecordingConfiguration(
                RecordingConfigurationStructMapperV1.INSTANCE.recordingConfigurationToRecordingConfigurationV1(
                    testIntegrationObject.getRecordingConfiguration()
                )
            );
            // When the object has no recording configuration the mapper yields none, so an empty
            // one is created to receive the values set below.
            if (recordingRequestModel.getRecordingConfiguration() == null) {
                recordingRequestModel.setRecordingConfiguration(new RecordingConfigurationV1());
            }
            recordingRequestModel.getRecordingConfiguration().setMessageCount(messageCount);
            recordingRequestModel.getRecordingConfiguration().setMessageExpression(testCase.getMessage());
            recordingRequestModel.getRecordingConfiguration().setPartnerExpression(testCase.getPartner());
            recordingRequestModel.setFetchPolicy(FetchPolicyType.FUTURE_MESSAGES);
            if (Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
                recordingRequestModel.setUpdateChannelsWithPassword(
                    testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getUpdateChannelsWithPassword()
                );
            }
            // Order expressions and the third-stage flag come from the run's used configuration,
            // so comparison settings also shape what gets recorded.
            recordingRequestModel.getRecordingConfiguration().setOrderExpressions(testRunAdditionalData.getUsedTestConfiguration().getOrderExpressions());
            recordingRequestModel.getRecordingConfiguration().setRecord3rdStageMessage(testRunAdditionalData.getUsedTestConfiguration().isTest3rdStageMessageInBaselineTestCases());
            recordingRequestModels.add(recordingRequestModel);
        }
    }

    /**
     * Inserts runs, then results, each after its message data, then message runs. It then links
     * every message run to every result with the same group id and test run id. A group with two
     * message runs and three results in one run gives six links. Baseline groups have no message
     * runs and so no links.
     */
    private void insertPreparedObjects(
        List<TestRun> testRunsPreparedForInsert,
        List<TestRunResult> testRunResultsPreparedForInsert,
        List<MessageRun> messageRunsPreparedForInsert,
        boolean batchMode
    ) {
        testRunsPreparedForInsert.forEach(testRunDao::insert);

        testRunResultsPreparedForInsert.forEach(testRunResultPreparedForInsert -> {
            // Message data is written from each result's additional data before the result row
            // itself.
            messageDataService.insertOrUpdateByTestRunResultAdditionalDataBatchMode(testRunResultPreparedForInsert);
            testRunResultDao.insert(testRunResultPreparedForInsert);
        });
        messageRunsPreparedForInsert.forEach(messageRun -> messageRunDao.insert(messageRun, batchMode));

        // Keyed by group and run together, so equal group ids in runs for different test objects
        // are never linked across runs.
        Map<String, List<TestRunResult>> groupIdAndTestRunIdToTestRunResultMap = Utils.buildIdToObjectsMapFromList(
            testRunResultsPreparedForInsert,
            testRunResult -> buildGroupIdAndTestRunIdKey(testRunResult.getGroupId(), testRunResult.getTestRunId())
        );

        Map<String, List<MessageRun>> groupIdToMessageRunsMap = Utils.buildIdToObjectsMapFromList(
            messageRunsPreparedForInsert,
            MessageRun::getMessageGroupId
        );

        // A message run with no matching results falls back to an empty list, so no link is
        // written for it.
        groupIdToMessageRunsMap.forEach((groupId, messagesRuns) -> messagesRuns.forEach(messageRun ->
            groupIdAndTestRunIdToTestRunResultMap.getOrDefault(
                buildGroupIdAndTestRunIdKey(groupId, messageRun.getTestRunId()),
                new ArrayList<>()
            ).forEach(testRunResult -> messageRunDao.addLinkBetweenMessageRunAndTestRunResult(
                messageRun.getId(),
                testRunResult.getId(),
                batchMode
            ))
        ));
    }

    /**
     * Joins group id and run id with a bar: group g1 in run r7 gives g1|r7. A null group id
     * formats as the text null.
     */
    private String buildGroupIdAndTestRunIdKey(String groupId, String testRunId) {
        return String.format("%s|%s", groupId, testRunId);
    }

    /**
     * Saves all merged entries together in the current transaction: run entries first, then result
     * entries, then message run entries.
     */
    private void saveAuditEntries(
        Map<String, AuditEntry> testCaseIdToTestRunAuditEntry,
        Map<String, AuditEntry> testRunIdToTestRunResultAuditEntry,
        Map<String, AuditEntry> testRunIdToMessageRunAuditEntry
    ) {
        List<AuditEntry> auditEntriesToInsert = new ArrayList<>();
        auditEntriesToInsert.addAll(testCaseIdToTestRunAuditEntry.values());
        auditEntriesToInsert.addAll(testRunIdToTestRunResultAuditEntry.values());
        auditEntriesToInsert.addAll(testRunIdToMessageRunAuditEntry.values());
        auditService.saveInTheSameTransactionWithBatchMode(auditEntriesToInsert);
    }

    /**
     * Sends all baseline recording models in one request. Change list activation and
     * password-bearing object ids come from the context, and module updates are turned off.
     */
    private void insertAndStartRecordings(
        TestCaseRunningContext testCaseRunningContext,
        List<RecordingRequestModelV1> recordingRequestModels
    ) {
        if (CollectionUtils.isNotEmpty(recordingRequestModels)) {
            RecordingRequestCreationRequestV1 recordingRequestCreationRequest = new RecordingRequestCreationRequestV1();
            recordingRequestCreationRequest.setRecordingRequestModels(recordingRequestModels);
            recordingRequestCreationRequest.setActivateChangeList(testCaseRunningContext.isActivateChangeList());
            recordingRequestCreationRequest.setIntegrationObjectIdsWithPassword(testCaseRunningContext.getIntegrationObjectIdsWithPassword());
            recordingRequestCreationRequest.setDoNotUpdateModules(true);
            recordingRequestService.createRecordingRequests(
                recordingRequestCreationRequest,
                testCaseRunningContext.getOrganizationId()
            );
        }
    }

    /**
     * A linked template run dictates the report type. Otherwise the organization property selects
     * the bundled CSV report only when its value is exactly true, case-sensitive. A missing
     * property or any other value gives the Excel report.
     */
    private TestingReportType getTestingReportType(TestCaseRunningContext testCaseRunningContext) {
        if (testCaseRunningContext.getLinkedTestingTemplateRun() != null) {
            return testCaseRunningContext.getLinkedTestingTemplateRun().getReportType();
        }

        Property useBundledCsvReportGenerationStrategy = propertyDao.getByOrganizationIdAndName(
            testCaseRunningContext.getOrganizationId(),
            "useBundledCsvReportGenerationStrategy"
        );

        return useBundledCsvReportGenerationStrategy != null && useBundledCsvReportGenerationStrategy.getValue().equals("true")
            ? TestingReportType.BUNDLED_CSV_REPORT
            : TestingReportType.EXCEL_REPORT;
    }

    /**
     * True when at least one run's test object is an event mesh object. Runs whose test object is
     * not in the map are ignored, and an empty map gives false.
     */
    private boolean hasEventMesh(
        Map<String, IntegrationObject> idToIntegrationObject,
        List<TestRun> testRunsPreparedForInsert
    ) {
        return !MapUtils.isEmpty(idToIntegrationObject) && testRunsPreparedForInsert.stream()
            .map(testRun -> idToIntegrationObject.get(testRun.getTestObjectId()))
            .filter(Objects::nonNull)
            .anyMatch(integrationObject -> integrationObject.getObjectType().equals(IntegrationObjectType.EVENT_MESH));
    }

    /**
     * The opposite check: true when at least one run's test object in the map is of any type other
     * than event mesh.
     */
    private boolean hasOtherType(
        Map<String, IntegrationObject> idToIntegrationObject,
        List<TestRun> testRunsPreparedForInsert
    ) {
        return !MapUtils.isEmpty(idToIntegrationObject) && testRunsPreparedForInsert.stream()
            .map(testRun -> idToIntegrationObject.get(testRun.getTestObjectId()))
            .filter(Objects::nonNull)
            .anyMatch(integrationObject -> !integrationObject.getObjectType().equals(IntegrationObjectType.EVENT_MESH));
    }
}
