/*
 * Fetches integration content for runtime artifacts through CPI clients, either from a stored
 * tracked object, from an artifact name, for a list of names, or for every artifact at a runtime
 * location. Each path first builds a RequestContext from an agent and a runtime location id
 * through RequestContextCreationService. The runtime artifact id comes from the tracked object's
 * stored data or from deployed-artifact info looked up by name. The name lookup runs only when the
 * context's runtime location id is not blank. The single-artifact methods wrap any failure in
 * ApplicationException, while the list and all-artifact methods let client exceptions pass through
 * unchanged.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class CpiRuntimeArtifactService implements CpiRuntimeArtifactServiceFacade {
    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Used only to resolve a deployed artifact's id from its technical name.
     */
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    /**
     * Fetches artifacts by RuntimeArtifactIdentifier, singly with or without error information, or
     * all at once.
     */
    private final IntegrationContentClient integrationContentClient;
    /**
     * Used only by the list method, which fetches by raw runtime artifact id instead of by
     * identifier.
     */
    private final IntegrationContentWebApiClient integrationContentWebApiClient;

    /**
     * Resolves the agent and then the latest non-deleted tracked object of the given type and
     * name. It builds the request context from that object's runtime location, works out the
     * runtime artifact id and calls the chosen client method; batchMode is passed to both DAO
     * lookups.
     */
    public IntegrationContent getRuntimeArtifact(String agentSystemId,
                                                 TrackedObjectType artifactType,
                                                 String artifactTechnicalName,
                                                 String organizationId,
                                                 boolean withErrorInformation,
                                                 boolean batchMode) {
        log.debug(
                "#getRuntimeArtifact: agentSystemId={}, artifactType={}, artifactTechnicalName={}, organizationId={}, batchMode={}",
                agentSystemId,
                artifactType,
                artifactTechnicalName,
                organizationId,
                batchMode
        );
        try {
            Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId, batchMode);
            // This not-found exception is caught by the outer catch below, so callers receive it
            // wrapped in ApplicationException.
            if (agent == null) {
                throw new ObjectNotFoundException("Couldn't find agent by system id " + agentSystemId);
            }
            // isLastObjects(true) and isDeleted(false) limit the match to the current, undeleted
            // version, and an empty result throws ObjectNotFoundException.
            TrackedObject trackedObject = trackedObjectSearchService
                    .findOneByCriteria(
                            TrackedObjectSearchCriteria
                                    .builder(agent.getOrganizationId())
                                    .agentId(agent.getId())
                                    .objectNames(Collections.singletonList(artifactTechnicalName))
                                    .objectTypes(Collections.singletonList(artifactType))
                                    .isLastObjects(true)
                                    .isDeleted(false)
                                    .build(),
                            batchMode
                    )
                    .orElseThrow(
                            () -> new ObjectNotFoundException(
                                    String.format(
                                            "Couldn't find tracked object by type %s and name %s",
                                            artifactType,
                                            artifactTechnicalName
                                    )
                            )
                    );
            // The context uses the tracked object's runtime location id as stored, even when it is
            // blank.
            RequestContext requestContext = requestContextCreationService.createRequestContext(
                    agent,
                    trackedObject.getDeserializedAdditionalData().getRuntimeLocationId()
            );
            // Stays empty when the runtime location id is blank, so the identifier then carries
            // only the technical name.
            String runtimeArtifactId = "";
            if (StringUtils.isNotBlank(trackedObject.getDeserializedAdditionalData().getRuntimeLocationId())) {
                // For CPI_IFLOW the id is asked live from the deployed-artifact info; other types
                // reuse the id saved in the tracked object's additional data.
                if (artifactType == TrackedObjectType.CPI_IFLOW) {
                    DeployedArtifact deployedArtifact = cpiIntegrationFlowClient.getDeployedArtifactInfo(
                            requestContext, artifactTechnicalName
                    );
                    runtimeArtifactId = deployedArtifact.getId();
                } else {
                    runtimeArtifactId = trackedObject.getDeserializedAdditionalData().getRuntimeArtifactId();
                }
            }
            RuntimeArtifactIdentifier runtimeArtifactIdentifier = RuntimeArtifactIdentifier.builder()
                    .technicalName(artifactTechnicalName)
                    .runtimeArtifactId(runtimeArtifactId)
                    .build();
            // The flag only selects which client call is made; the context and identifier are the
            // same for both.
            if (withErrorInformation) {
                return integrationContentClient.getIntegrationRuntimeArtifactWithErrorInformation(
                        requestContext, runtimeArtifactIdentifier
                );
            } else {
                return integrationContentClient.getIntegrationRuntimeArtifact(
                        requestContext, runtimeArtifactIdentifier
                );
            }
        } catch (Exception e) {
            // Every exception from the lookups and client calls ends here, including both
            // not-found cases, and the cause is kept. The message names the artifact type title,
            // technical name and agent system id.
            throw new ApplicationException(
                    "Could not fetch deployed runtime artifact information for %s %s on system %s".formatted(
                            artifactType.getTitle(), artifactTechnicalName, agentSystemId
                    ),
                    e
            );
        }
    }

    /**
     * Fetches runtime artifact detail, looking up the runtime artifact id by the given name.
     */
    public IntegrationContent getRuntimeArtifact(String targetIFlowName, RequestContext requestContext) {
        // Passes a null id, so the three-argument overload always resolves the id by name using
        // the caller's context.
        return getRuntimeArtifact(targetIFlowName, null, requestContext);
    }

    /**
     * Fetches runtime artifact detail by first looking up runtimeArtifactId from {@link DeployedArtifact}.
     *
     * @param artifactName     looks up runtimeArtifactId from {@link DeployedArtifact#getId} by matching name
     * @param runtimeLocationId runtime location used to create the request context
     * @param agent            agent used to create the request context
     */
    @Override
    public IntegrationContent getRuntimeArtifact(String artifactName, String runtimeLocationId, Agent agent) {
        log.debug(
                "#getRuntimeArtifact: artifactName={}, runtimeLocationId={}, agentSystemId={}",
                artifactName,
                runtimeLocationId,
                agent.getSystemId()
        );
        // The agent must be non-null, because its system id is read for the debug log before the
        // context is created.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        return getRuntimeArtifact(artifactName, null, requestContext);
    }

    /**
     * Fetches runtime artifact detail by runtimeArtifactId.
     *
     * @param artifactName     technical name of the artifact
     * @param runtimeArtifactId to fetch artifact directly; if blank, it is looked up by artifactName
     * @param requestContext   lookup of runtimeArtifactId happens only if its runtimeLocationId is not blank
     */
    public IntegrationContent getRuntimeArtifact(
            String artifactName,
            String runtimeArtifactId,
            RequestContext requestContext
    ) {
        log.debug(
                "#getRuntimeArtifact: artifactName={}, runtimeArtifactId={}, requestContext={}",
                artifactName,
                runtimeArtifactId,
                requestContext
        );
        try {
            // A null, empty or whitespace id triggers the lookup. The result can still be null
            // when the context has a blank runtime location id, and the identifier is then built
            // with a null id.
            if (StringUtils.isBlank(runtimeArtifactId)) {
                runtimeArtifactId = retrieveRuntimeArtifactId(artifactName, requestContext);
            }
            RuntimeArtifactIdentifier runtimeArtifactIdentifier = createRuntimeArtifactIdentifier(
                    artifactName, runtimeArtifactId
            );
            return integrationContentClient.getIntegrationRuntimeArtifact(
                    requestContext, runtimeArtifactIdentifier
            );
        } catch (Exception e) {
            // runtimeArtifactId is a reassigned parameter, so the suffix shows the id as it stood
            // when the failure happened. If the lookup itself threw with a null input id, the
            // value is still null and no suffix is added; if the client call failed after the
            // lookup returned "abc", the message ends "(runtime artifact id: abc)".
            String errorMessage = "Could not fetch deployed runtime artifact information for %s".formatted(artifactName);
            if (runtimeArtifactId != null) {
                errorMessage += " (runtime artifact id: %s)".formatted(runtimeArtifactId);
            }
            throw new ApplicationException(errorMessage, e);
        }
    }

    /**
     * Creates one context and reuses it for every name, so each name is resolved to an id and then
     * fetched by that id. Results keep the input order in the list returned by Stream.toList().
     * With a blank runtime location id every id is null and is passed to the web API client as
     * null.
     */
    public List<IntegrationContent> getRuntimeArtifactsWithLogAndErrorInformation(
            List<String> iFlowTechnicalNames,
            String runtimeLocationId,
            Agent agent
    ) {
        log.debug(
                "#getRuntimeArtifacts: iFlowTechnicalNames={}, runtimeLocationId={}, agentSystemId={}",
                iFlowTechnicalNames,
                runtimeLocationId,
                agent.getSystemId()
        );
        // A null or empty list returns a new empty ArrayList without creating a context or calling
        // any client.
        if (CollectionUtils.isEmpty(iFlowTechnicalNames)) {
            return new ArrayList<>();
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        return iFlowTechnicalNames.stream()
                .map(iFlowTechnicalName -> retrieveRuntimeArtifactId(iFlowTechnicalName, requestContext))
                .map(runtimeArtifactId -> integrationContentWebApiClient.getIntegrationRuntimeArtifact(
                        requestContext,
                        runtimeArtifactId
                ))
                .toList();
    }

    @Override
    public List<IntegrationContent> getAllRuntimeArtifacts(String runtimeLocationId, Agent agent) {
        log.debug("#getAllRuntimeArtifacts: runtimeLocationId={}, agent={}", runtimeLocationId, agent);
        // Builds the context and hands it to the client with no filtering or wrapping of errors.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        return integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContext);
    }

    /**
     * Makes a remote call only when the runtime location id is non-blank and returns the deployed
     * artifact's id; otherwise it returns null.
     */
    private String retrieveRuntimeArtifactId(String targetIFlowName, RequestContext requestContext) {
        if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId())) {
            DeployedArtifact deployedArtifact = cpiIntegrationFlowClient.getDeployedArtifactInfo(
                    requestContext, targetIFlowName
            );
            return deployedArtifact.getId();
        }
        return null;
    }

    private RuntimeArtifactIdentifier createRuntimeArtifactIdentifier(
            String targetIFlowName,
            String runtimeArtifactId
    ) {
        // The id may be null or blank here, depending on how the caller resolved it.
        return RuntimeArtifactIdentifier.builder()
                .technicalName(targetIFlowName)
                .runtimeArtifactId(runtimeArtifactId)
                .build();
    }
}
