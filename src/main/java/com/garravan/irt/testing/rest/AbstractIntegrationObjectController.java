/*
 * Holds the services that the integration object controllers share and implements the operations
 * behind their endpoints. Updates to the recording and test configurations go straight to the
 * integration object service, scoped to the current user's organization. Module removal turns the
 * sender and receiver channels of the agent's non-deleted PI objects into scenario update
 * requests. Those requests, like any other scenario change, are sent to the scenario preparation
 * route through the Camel producer template, and the caller gets back a generated request id.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.integrationobject.cpi.CpiRunStepsFilterService;
import com.garravan.irt.testing.integrationobject.dto.UpdateTestConfigurationRequest;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationRouter;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;

/**
 * What the integration object endpoints share: changing the configurations of an object and
 * handing scenario changes to the asynchronous scenario preparation route.
 */
public abstract class AbstractIntegrationObjectController {

    protected final IntegrationObjectService integrationObjectService;
    protected final CpiRunStepsFilterService cpiRunStepsFilterService;
    protected final UserSearchService userSearchService;
    protected final ProducerTemplate producerTemplate;
    protected final IntegrationObjectSearchService integrationObjectSearchService;

    protected AbstractIntegrationObjectController(
        IntegrationObjectService integrationObjectService,
        CpiRunStepsFilterService cpiRunStepsFilterService,
        UserSearchService userSearchService,
        ProducerTemplate producerTemplate,
        IntegrationObjectSearchService integrationObjectSearchService
    ) {
        this.integrationObjectService = integrationObjectService;
        this.cpiRunStepsFilterService = cpiRunStepsFilterService;
        this.userSearchService = userSearchService;
        this.producerTemplate = producerTemplate;
        this.integrationObjectSearchService = integrationObjectSearchService;
    }

    protected void doUpdateRecordingConfiguration(String integrationObjectId, IntegrationObject.RecordingConfiguration recordingConfiguration) {
        // The signed-in user's organization id is passed along, so the update is limited to
        // objects of that organization.
        integrationObjectService.updateRecordingConfiguration(integrationObjectId, userSearchService.retrieveOrganizationId(), recordingConfiguration);
    }

    protected void doUpdateTestConfiguration(String integrationObjectId, UpdateTestConfigurationRequest request) {
        integrationObjectService.updateTestConfiguration(integrationObjectId, userSearchService.retrieveOrganizationId(), request.toTestConfiguration());
    }

    /**
     * Removes the Garravan module from every channel of the agent's PI objects.
     */
    protected String doRemoveAllModules(String agentId) {
        // The search is limited to the user's organization and the given agent, leaves out deleted
        // objects and asks for object data to be loaded, which the loop below reads through
        // getProIntegrationObjectData.
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(userSearchService.retrieveOrganizationId());
        searchCriteria.setAgentId(agentId);
        searchCriteria.setInitObjectData(true);
        searchCriteria.setDeleted(false);
        ScenarioUpdateRequestList scenarioUpdateRequests = new ScenarioUpdateRequestList();
        Set<String> channelIds = new LinkedHashSet<>();
        for (IntegrationObject integrationObject : integrationObjectSearchService.searchByCriteria(searchCriteria, false)) {
            ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
            // Objects without PI data and receiver determination objects produce no requests.
            if (proIntegrationObjectData == null || integrationObject.getObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION) {
                continue;
            }
            ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();
            // Receiver channels are listed first and the sender channel last; the LinkedHashSet
            // keeps that order and drops a channel equal to one already in the set.
            Set<ChannelInfo> channels = new LinkedHashSet<>(additionalData.getReceiverChannels());
            if (additionalData.getSenderChannel() != null) {
                channels.add(additionalData.getSenderChannel());
            }
            for (ChannelInfo channel : channels) {
                // channelIds is shared by all objects, so a channel used by several objects
                // produces one request, tied to the first object that lists it. For example,
                // objects A and B both using channel C give a single request that carries A's id.
                // Channels without a tracked object id are skipped.
                if (channel.getTrackedObjectId() == null || !channelIds.add(channel.getTrackedObjectId())) {
                    continue;
                }
                ScenarioUpdateRequest scenarioUpdateRequest = new ScenarioUpdateRequest();
                scenarioUpdateRequest.setAgentId(agentId);
                scenarioUpdateRequest.setIntegrationObjectId(integrationObject.getId());
                scenarioUpdateRequest.setChannelId(channel.getTrackedObjectId());
                scenarioUpdateRequest.setOperationType(ScenarioUpdateRequest.OperationType.GARRAVAN_MODULE_REMOVED);
                scenarioUpdateRequests.add(scenarioUpdateRequest);
            }
        }
        // The list is sent even when it is empty, so an agent with no channels still gets a
        // request id.
        return sendRequestToIntegrationScenarioPreparationRouteAndReturnRequestId(scenarioUpdateRequests);
    }

    /**
     * The route registers the result under the returned id before it starts, so the id can be
     * polled right away.
     */
    protected String sendRequestToIntegrationScenarioPreparationRouteAndReturnRequestId(ScenarioUpdateRequestList scenarioUpdateRequests) {
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // A new random id is made for each call and passed in a header, so the route and the
        // caller refer to the same request.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put(ScenarioPreparationRouter.REQUEST_ID_HEADER, requestId);
        // The organization and the user's technical id travel as headers, so the route takes the
        // user context from the message itself.
        headers.put(ScenarioPreparationRouter.ORGANIZATION_ID_HEADER, currentUser.getOrganizationId());
        headers.put(ScenarioPreparationRouter.USER_TECHNICAL_ID_HEADER, currentUser.getTechnicalId());
        producerTemplate.sendBodyAndHeaders(ScenarioPreparationRouter.SOURCE_CHANNEL, scenarioUpdateRequests, headers);
        return requestId;
    }
}
