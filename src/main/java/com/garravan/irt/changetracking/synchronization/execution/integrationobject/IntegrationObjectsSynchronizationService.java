/*
 * Holds the steps that run integration object synchronization for one agent, each taking its
 * inputs as Camel message headers. Most steps read the shared synchronization result from a
 * Hazelcast map under the synchronization id. They check which registries that run covered and
 * dispatch by agent platform to the PRO, CPI, Cloud TPM or API Management services. Other steps
 * add decentral adapter engines to a PRO agent, clear the agent's forced-sync flag and link
 * agreements.
 */
package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class IntegrationObjectsSynchronizationService {
    AgentDao agentDao;
    AgentSearchService agentSearchService;
    ProIntegrationObjectsSynchronizationService proIntegrationObjectsSynchronizationService;
    CpiIntegrationObjectsSynchronizationService cpiIntegrationObjectsSynchronizationService;
    CloudTpmIntegrationObjectsSynchronizationService cloudTpmIntegrationObjectsSynchronizationService;
    ApiManagementIntegrationObjectsSynchronizationService apiManagementIntegrationObjectsSynchronizationService;
    /**
     * Gives access to the cluster map through which synchronization results are shared between
     * these steps.
     */
    HazelcastInstance hazelcastInstance;

    /**
     * Work is done only for registries that the stored result lists as synchronized; API_HUB does
     * nothing, and a platform not handled here raises an error.
     */
    public void synchronizeIntegrationObjects(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("initialTrackedObjectSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
        @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // The result is only read here, so it must already be stored under this id.
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        switch (agent.getPlatform()) {
            case PRO:
                // PRO integration objects follow only the integration directory registry.
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)) {
                    proIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult);
                }
                break;
            case CPI:
                // Kept in a variable because the Cloud TPM check below reuses it.
                boolean cpiRegistryIsInTheRequest = synchronizationResult.getSynchronizedRegistries().contains(RegistryType.CLOUD_INTEGRATION);
                if (cpiRegistryIsInTheRequest) {
                    List<String> artifactTechnicalNames = new ArrayList<>();
                    List<String> packageTechnicalNames = new ArrayList<>();
                    boolean skipCpiObjectsSynchronization = false;
                    // Without a filter both name lists stay empty, and CPI synchronization still
                    // runs.
                    if (trackedObjectsSynchronizationFilter != null) {
                        // Skipping either packages or iFlows skips CPI integration objects
                        // entirely; otherwise the filter's iFlow and package names are passed on.
                        if (trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE)
                            || trackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.CPI_IFLOW)) {
                            log.debug("CPI integration objects synchronization will be skipped: cpiTrackedObjectsSynchronizationFilter: {}", trackedObjectsSynchronizationFilter);
                            skipCpiObjectsSynchronization = true;
                        } else {
                            artifactTechnicalNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.CPI_IFLOW));
                            packageTechnicalNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE));
                        }
                    }
                    if (!skipCpiObjectsSynchronization) {
                        cpiIntegrationObjectsSynchronizationService.syncWithAgent(
                            agent,
                            artifactTechnicalNames,
                            packageTechnicalNames,
                            integrationRuntimeArtifacts,
                            packageNameToCpiArtifacts
                        );
                    }
                }
                // Cloud TPM runs whenever its own registry was synchronized, or when the CPI
                // registry was and the agent has B2B enabled, whatever the CPI filter said. For
                // example, a run covering only CLOUD_INTEGRATION for a B2B agent, with a filter
                // that skips packages, still syncs Cloud TPM.
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.CLOUD_TPM)
                    || (cpiRegistryIsInTheRequest && agent.getDeserializedAdditionalData().isEnableB2b())) {
                    cloudTpmIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult);
                }
                break;
            case API_MANAGEMENT:
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.API_MANAGEMENT)) {
                    apiManagementIntegrationObjectsSynchronizationService.syncWithAgent(agent, synchronizationResult);
                }
                break;
            case API_HUB:
                log.debug("synchronizeIntegrationObjects: nothing to do for api hub objects");
                break;
            default:
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
        }
    }

    /**
     * Only PRO agents are enriched, and the agent passed in is changed in place; an empty or
     * missing list of decentral agents leaves its current value untouched.
     */
    public void enrichAgentModelWithDecentralAdapterEnginesIfNeeds(@Header("agent") Agent agent) {
        log.debug("#enrichAgentModelWithDecentralAdapterEnginesIfNeeds(Agent agent): {}", agent);
        if (!agent.getPlatform().equals(Platform.PRO)) {
            return;
        }
        List<Agent> decentralAgentsForParentAgent = agentSearchService.getDecentralAgentsForParentAgent(
            agent.getId(),
            agent.getOrganizationId(),
            true
        );
        if (CollectionUtils.isNotEmpty(decentralAgentsForParentAgent)) {
            agent.setRelatedProDecentralAdapterEngines(decentralAgentsForParentAgent);
        }
    }

    /**
     * Only PRO agents whose run covered the integration directory get additional parameters
     * filled; the other known platforms just log.
     */
    public void fillIntegrationObjectsAdditionalParameters(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#fillIntegrationObjectsAdditionalParameters(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        switch (agent.getPlatform()) {
            case PRO:
                if (synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)) {
                    proIntegrationObjectsSynchronizationService.fillIntegrationObjectsAdditionalParameters(agent, synchronizationResult);
                }
                break;
            case CPI:
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for hcp objects");
                break;
            case API_MANAGEMENT:
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for api management objects");
                break;
            case API_HUB:
                log.debug("fillIntegrationObjectsAdditionalParameters: nothing to do for api hub objects");
                break;
            default:
                throw new ApplicationException("Unexpected Agent Platform type: " + agent.getPlatform().name());
        }
    }

    /**
     * Turns off the forced flag that ApiManagementIntegrationObjectsSynchronizationService reads,
     * writing only when it was set. The additional data is serialized before the update so the
     * stored form carries the change.
     */
    @Transactional
    public void disableSynchronizeIntegrationObjectsForciblyFlag(@Header("agent") Agent agent) {
        log.debug("#disableSynchronizeIntegrationObjectsForciblyFlag: agent = {}", agent);
        if (agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly()) {
            agent.getDeserializedAdditionalData().setSynchronizeIntegrationObjectsForcibly(false);
            agent.serializeAdditionalData();
            agentDao.update(agent, false);
        }
    }

    /**
     * Links agreements through the PRO service whenever the run covered the integration directory;
     * the agent's platform is not checked here.
     */
    public void agreementsLinking(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        if (!synchronizationResult.getSynchronizedRegistries().contains(RegistryType.INTEGRATION_DIRECTORY)) {
            return;
        }
        proIntegrationObjectsSynchronizationService.agreementsLinking(agent);
    }
}
