/*
 * Route helpers for synchronizing CPI tracked objects, with arguments bound from Camel message
 * headers. One method collects runtime artifacts for a CPI agent from each edge integration cell
 * and from the agent's default runtime. Another works out which object types must also be
 * synchronized because of referenced artifacts, and records them in the shared synchronization
 * result while holding its lock. The artifactReferencesThatShouldBeSynchronized header set, which
 * is filled in place from iflow message bodies, is the same set passed to that calculation. Two
 * predicates decide whether packages need synchronizing.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectsSynchronizationService {

    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationContentWebApiClient integrationContentWebApiClient;

    /**
     * True if either the package type or the API package type is among the types being
     * synchronized.
     */
    public boolean checkIfItNeedsToSynchronizePackages(Set<TrackedObjectType> synchronizedObjectTypes) {
        return synchronizedObjectTypes.contains(PACKAGE) || synchronizedObjectTypes.contains(API_PACKAGE);
    }

    /**
     * Returns an empty list unless the agent is on CPI and the registries include
     * CLOUD_INTEGRATION; a null or empty registry set counts as not including it.
     */
    public List<IntegrationContent> loadIntegrationRuntimeArtifactsForCpiAgent(
        @Header("agent") Agent agent,
        @Header("synchronizedRegistries") Set<RegistryType> synchronizedRegistries
    ) {
        log.debug("#loadIntegrationRuntimeArtifactsForCpiAgent(Agent agent): {}", agent);
        if (CPI.equals(agent.getPlatform()) && checkIfRegistryTypeIncludesCloudIntegration(synchronizedRegistries)) {
            List<IntegrationContent> integrationContents = new ArrayList<>();
            // One fetch per edge integration cell, each using a request context for that cell's
            // runtime location id. For example, two cells plus the default runtime make three
            // calls, and the results are combined with the cells first, in order.
            if (isNotEmpty(agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings())) {
                for (Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings : agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings()) {
                    integrationContents.addAll(
                        integrationContentWebApiClient
                            .getAllIntegrationRuntimeArtifacts(
                                requestContextCreationService.createRequestContext(
                                    agent, edgeIntegrationCellSettings.getRuntimeLocationId()
                                )
                            )
                    );
                }
            }
            // The default runtime is always fetched, whether or not any edge cells are configured.
            integrationContents.addAll(
                integrationContentWebApiClient
                    .getAllIntegrationRuntimeArtifacts(
                        requestContextCreationService.createRequestContext(agent)
                    )
            );
            return integrationContents;
        }
        return Collections.emptyList();
    }

    /**
     * Returns an empty list for non-CPI agents or a null filter. Otherwise the filter is cast to
     * the CPI filter type, so a filter of any other type fails here.
     */
    public List<TrackedObjectType> getObjectTypesWithShouldBeSynchronizedAdditionally(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("artifactReferencesThatShouldBeSynchronized")
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        @Header("trackedObjectsSynchronizationFilter")
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        @Header("objectTypeToAlreadySynchronizedObjectNames")
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap
    ) {
        log.debug(
            "#getObjectTypesWithShouldBeSynchronizedAdditionally(String synchronizationId, Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized, TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter): {}, {}, {}",
            synchronizationId, artifactReferencesThatShouldBeSynchronized, trackedObjectsSynchronizationFilter
        );
        try {
            if (CPI.equals(agent.getPlatform()) && trackedObjectsSynchronizationFilter != null) {
                List<TrackedObjectType> objectTypesWithShouldBeSynchronizedAdditionally = cpiTrackedObjectSynchronizationService.getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
                    objectTypeToAlreadySynchronizedObjectNamesMap,
                    artifactReferencesThatShouldBeSynchronized,
                    (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter
                );
                // While holding the synchronization result's lock (waiting up to 5 minutes), it
                // adds only the types whose title is not yet a key in objectsInfo. For example, if
                // the computed types are [A, B] and A's title is already present, only B is added.
                // The list returned to the route still holds both.
                trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                    synchronizationId,
                    cttSynchronizationResult -> {
                        Set<TrackedObjectType> additionalObjectTypes = objectTypesWithShouldBeSynchronizedAdditionally.stream()
                            .filter(objectType -> !cttSynchronizationResult.getObjectsInfo().containsKey(objectType.getTitle()))
                            .collect(Collectors.toSet());
                        CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes);
                    },
                    5, TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for synchronization result %s while adding resource object types. Time elapsed. Agent: %s", synchronizationId, agent),
                    String.format("Interrupted exception occurred while adding resource object types for synchronization result %s. Agent: %s", synchronizationId, agent)
                );
                return objectTypesWithShouldBeSynchronizedAdditionally;
            } else {
                return new ArrayList<>();
            }
        } catch (Exception ex) {
            // Any failure, including a bad cast or a failure while processing the result, is
            // logged at warn and rethrown as ApplicationException with the original cause
            // attached.
            String errorMessage = String.format("Couldn't determine object types which should be additionally synchronize for %s platform, agent: %s. Cause: %s", agent.getPlatform(), agent, ex);
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    public void updateArtifactReferencesThatShouldBeSynchronizedHeader(
        @Header("artifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        @Header("objectType") TrackedObjectType objectType,
        Exchange exchange
    ) {
        // Only iflow bodies add references. The body is read as a raw Set and added into the
        // header set in place, so that set must be non-null and modifiable, and later steps see
        // the added references.
        if (CPI_IFLOW.equals(objectType)) {
            artifactReferencesThatShouldBeSynchronized.addAll(exchange.getIn().getBody(Set.class));
        }
    }

    public boolean isItNeededToSynchronizePackages(
        @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap

    ) {
        // True when the filter names at least one package not yet synchronized. For example,
        // filter {P1, P2} and already synchronized {P1} leave the difference {P2}, so the result
        // is true.
        return !SetUtils.difference(
            trackedObjectsSynchronizationFilter.getTrackedObjectNames(PACKAGE),
            objectTypeToAlreadySynchronizedObjectNamesMap.get(PACKAGE)
        ).isEmpty();
    }

    private boolean checkIfRegistryTypeIncludesCloudIntegration(Set<RegistryType> registryTypes) {
        return isNotEmpty(registryTypes) && registryTypes.contains(RegistryType.CLOUD_INTEGRATION);
    }
}
