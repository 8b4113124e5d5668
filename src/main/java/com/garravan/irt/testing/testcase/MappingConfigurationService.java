/*
 * Builds the MappingConfiguration that pairs agent objects with test objects. For a run of test
 * cases, the requested test systems are resolved first. Then, for each distinct agent object of
 * those test cases, one counterpart is looked up on every test system, and a missing counterpart
 * aborts the whole build. For a rerun, the mapping is rebuilt from the agent object, test object
 * and test system stored in the earlier run. Objects are matched by type and by a technical name
 * taken from CPI object data, or from the object data's title when there is none.
 */
package com.garravan.irt.testing.testcase;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.RunTestsRequestV1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Decides which test objects the messages of each agent object run against: the counterpart of
 * the agent object on every requested test system, or the test object of an earlier run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MappingConfigurationService {

    private final TestCaseDao testCaseDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * The counterpart has the agent object's type and technical name (the title for objects
     * without one). A test system is given by agent id or by system id.
     */
    public MappingConfiguration buildMappingConfiguration(
        List<String> testCaseIds,
        List<RunTestsRequestV1.RunOnCriteria> runOnCriteriaList,
        String organizationId,
        boolean batchMode
    ) {
        // Resolved before the test cases are loaded, so an unknown test system fails the call
        // before any object search.
        List<Agent> testSystems = resolveTestSystems(runOnCriteriaList, organizationId, batchMode);
        List<TestCase> testCases = testCaseDao.searchByCriteria(TestCaseSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build(), batchMode);
        // Keyed by agent object id in first-seen order, so test cases sharing an agent object
        // produce one mapping.
        Map<String, MappingConfiguration.AgentIntegrationObject> agentObjectIdToMapping = new LinkedHashMap<>();
        for (TestCase testCase : testCases) {
            if (agentObjectIdToMapping.containsKey(testCase.getAgentObjectId())) {
                continue;
            }
            IntegrationObject agentObject = integrationObjectSearchService.getIntegrationObjectById(testCase.getAgentObjectId(), organizationId, batchMode);
            MappingConfiguration.AgentIntegrationObject mapping = new MappingConfiguration.AgentIntegrationObject(agentObject.getId(), new ArrayList<>());
            // One test object per resolved test system, in the order of the run-on criteria.
            for (Agent testSystem : testSystems) {
                IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId);
                criteria.setAgentId(testSystem.getId());
                criteria.setObjectType(agentObject.getObjectType());
                criteria.setTechnicalName(technicalNameOf(agentObject));
                criteria.setDeleted(false);
                // Exact matching doesn't rest on the search criteria alone: candidates are kept
                // only if their derived technical name equals the agent object's, with two nulls
                // counting as equal.
                List<IntegrationObject> counterparts = integrationObjectSearchService.searchByCriteria(criteria, batchMode).stream()
                    .filter(candidate -> Objects.equals(technicalNameOf(candidate), technicalNameOf(agentObject)))
                    .toList();
                // A single test system without a counterpart fails the whole call, for all test
                // cases.
                if (counterparts.isEmpty()) {
                    throw new ApplicationException(String.format(
                        "Object %s of test case %s doesn't exist on test system %s",
                        technicalNameOf(agentObject), testCase.getTitle(), testSystem.getSystemId()
                    ));
                }
                // When several candidates match, the first in search order is used.
                mapping.getTestIntegrationObjects().add(
                    new MappingConfiguration.TestIntegrationObject(counterparts.get(0).getId(), testSystem.getId())
                );
            }
            agentObjectIdToMapping.put(agentObject.getId(), mapping);
        }
        return new MappingConfiguration(new ArrayList<>(agentObjectIdToMapping.values()));
    }

    /**
     * The lists are wrapped in ArrayList so the returned configuration stays mutable, unlike a
     * bare List.of.
     */
    public MappingConfiguration buildMappingConfigurationForRerunTestCase(TestRun testRun) {
        TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
        MappingConfiguration.AgentIntegrationObject mapping = new MappingConfiguration.AgentIntegrationObject(
            additionalData.getAgentObjectId(),
            new ArrayList<>(List.of(new MappingConfiguration.TestIntegrationObject(testRun.getTestObjectId(), additionalData.getTestSystemAgentId())))
        );
        return new MappingConfiguration(new ArrayList<>(List.of(mapping)));
    }

    /**
     * Each criterion is tried as an agent id first and only then as a system id, taking the first
     * agent found; a value that is no agent id of the organization is searched among system ids,
     * and a miss there throws.
     */
    private List<Agent> resolveTestSystems(List<RunTestsRequestV1.RunOnCriteria> runOnCriteriaList, String organizationId, boolean batchMode) {
        List<Agent> testSystems = new ArrayList<>();
        for (RunTestsRequestV1.RunOnCriteria runOnCriteria : runOnCriteriaList) {
            String testSystemId = runOnCriteria.getTestSystemId();
            Agent agent = agentDao.getByIdAndOrganizationId(testSystemId, organizationId, batchMode);
            if (agent == null) {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setAgentSystemIds(List.of(testSystemId));
                agent = agentDao.searchByCriteria(agentSearchCriteria, batchMode).stream().findFirst()
                    .orElseThrow(() -> new ApplicationException(String.format("Test system %s was not found", testSystemId)));
            }
            testSystems.add(agent);
        }
        return testSystems;
    }

    /**
     * CPI object data with a technical name yields that name; any other object data yields its
     * title, and no object data yields null.
     */
    private static String technicalNameOf(IntegrationObject integrationObject) {
        if (integrationObject.getObjectData() instanceof CpiIntegrationObjectData cpiIntegrationObjectData
            && cpiIntegrationObjectData.getTechnicalName() != null) {
            return cpiIntegrationObjectData.getTechnicalName();
        }
        return integrationObject.getObjectData() != null ? integrationObject.getObjectData().getTitle() : null;
    }
}
