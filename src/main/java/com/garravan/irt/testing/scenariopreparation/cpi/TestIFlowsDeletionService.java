/*
 * Looks up the agent in the organization and builds one request context for it. For each
 * integration object it checks that the object is a CPI object of that agent. It then asks the CPI
 * client to delete and undeploy one test IFlow name per TestCaseRunningMode value. Validation
 * failures throw ApplicationException and end the call, but failures of single client calls are
 * collected into the returned text. Deletions done before an exception are not undone.
 */
package com.garravan.irt.testing.scenariopreparation.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Removes the internal test IFlows (normal and mock data variants) that test runs created for the
 * given IFlows from the tenant of the agent, undeploying them first.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestIFlowsDeletionService {

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Returns a summary of what was deleted; a test IFlow that doesn't exist (or can't be deleted)
     * is listed with the reason and doesn't stop the others.
     */
    public String deleteAndUndeployTestIFlows(String agentId, List<String> integrationObjectIds, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, false);
        // A missing agent ends the call before any IFlow is touched.
        if (agent == null) {
            throw new ApplicationException(String.format("Agent %s wasn't found", agentId));
        }
        // A single request context, built once from the agent, serves every client call in this
        // invocation.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<String> deletedIFlows = new ArrayList<>();
        List<String> notDeletedIFlows = new ArrayList<>();
        // An empty id list makes no client calls and returns "Deleted test IFlows: none" once the
        // agent check has passed.
        for (String integrationObjectId : integrationObjectIds) {
            // Objects are fetched one at a time inside the loop, so an invalid id late in the list
            // throws after earlier test IFlows were already deleted.
            IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId);
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
            // An object without CPI data, or one that belongs to another agent, makes the whole
            // call throw, unlike failed deletions.
            if (cpiIntegrationObjectData == null || !agentId.equals(integrationObject.getAgentId())) {
                throw new ApplicationException(String.format("Integration object %s is not an IFlow of agent %s", integrationObjectId, agent.getSystemId()));
            }
            // One client call per running mode and object: 3 objects and 2 enum values give 6
            // calls.
            for (TestCaseRunningMode testCaseRunningMode : TestCaseRunningMode.values()) {
                String testIFlowName = CpiIntegrationConstants.buildIrtTestObjectName(cpiIntegrationObjectData.getTechnicalName(), testCaseRunningMode);
                try {
                    cpiIntegrationFlowClient.deleteAndUndeployIFlow(requestContext, testIFlowName);
                    deletedIFlows.add(testIFlowName);
                } catch (Exception ex) {
                    log.debug("Test IFlow {} wasn't deleted: {}", testIFlowName, ex.getMessage());
                    // ExceptionUtils.getMessage yields the exception's short class name followed
                    // by its message, so an entry reads like "name (SomeException: text)".
                    notDeletedIFlows.add(String.format("%s (%s)", testIFlowName, ExceptionUtils.getMessage(ex)));
                }
            }
        }
        // Example: deleted a and b, c failed, which gives "Deleted test IFlows: a, b. Not deleted:
        // c (reason)". If nothing was deleted, the first part reads "none".
        StringBuilder result = new StringBuilder(String.format("Deleted test IFlows: %s", deletedIFlows.isEmpty() ? "none" : String.join(", ", deletedIFlows)));
        if (!notDeletedIFlows.isEmpty()) {
            result.append(". Not deleted: ").append(String.join(", ", notDeletedIFlows));
        }
        return result.toString();
    }
}
