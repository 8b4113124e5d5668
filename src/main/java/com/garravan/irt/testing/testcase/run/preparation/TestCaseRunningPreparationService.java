/*
 * Builds a TestCaseRunningContext from a map of testing template ids to test case ids. The public
 * method loads the test cases, checks that all were found and that they are licensed, and picks
 * each case's test objects from a mapping configuration or from stored links.
 * loadIntegrationObjectsAndAgents then fills the object and agent maps, a second licence check
 * covers the agents' platforms, and prepareScenarios prepares test IFlows on CPI systems. Test
 * cases without test objects, or whose scenario preparation throws ApplicationException, are
 * dropped and noted as warnings in the context. Test cases, objects or agents that are not found
 * abort the whole call with ApplicationException.
 */
package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.scenariopreparation.cpi.CpiTestScenarioManagementService;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Loads the test cases, the objects they run on and their agents, checks the licences and prepares
 * the test scenarios on the test systems. A test case whose scenario cannot be prepared is left out
 * with a warning, so the others still run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseRunningPreparationService {

    private final TestCaseDao testCaseDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final SharedConfigService sharedConfigService;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;
    private final LicenseService licenseService;

    /**
     * testCaseType, when not null, replaces each test case's own type in prepareScenarios. The
     * mapping configuration map may be null, and then only stored links decide the test objects.
     * batchMode becomes true whenever the DAO reports a batch context, so a caller passing false
     * still reads through the batch session.
     */
    public TestCaseRunningContext prepareTestCasesForRunning(
        Map<String, List<String>> testingTemplateIdToTestCaseIds,
        boolean activateChangeList,
        boolean updateChannelsWithPassword,
        List<String> integrationObjectIdsWithPassword,
        boolean batchMode,
        String organizationId,
        TestCaseType testCaseType,
        Map<PairOfStrings, MappingConfiguration> testingTemplateIdAndTestCaseIdToMappingConfigurationMap
    ) {
        log.debug("#prepareTestCasesForRunning: {}, {}, {}", testingTemplateIdToTestCaseIds, organizationId, testCaseType);
        // The runner binds a batch session before it calls this; every read here has to use it.
        batchMode = batchMode || testCaseDao.isBatchContext();
        TestCaseRunningContext context = new TestCaseRunningContext();
        context.setOrganizationId(organizationId);
        context.setActivateChangeList(activateChangeList);
        context.setUpdateChannelsWithPassword(updateChannelsWithPassword);
        context.setIntegrationObjectIdsWithPassword(integrationObjectIdsWithPassword);
        context.setTestCaseType(testCaseType);

        // A test case id listed under several templates keeps the first template met, in the input
        // map's iteration order. Example: {T1:[a,b], T2:[b]} gives a→T1 and b→T1. That template
        // later selects the mapping configuration of the case.
        Map<String, String> testCaseIdToTestingTemplateId = new LinkedHashMap<>();
        testingTemplateIdToTestCaseIds.forEach((testingTemplateId, testCaseIds) ->
            testCaseIds.forEach(testCaseId -> testCaseIdToTestingTemplateId.putIfAbsent(testCaseId, testingTemplateId))
        );
        // Empty input, or templates whose lists are all empty, stops here before any query.
        if (testCaseIdToTestingTemplateId.isEmpty()) {
            throw new ApplicationException("No test cases to run");
        }

        List<TestCase> testCases = testCaseDao.searchByCriteria(
            TestCaseSearchCriteria.builder(organizationId).testCaseIds(new ArrayList<>(testCaseIdToTestingTemplateId.keySet())).build(),
            batchMode
        );
        // Ids were deduplicated above, so a size mismatch is treated as missing test cases; the
        // message lists the requested ids absent from the result.
        if (testCases.size() != testCaseIdToTestingTemplateId.size()) {
            Set<String> foundIds = testCases.stream().map(AbstractEntity::getId).collect(Collectors.toSet());
            throw new ApplicationException(String.format("Test cases %s were not found",
                testCaseIdToTestingTemplateId.keySet().stream().filter(id -> !foundIds.contains(id)).toList()));
        }
        // This first licence check covers the chosen test cases; the platform check has to wait
        // until the agents are loaded.
        licenseService.validateParticularTestCasesRunning(organizationId, testCases, batchMode);

        // Stored links grouped per test case; the LinkedHashSet drops a test object linked twice
        // and keeps the order of the links.
        Map<String, Set<String>> testCaseIdToLinkedTestObjectIds = new LinkedHashMap<>();
        for (TestObjectToTestCaseLink link : testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            new ArrayList<>(testCaseIdToTestingTemplateId.keySet()), organizationId, batchMode)) {
            testCaseIdToLinkedTestObjectIds.computeIfAbsent(link.getTestCaseId(), key -> new LinkedHashSet<>()).add(link.getTestIntegrationObjectId());
        }

        for (TestCase testCase : testCases) {
            // The key pairs the template assigned to this case above with the case id.
            MappingConfiguration mappingConfiguration = testingTemplateIdAndTestCaseIdToMappingConfigurationMap == null ? null
                : testingTemplateIdAndTestCaseIdToMappingConfigurationMap.get(
                    new PairOfStrings(testCaseIdToTestingTemplateId.get(testCase.getId()), testCase.getId())
                );
            // A mapping configuration, when one is found, replaces the stored links entirely; a
            // case with neither gets an empty list.
            List<String> testObjectIds = mappingConfiguration != null
                ? resolveTestObjectIdsFromMappingConfiguration(testCase, mappingConfiguration)
                : new ArrayList<>(testCaseIdToLinkedTestObjectIds.getOrDefault(testCase.getId(), Set.of()));
            // A case without test objects is only warned about and kept out of both context maps,
            // so the later steps never see it and the other cases go on.
            if (testObjectIds.isEmpty()) {
                context.getWarningMessages().add(String.format("Test case %s has no test objects to run on", testCase.getTitle()));
                continue;
            }
            context.getTestCaseMap().put(testCase.getId(), testCase);
            context.getTestCaseIdToTestIntegrationObjectIdsMap().put(testCase.getId(), testObjectIds);
        }

        // Must follow the loop, since it reads the test case and test object maps just filled.
        loadIntegrationObjectsAndAgents(context, batchMode);
        // Second licence check over the distinct platforms of all loaded agents, the agents of
        // sender scenarios included.
        licenseService.validateTestCaseRunning(
            organizationId,
            context.getAgentMap().values().stream().map(Agent::getPlatform).collect(Collectors.toSet()),
            batchMode
        );
        // Runs last because it needs objects, agents and test configurations in place; it may
        // still remove test cases from the context.
        prepareScenarios(context, batchMode);
        // The returned context may hold no test cases at all, with the reasons in its warning
        // messages.
        return context;
    }

    /**
     * Walks the agent entries in order and takes the test object ids of each entry that has no
     * agent object id or matches the case's agent object; ids already taken are skipped, so first
     * appearance decides the order. Example: entries (A,[x,y]), (null,[y,z]), (B,[w]) for agent
     * object A give [x,y,z].
     */
    private List<String> resolveTestObjectIdsFromMappingConfiguration(TestCase testCase, MappingConfiguration mappingConfiguration) {
        List<String> testObjectIds = new ArrayList<>();
        for (MappingConfiguration.AgentIntegrationObject agentIntegrationObject : mappingConfiguration.getAgentIntegrationObjects()) {
            // A configuration without an agent object id applies to any agent object.
            if (agentIntegrationObject.getAgentIntegrationObjectId() != null
                && !agentIntegrationObject.getAgentIntegrationObjectId().equals(testCase.getAgentObjectId())) {
                continue;
            }
            agentIntegrationObject.getTestIntegrationObjects().stream()
                .map(MappingConfiguration.TestIntegrationObject::getTestIntegrationObjectId)
                .filter(id -> !testObjectIds.contains(id))
                .forEach(testObjectIds::add);
        }
        return testObjectIds;
    }

    /**
     * Loads the agent object and test objects of every kept test case, then the sender scenarios
     * those objects point to, then the agents of all loaded objects, and attaches each object to
     * its agent.
     */
    private void loadIntegrationObjectsAndAgents(TestCaseRunningContext context, boolean batchMode) {
        // The set merges ids shared by several test cases, so each object is queried once.
        Set<String> integrationObjectIds = new HashSet<>();
        context.getTestCaseMap().values().forEach(testCase -> integrationObjectIds.add(testCase.getAgentObjectId()));
        context.getTestCaseIdToTestIntegrationObjectIdsMap().values().forEach(integrationObjectIds::addAll);
        List<IntegrationObject> integrationObjects = searchIntegrationObjects(context.getOrganizationId(), integrationObjectIds, batchMode);
        integrationObjects.forEach(integrationObject -> context.getIntegrationObjectMap().put(integrationObject.getId(), integrationObject));

        // Sender scenarios that test objects run through must be prepared and looked up as well.
        Set<String> senderScenarioIds = new HashSet<>();
        // Sender scenarios already loaded by the first search are not fetched again.
        for (IntegrationObject integrationObject : integrationObjects) {
            String senderScenarioId = getSenderScenarioId(integrationObject);
            if (senderScenarioId != null && !context.getIntegrationObjectMap().containsKey(senderScenarioId)) {
                senderScenarioIds.add(senderScenarioId);
            }
        }
        // Only the ids collected first are checked below; a sender scenario the search does not
        // return is simply absent from the map.
        searchIntegrationObjects(context.getOrganizationId(), senderScenarioIds, batchMode)
            .forEach(integrationObject -> context.getIntegrationObjectMap().put(integrationObject.getId(), integrationObject));

        List<String> missingObjectIds = integrationObjectIds.stream().filter(id -> !context.getIntegrationObjectMap().containsKey(id)).toList();
        if (!missingObjectIds.isEmpty()) {
            throw new ApplicationException(String.format("Integration objects %s were not found", missingObjectIds));
        }

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(context.getOrganizationId());
        // Agent ids come from every loaded object, sender scenarios included, with duplicates
        // removed.
        agentSearchCriteria.setAgentIds(context.getIntegrationObjectMap().values().stream().map(IntegrationObject::getAgentId).distinct().toList());
        agentDao.searchByCriteria(agentSearchCriteria, batchMode).forEach(agent -> context.getAgentMap().put(agent.getId(), agent));
        // Every object in the map needs its agent; the first one without aborts the whole
        // preparation.
        context.getIntegrationObjectMap().values().forEach(integrationObject -> {
            Agent agent = context.getAgentMap().get(integrationObject.getAgentId());
            if (agent == null) {
                throw new ApplicationException(String.format("System of integration object %s was not found", integrationObject.getId()));
            }
            integrationObject.setAgent(agent);
        });
    }

    /**
     * An empty set returns an empty list without a query. Object data and test configuration are
     * loaded because getSenderScenarioId and prepareScenarios read them.
     */
    private List<IntegrationObject> searchIntegrationObjects(String organizationId, Set<String> integrationObjectIds, boolean batchMode) {
        if (integrationObjectIds.isEmpty()) {
            return new ArrayList<>();
        }
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
        criteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        criteria.setInitObjectData(true);
        criteria.setInitTestConfiguration(true);
        criteria.setInitRecordingConfiguration(true);
        return integrationObjectSearchService.searchByCriteria(criteria, batchMode);
    }

    /**
     * A CHAIN object's sender IFlow comes from its CPI additional data; other types yield a sender
     * scenario only when the test configuration exists and says to run on one, otherwise null,
     * meaning the object itself is used.
     */
    private String getSenderScenarioId(IntegrationObject integrationObject) {
        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
            return integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getId();
        }
        IntegrationObject.TestConfiguration testConfiguration = integrationObject.getTestConfiguration();
        return testConfiguration != null && testConfiguration.isRunOnSenderScenario() ? testConfiguration.getSenderScenarioId() : null;
    }

    /**
     * Regression runs on Cloud Integration IFlows need the test IFlow deployed in the running mode
     * of the test case; each object is prepared once per mode.
     */
    private void prepareScenarios(TestCaseRunningContext context, boolean batchMode) {
        // Keys of the form "objectId|mode" make each object prepared once per running mode across
        // all test cases. Example: two cases using object O in the same mode call the scenario
        // service once; a third using O in another mode calls it again.
        Set<String> preparedObjectIdsAndModes = new HashSet<>();
        // Iterates over a copy because failed cases are removed from the map inside the loop.
        for (TestCase testCase : new ArrayList<>(context.getTestCaseMap().values())) {
            // The context's type, when set, overrides the case's own type; only REGRESSION cases
            // need preparation.
            TestCaseType testCaseType = context.getTestCaseType() != null ? context.getTestCaseType() : testCase.getTestCaseType();
            if (!TestCaseType.REGRESSION.equals(testCaseType)) {
                continue;
            }
            // An ApplicationException for any of the case's test objects drops the whole test
            // case, not just that object.
            try {
                for (String testObjectId : context.getTestCaseIdToTestIntegrationObjectIdsMap().get(testCase.getId())) {
                    IntegrationObject testObject = context.getIntegrationObjectMap().get(testObjectId);
                    // Test objects whose agent is not on CPI are skipped.
                    if (!Platform.CPI.equals(context.getAgentMap().get(testObject.getAgentId()).getPlatform())) {
                        continue;
                    }
                    ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
                        testCase.getMessage(), testCase.getPartner(), testCase.getId(), testObjectId, batchMode
                    );
                    // The running mode depends on the comparison settings chosen for this case and
                    // object and on the object's test configuration.
                    TestCaseRunningMode mode = TestCaseRunningMode.determineTestCaseRunningMode(comparisonSettings, testObject.getTestConfiguration());
                    String senderScenarioId = getSenderScenarioId(testObject);
                    // When a sender scenario is set, that scenario is prepared instead of the test
                    // object.
                    IntegrationObject objectToPrepare = senderScenarioId != null ? context.getIntegrationObjectMap().get(senderScenarioId) : testObject;
                    // Objects that are neither IFlow-related nor CHAIN need no preparation.
                    if (!objectToPrepare.getObjectType().isCpiIFlowRelated() && objectToPrepare.getObjectType() != IntegrationObjectType.CHAIN) {
                        continue;
                    }
                    // add returns false for a key already seen, which skips the repeated call.
                    if (preparedObjectIdsAndModes.add(objectToPrepare.getId() + "|" + mode)) {
                        CpiIntegrationObjectData cpiIntegrationObjectData = objectToPrepare.getCpiIntegrationObjectData();
                        cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                            context.getAgentMap().get(objectToPrepare.getAgentId()),
                            cpiIntegrationObjectData,
                            mode,
                            objectToPrepare.getTestConfiguration()
                        );
                    }
                }
            } catch (ApplicationException ex) {
                // The full exception goes only to the log; the warning shown with the test case
                // title carries just the root cause message.
                log.warn("Test case {} is left out of the run: {}", testCase.getId(), ex.getMessage(), ex);
                context.getWarningMessages().add(String.format("Test case %s won't be run: %s", testCase.getTitle(), ExceptionUtils.getRootCauseMessage(ex)));
                // Both maps lose the case together, so no test object list is left without its
                // test case.
                context.getTestCaseMap().remove(testCase.getId());
                context.getTestCaseIdToTestIntegrationObjectIdsMap().remove(testCase.getId());
            }
        }
        // An empty outcome is only logged; the caller still gets the context with its warnings.
        if (CollectionUtils.isEmpty(context.getTestCaseMap().keySet())) {
            log.warn("No test case passed the scenario preparation: {}", context.getWarningMessages());
        }
    }
}
