package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationRouter;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Applies scenario changes (modules on PI channels, logging of ICOs) requested through the
 * scenario preparation route and writes the outcome of each change into the shared result.
 * Channel changes go to the PI Integration Directory, which this installation has no client for,
 * so every change is reported as not applied.
 */
@Slf4j
@Service("piScenarioPreparationService")
@RequiredArgsConstructor
public class PiScenarioPreparationService {

    private final AgentDao agentDao;
    private final HazelcastInstance hazelcastInstance;

    public void processScenarioUpdateRequests(
        @Body ScenarioUpdateRequestList scenarioUpdateRequests,
        @Header(ScenarioPreparationRouter.REQUEST_ID_HEADER) String requestId,
        @Header(ScenarioPreparationRouter.ORGANIZATION_ID_HEADER) String organizationId
    ) {
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
        ScenarioPreparationResult scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);
        for (ScenarioUpdateRequest scenarioUpdateRequest : scenarioUpdateRequests) {
            Agent agent = agentDao.getByIdAndOrganizationId(scenarioUpdateRequest.getAgentId(), organizationId, false);
            String item = String.format("%s of channel %s (integration object %s)",
                scenarioUpdateRequest.getOperationType() != null ? scenarioUpdateRequest.getOperationType().getTitle() : null,
                scenarioUpdateRequest.getChannelId(),
                scenarioUpdateRequest.getIntegrationObjectId()
            );
            if (agent == null) {
                scenarioPreparationResult.getErrors().add(String.format("%s: agent %s wasn't found", item, scenarioUpdateRequest.getAgentId()));
                continue;
            }
            String error = String.format("%s: agent %s has no Integration Directory client to apply the change", item, agent.getSystemId());
            log.warn(error);
            scenarioPreparationResult.getErrors().add(error);
        }
        scenarioPreparationResult.setFinished(true);
        scenarioPreparationResultMap.put(requestId, scenarioPreparationResult);
    }
}
