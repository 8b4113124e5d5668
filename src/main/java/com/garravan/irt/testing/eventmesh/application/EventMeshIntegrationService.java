/*
 * Creates integration objects of type EVENT_MESH on a Cloud Integration agent and removes the test
 * IFlows built for them on the tenant. Creation checks the agent, the technical name, the input
 * topics and uniqueness before writing anything. It then inserts the CPI object data first and the
 * integration object second, inside one transaction, with the integration object pointing at the
 * data by id. Deletion takes the technical name from the same CPI data, derives one test IFlow
 * name per test case running mode and asks the tenant to remove each one.
 */
package com.garravan.irt.testing.eventmesh.application;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.CreateEventMeshIntegrationObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Integration objects tested through SAP Event Mesh, and the Garravan test IFlows created on the
 * tenant for them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshIntegrationService {

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    @Transactional
    public IntegrationObject createEventMeshIntegrationObject(CreateEventMeshIntegrationObjectRequest request, String organizationId, String currentUserTechnicalId) {
        // The agent is looked up within the organization, so another organization's agent is
        // reported the same way as a missing or non-CPI one.
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId, false);
        if (agent == null || !Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("Cloud Integration agent %s wasn't found", request.getAgentId()));
        }
        if (StringUtils.isBlank(request.getTechnicalName())) {
            throw new ApplicationException("Technical name of the event mesh integration must be defined");
        }
        // Null and empty lists are both refused here; output topics get no such check and may be
        // empty.
        if (CollectionUtils.isEmpty(request.getInputTopicPatterns())) {
            throw new ApplicationException("At least one input topic of the event mesh integration must be defined");
        }
        // Uniqueness is per agent and technical name among EVENT_MESH objects not marked deleted,
        // so the same name may exist on another agent.
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectType(IntegrationObjectType.EVENT_MESH);
        searchCriteria.setTechnicalName(request.getTechnicalName());
        searchCriteria.setDeleted(false);
        if (!integrationObjectSearchService.searchByCriteria(searchCriteria, false).isEmpty()) {
            throw new ApplicationException(String.format("Event mesh integration %s already exists", request.getTechnicalName()));
        }

        // Example: displayed name "  " with technical name orders.created gives orders.created,
        // which serves as both the data's displayed name and the object's title.
        String displayedName = StringUtils.defaultIfBlank(request.getDisplayedName(), request.getTechnicalName());
        CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
        cpiIntegrationObjectData.setId(UUID.randomUUID().toString());
        cpiIntegrationObjectData.setTechnicalName(request.getTechnicalName());
        cpiIntegrationObjectData.setDisplayedName(displayedName);
        cpiIntegrationObjectData.setCreationDate(new Date());
        cpiIntegrationObjectData.setCreatedBy(currentUserTechnicalId);
        // Subscriptions are set on the deserialized additional data and serialized before the
        // insert, the order every write of additional data in this document keeps.
        cpiIntegrationObjectData.getDeserializedAdditionalData().setSubscriptionsMetadataForInput(toSubscriptions(request.getInputTopicPatterns()));
        cpiIntegrationObjectData.getDeserializedAdditionalData().setSubscriptionsMetadataForOutput(toSubscriptions(request.getOutputTopicPatterns()));
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.insert(cpiIntegrationObjectData, false);

        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setId(UUID.randomUUID().toString());
        integrationObject.setOrganizationId(organizationId);
        integrationObject.setAgentId(agent.getId());
        integrationObject.setObjectType(IntegrationObjectType.EVENT_MESH);
        // The hash takes only the type name and the technical name as input; neither the agent nor
        // the organization enters it.
        integrationObject.setHash(HashBuilder.init().append(IntegrationObjectType.EVENT_MESH.name()).append(request.getTechnicalName()).build());
        // Links the object to the data inserted above through the id generated for that data.
        integrationObject.setHcpObjectDataId(cpiIntegrationObjectData.getId());
        integrationObject.setTitle(displayedName);
        integrationObject.setLastSynchronizationDate(new Date());
        // Attaching the data in memory lets callers read it from the returned object without
        // another lookup.
        integrationObject.setObjectData(cpiIntegrationObjectData);
        integrationObjectDao.insert(integrationObject, false);
        return integrationObject;
    }

    /**
     * Test IFlows that are not on the tenant (never created, or deleted by hand) are skipped.
     */
    public void deleteGarravanEventMeshIntegration(IntegrationObject integrationObject, String agentId) {
        // A missing agent or missing CPI data ends the method quietly, with nothing sent to the
        // tenant.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, integrationObject.getOrganizationId(), false);
        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        if (agent == null || cpiIntegrationObjectData == null) {
            return;
        }
        // One request context serves every delete call of the loop.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        for (TestCaseRunningMode testCaseRunningMode : TestCaseRunningMode.values()) {
            String testIFlowName = CpiIntegrationConstants.buildIrtTestObjectName(cpiIntegrationObjectData.getTechnicalName(), testCaseRunningMode);
            // Any exception, including one for a test IFlow that does not exist, is logged at
            // debug level and the loop goes on, so each running mode gets its attempt.
            try {
                cpiIntegrationFlowClient.deleteAndUndeployIFlow(requestContext, testIFlowName);
                log.debug("Test IFlow {} of event mesh integration {} is deleted", testIFlowName, integrationObject.getId());
            } catch (Exception ex) {
                log.debug("Test IFlow {} of event mesh integration {} wasn't deleted: {}", testIFlowName, integrationObject.getId(), ex.getMessage());
            }
        }
    }

    private static List<SubscriptionMetadata> toSubscriptions(List<String> topicPatterns) {
        List<SubscriptionMetadata> subscriptions = new ArrayList<>();
        if (topicPatterns == null) {
            return subscriptions;
        }
        for (String topicPattern : topicPatterns) {
            if (StringUtils.isNotBlank(topicPattern)) {
                SubscriptionMetadata subscriptionMetadata = new SubscriptionMetadata();
                subscriptionMetadata.setTopicPattern(topicPattern.trim());
                subscriptions.add(subscriptionMetadata);
            }
        }
        return subscriptions;
    }
}
