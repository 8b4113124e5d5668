/*
 * Lists the active edge integration cell runtime locations of an agent, and resolves which runtime
 * location an iFlow targets. The listing path checks that the agent is in the organization, asks
 * the operations client for all runtime locations, keeps the ones that qualify and maps them to
 * DTOs. An agent that is not an integration suite, a failed call or an empty reply gives an empty
 * list. A runtime location id comes from one of two places: the remote profile parameter of the
 * iFlow, via the pattern's suffix after "edge-", or the stored additional data of the latest
 * tracked iFlow object.
 */
package com.garravan.irt.service.edgeintegrationcell;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocation;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocationsResponse;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.edgeintegrationcell.RuntimeLocationInfo;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.agent.AgentFieldsEncryptor;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class EdgeIntegrationCellService {

    private static final Pattern RUNTIME_LOCATION_IDENTIFIER = Pattern.compile("edge-(.*)");

    AgentDao agentDao;
    RequestContextCreationService requestContextCreationService;
    OperationsClient operationsClient;
    IFlowConfigurationRetriever iFlowConfigurationRetriever;
    TrackedObjectDao trackedObjectDao;

    /**
     * Initialized here, so the Lombok constructor does not take it as an argument.
     */
    private ModelMapper RUNTIME_MAPPER = new ModelMapper();

    public List<RuntimeLocationInfo> getEdgeIntegrationCellRuntimeLocations(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getEdgeIntegrationCellRuntimeLocations: agentId={}, organizationId={}", agentId, organizationId);
        Agent agent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);
        return getEdgeIntegrationCellRuntimeLocations(agent);
    }

    /**
     * Loads the stored agent only to check that it belongs to the organization, and throws
     * otherwise. It then passes the supplied and stored agents to the encryptor helper before the
     * supplied agent is used for the remote call.
     */
    public List<RuntimeLocationInfo> searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent(Agent agent, String organizationId, boolean batchMode) {
        log.debug("#searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent: agent={}", agent);
        Agent existingAgent = retrieveAgentIfBelongsToOrganization(agent.getId(), organizationId, batchMode);
        AgentFieldsEncryptor.resolveAllAgentSensitiveData(agent, existingAgent);
        return getEdgeIntegrationCellRuntimeLocations(agent);
    }

    private List<RuntimeLocationInfo> getEdgeIntegrationCellRuntimeLocations(Agent agent) {
        //integration cells are supported only for integration suite
        if (!agent.isIntegrationSuite()) {
            return Collections.emptyList();
        }

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        RuntimeLocationsResponse runtimeLocationsResponse = null;
        // Any exception from the remote call is logged and treated like an empty reply, so callers
        // get an empty list rather than an error.
        try {
            runtimeLocationsResponse = operationsClient.getRuntimeLocations(requestContext);
        } catch (Exception e) {
            log.warn("Couldn't retrieve runtimes from agent {}", agent.getSystemId(), e);
        }

        if (Objects.isNull(runtimeLocationsResponse) || CollectionUtils.isEmpty(runtimeLocationsResponse.getRuntimeLocations())) {
            log.debug("no available runtimes for agent {}", agent.getSystemId());
            return Collections.emptyList();
        }
        List<RuntimeLocation> allRuntimeLocations = runtimeLocationsResponse.getRuntimeLocations();

        // Keeps only entries whose type id is exactly "neuronedge" and whose state is exactly
        // "Active". Both are case-sensitive comparisons, so other spellings are dropped.
        List<RuntimeLocation> edgeIntegrationCellRuntimeLocations = allRuntimeLocations
            .stream()
            .filter(
                runtimeLocation -> "neuronedge".equals(runtimeLocation.getTypeId())
                    && "Active".equals(runtimeLocation.getState())
            )
            .toList();
        log.debug("found {} available edgeIntegrationCellRuntimeLocations for agent {}", edgeIntegrationCellRuntimeLocations.size(), agent.getSystemId());
        // The TypeToken keeps the generic element type, which erasure would otherwise lose, so
        // ModelMapper can map each element into RuntimeLocationInfo.
        Type targetRuntimeLocationInfo = new TypeToken<List<RuntimeLocationInfo>>() {
        }.getType();
        return RUNTIME_MAPPER.map(edgeIntegrationCellRuntimeLocations, targetRuntimeLocationInfo);
    }

    public String retrieveRuntimeLocationIdFromRemote(String targetIFlowName, RequestContext requestContext) {
        CpiExternalConfiguration cpiExternalConfiguration = iFlowConfigurationRetriever.retrieveSapProfileId(targetIFlowName, requestContext);
        // This is just a null check: when the retriever returns null, the result is null.
        if (Optional.ofNullable(cpiExternalConfiguration).isPresent()) {
            return extractRuntimeLocationIdFromProfileParameter(cpiExternalConfiguration.getParameterValue());
        }
        return null;
    }

    /**
     * @param profileParameter value of parameter ifl:ProfileId e.g. https://integration.example/pool/v1/edge-PDDEV
     * @return extracted saas neuron edge profileParameter e.g. PDDEV
     */
    public String extractRuntimeLocationIdFromProfileParameter(String profileParameter) {
        // Blank input returns null without logging. Text with no "edge-" returns null after a
        // warning.
        if (StringUtils.isBlank(profileParameter)) {
            return null;
        }
        Matcher matcher = RUNTIME_LOCATION_IDENTIFIER.matcher(profileParameter);
        if (!matcher.find()) {
            log.warn("profileParameter '{}' has no appropriate format", profileParameter);
            return null;
        }
        String runtimeLocation = matcher.group(1);
        log.debug("match found {}", runtimeLocation);

        return runtimeLocation;
    }

    /**
     * Looks up the latest CPI_IFLOW tracked object with this name for the agent. It returns null
     * when none exists, otherwise the runtime location id from the first result's deserialized
     * additional data.
     */
    public String retrieveRuntimeLocationIdFromIFlow(String targetIFlowName, Agent agent) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            createTrackedObjectSearchCriteria(targetIFlowName, agent)
        );
        return CollectionUtils.isEmpty(trackedObjects) ? null : trackedObjects.get(0).getDeserializedAdditionalData().getRuntimeLocationId();
    }

    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(String name, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(name));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

    /**
     * A null result covers both an unknown id and an agent that belongs to another organization,
     * and both cases throw.
     */
    private Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return targetAgent;
    }
}
