/*
 * Runs a tracked-object synchronization for one agent as a chain of Camel routes. A filtering
 * route loads the agent from the agentId header and seeds the result. A join route decides whether
 * the run may start and, if so, hands a copy of the exchange to the main route. The main route
 * validates the license and copies option flags from the body into headers. It then synchronizes
 * object types through a shared per-type route, pushes to Git and runs a fixed series of checking,
 * linking and platform-specific stages, with mutable sets and maps in headers shared by reference
 * across all these steps.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.AggregationStrategy;
import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_JOIN_SYNCHRONIZATION_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE;

/**
 * Spring component whose configure method registers six Camel routes; the Lombok-generated log
 * field is the logger every log step writes to.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessPipeline extends RouteBuilder {

    @Override
    public void configure() throws Exception {
        // The agentId header becomes the body so that getById is invoked with it; the loaded agent
        // is kept in the agent header, which later routes read for platform, organization id and
        // system id.
        from(CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .routeId(CTT_SYNCHRONIZATION_FILTERING_ROUTE.routeId)
                .startupOrder(CTT_SYNCHRONIZATION_FILTERING_ROUTE.order)
                .setBody().header("agentId")
                .setHeader("agent").method("agentSearchService", "getById")
                .setHeader("synchronizedRegistries").method("trackedObjectsSynchronizationService", "setRegistryTypesHeader")
                .bean("trackedObjectsSynchronizationService", "initCttSynchronizationResult")
                .to(CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel);

        // joinSynchronizations replaces the body with an object whose stage picks the path; only
        // READY_TO_START goes on, copying the result id and change-date entries into headers
        // before the tap. wireTap sends a copy of the exchange to the main route and returns at
        // once, so this route never waits for the synchronization itself; every other stage ends
        // here without further steps.
        from(CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel)
                .routeId(CTT_JOIN_SYNCHRONIZATION_ROUTE.routeId)
                .startupOrder(CTT_JOIN_SYNCHRONIZATION_ROUTE.order)
                .bean("trackedObjectsSynchronizationProcessJoiner", "joinSynchronizations")
                .choice()
                .when(simple("${body.stage} == 'READY_TO_START'"))
                .setHeader("synchronizationId", simple("${body.synchronizationResultId}"))
                .setHeader("updatedAgentObjectTypeToLastChangeDateEntries", simple("${body.updatedAgentObjectTypeToLastChangeDateEntries}"))
                .wireTap(CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
                .endChoice()
                .end();

        // All steps inside doTry form one run: any Throwable, including a failed license
        // validation raised before any object is touched, goes to processFailedSynchronization,
        // and doFinally calls completeSynchronization on both paths. Option flags are copied from
        // the body into headers before the object-type bean calls, after which the body is logged
        // as the object types. Each choice branch calls its synchronization route twice, the
        // second time after addPiAdditionalObjectTypes; the otherwise branch first creates empty
        // collection headers so both passes and the later additional-CPI pass add to the same
        // instances.
        from(CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
                .routeId(CTT_SYNCHRONIZATION_ROUTE.routeId)
                .startupOrder(CTT_SYNCHRONIZATION_ROUTE.order)
                .doTry()
                .setHeader("irtLicense").method("licensePersistenceService", "getIrtLicense(${header.agent.organizationId})")
                .setHeader("productLicense", simple("${header.irtLicense.productLicense}"))
                .bean("licenseService", "validateLicenseAndThrowExceptionIfNotValid(${header.irtLicense})")
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .bean("piTrackedObjectsSynchronizationService", "tryToUpdateAgentWithRelevantAdditionalProperties")
                .endChoice()
                .end()
                .setHeader("trackedObjectsSynchronizationFilter", simple("${body.trackedObjectsSynchronizationFilter}"))
                .setHeader("initialTrackedObjectSynchronizationFilter").method("trackedObjectsSynchronizationService", "getCopyOfFilterIfItsNeeded")
                .setHeader("needToSynchronizePackages").method("cpiTrackedObjectsSynchronizationService", "checkIfItNeedsToSynchronizePackages(${body.synchronizedObjectTypes})")
                .setHeader("forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects", simple("${body.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects}"))
                .setHeader("forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects", simple("${body.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects}"))
                .setHeader("skipSynchronizationOfProTransports", simple("${body.skipSynchronizationOfProTransports}"))
                .setHeader("checkMetadataOfAllExistentObjects", simple("${body.checkMetadataOfAllExistentObjects}"))
                .setHeader("synchronizeUsedSapRepositoryObjectsOnDemand", simple("${header.agent.deserializedAdditionalData.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                .setHeader("synchronizeUsedSapRepositoryObjects", simple("${body.synchronizeUsedSapRepositoryObjects}"))
                .setHeader("synchronizeAllDependentSapObjectsRecursively", simple("${body.synchronizeAllDependentSapObjectsRecursively}"))
                .setHeader("dontUpdateCpiIFlowDistributionConfigurationAutomatically", simple("${body.dontUpdateCpiIFlowDistributionConfigurationAutomatically}"))
                .setHeader("synchronizeOnlyIntegrationDirectoryObjects", simple("${body.synchronizeOnlyIntegrationDirectoryObjects}"))
                .bean("trackedObjectsSynchronizationService", "getObjectTypesForMainSynchronizationAlgorithm")
                .bean("trackedObjectsSynchronizationService", "clearObjectTypeLastChangeDateMapAndEnableSynchronizeIntegrationObjectsForciblyFlagIfNecessary")
                .setHeader("git").method("gitRepositoryManagementService", "initializeGitRepositoryIfNecessary")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${body} object types for agent ${header.agent.systemId}")
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.CTT_OBJECTS_SYNCHRONIZATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .choice()
                    .when(simple("${header.synchronizeUsedSapRepositoryObjectsOnDemand}"))
                        .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                        .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                        .to("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                    .otherwise()
                    .setHeader("packageNameToCpiArtifacts", this::initPackageNameToCpiArtifacts)
                    .setHeader("artifactReferencesThatShouldBeSynchronized", this::initArtifactReferencesThatShouldBeSynchronized)
                    .setHeader("objectTypeToAlreadySynchronizedObjectNames", this::initObjectTypeToAlreadySynchronizedObjectNamesMap)
                    .setHeader("integrationRuntimeArtifacts").method("cpiTrackedObjectsSynchronizationService", "loadIntegrationRuntimeArtifactsForCpiAgent")
                    .to("direct:commonCttObjectsSynchronizationRoute")
                    .bean("piTrackedObjectsSynchronizationService", "addPiAdditionalObjectTypes")
                    .to("direct:commonCttObjectsSynchronizationRoute")
                .endChoice()
                .end()
                .to("direct:synchronizeAdditionalCpiObjectsIfNeeded")
                .bean("piTrackedObjectsSynchronizationService", "initObjectNameLinksBetweenChannelsAndSystems")
                .bean("gitRepositoryManagementService", "updateSettingsIrtGradleFileInGitRepository")
                .bean("gitRepositoryManagementService", "pushChangesToGit")
                .bean("trackedObjectsSynchronizationService", "enrichSyncResult")
                .setHeader("synchronizationStageTitle", constant(CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_SHARED_RESOURCES))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("notSynchronizedSharedResourcesHandler", "checkNotSynchronizedSharedResources")
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.CHECKING_NOT_SYNCHRONIZED_TRANSPORT_ITEMS))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("notSynchronizedTransportItemsHandler", "checkNotSynchronizedTransportItems")
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.LINKING_CTT_OBJECTS))
                .setHeader("linkedTransportTrackedObjectIds", this::initLinkedTransportTrackedObjectIds)
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("trackedObjectsLinkingService", "buildLinksBetweenTrackedObjects")
                .bean("trackedObjectsLinkingService", "linkPiChildObjectsWithPayloads")
                .choice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.UPDATING_CPI_ENDPOINTS))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("cpiEndpointSynchronizationService", "synchronizeCpiEndpoints")
                .endChoice()
                .end()
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.INTEGRATION_OBJECTS_SYNCHRONIZATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("integrationObjectsSynchronizationService", "synchronizeIntegrationObjects")
                .bean("integrationObjectsSynchronizationService", "enrichAgentModelWithDecentralAdapterEnginesIfNeeds")
                .bean("integrationObjectsSynchronizationService", "fillIntegrationObjectsAdditionalParameters")
                .bean("integrationObjectsSynchronizationService", "disableSynchronizeIntegrationObjectsForciblyFlag")
                .choice()
                .when(simple("${header.agent.platform} == 'PRO'"))
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.PRO_AGREEMENTS_LINKING))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("integrationObjectsSynchronizationService", "agreementsLinking")
                .endChoice()
                .when(simple("${header.agent.platform} == 'CPI'"))
                .setHeader("synchronizationStage", constant(CttSynchronizationStage.UPDATING_DISTRIBUTION_CONFIGURATION))
                .bean("trackedObjectsSynchronizationService", "setSynchronizationStage")
                .bean("distributionConfigurationsHandler", "checkAndUpdateDistributionConfigurations")
                .endChoice()
                .end()
                .bean("newlySynchronizedPiFileTransportsHandler", "checkImportForNewlySynchronizedFileTransportsIfNeeds")
                .log(LoggingLevel.INFO, log, "Synchronization of ${body} object types for agent ${header.agent.id} completed.")
                .endDoTry()
                .doCatch(Throwable.class)
                    .log(LoggingLevel.ERROR, log, "Synchronization of ${body} object types for agent ${header.agent.systemId} failed.")
                    .bean("trackedObjectsSynchronizationService", "processFailedSynchronization")
                .doFinally()
                    .bean("trackedObjectsSynchronizationService", "completeSynchronization")
                    .setHeader("synchronizationStage", constant(CttSynchronizationStage.SYNCHRONIZATION_FINISHED))
                .end();

        // When the agent is CPI or API_HUB and packages are still needed, the flag is cleared
        // first so the recursive call below cannot recurse again. The current types are parked in
        // cpiObjectTypes, only PACKAGE or API_PACKAGE is synchronized, and the body is restored; a
        // CPI body holding types A and B with the flag set thus runs PACKAGE, then A and B. Each
        // type is then handled in its own doTry on the cttSyncObjectTypesPool executor, so a
        // failure is recorded by processFailedSynchronizationByObjectType and never reaches the
        // main route's catch.
        from("direct:commonCttObjectsSynchronizationRoute")
                .routeId("commonCttObjectsSynchronizationRoute")
                .choice()
                .when(simple("${header.agent.platform} == 'CPI' && ${header.needToSynchronizePackages}"))
                    .setHeader("needToSynchronizePackages", constant(Boolean.FALSE))
                    .setHeader("cpiObjectTypes", body())
                    .setBody(constant(TrackedObjectType.PACKAGE))
                    .to("direct:commonCttObjectsSynchronizationRoute")
                    .setBody(simple("${header.cpiObjectTypes}"))
                .endChoice()
                .when(simple("${header.agent.platform} == 'API_HUB' && ${header.needToSynchronizePackages}"))
                    .setHeader("needToSynchronizePackages", constant(Boolean.FALSE))
                    .setHeader("cpiObjectTypes", body())
                    .setBody(constant(TrackedObjectType.API_PACKAGE))
                    .to("direct:commonCttObjectsSynchronizationRoute")
                    .setBody(simple("${header.cpiObjectTypes}"))
                .endChoice()
                .end()
                .split(body()).synchronous(true)
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType", body())
                .setHeader("registry").method(TrackedObjectType.class, "getRegistryTypeByObjectType")
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} objects. Registry: ${header.registry.title}.")
                .setHeader("objectTypeSynchronizationContext").method(ObjectTypeSynchronizationContext.class, "createForType(${header.objectType},${header.agent},${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects},${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})")
                .to("direct:prepareObjectsForSync")
                .choice()
                .when(simple("${header.objectType} == 'PACKAGE'"))
                .bean("cpiTrackedObjectTypeSynchronizationService", "getAllArtifactsFromPackages")
                .endChoice()
                .end()
                .choice()
                .when(simple("${body.size} > 0"))
                    .log(LoggingLevel.INFO, log, "${body.size} ${header.objectType} objects were prepared for synchronization.")
                    .split(body()).synchronous(true)
                    .executorService("cttSyncObjectsPool")
                    // merges the artifact reference sets collected for each object
                    .aggregationStrategy(new AggregationStrategyOfExternalResourceReferences())
                    .setHeader("currentArtifactReferencesThatShouldBeSynchronized", this::initArtifactReferencesThatShouldBeSynchronized)
                    .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                    .setBody(simple("${header.currentArtifactReferencesThatShouldBeSynchronized}"))
                    .end()
                .endChoice()
                .end()
                .bean("cpiTrackedObjectsSynchronizationService", "updateArtifactReferencesThatShouldBeSynchronizedHeader")
                .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                .log(LoggingLevel.INFO, log, "Synchronization of ${header.objectType} objects is finished.")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} objects failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end();

        // Runs the shared per-type route once more only when
        // getObjectTypesWithShouldBeSynchronizedAdditionally returns a non-empty collection,
        // recomputing needToSynchronizePackages first so a package pass can happen again for this
        // round; an empty result ends the route with no further calls.
        from("direct:synchronizeAdditionalCpiObjectsIfNeeded")
                .routeId("synchronizeAdditionalObjectsIfNeeded")
                .bean("cpiTrackedObjectsSynchronizationService", "getObjectTypesWithShouldBeSynchronizedAdditionally")
                .choice()
                .when(simple("${body.size} > 0"))
                .setHeader("needToSynchronizePackages").method("cpiTrackedObjectsSynchronizationService", "isItNeededToSynchronizePackages")
                .to("direct:commonCttObjectsSynchronizationRoute")
                .endChoice()
                .end();

        // prepareObjectsForSync gets two redeliveries 2000 ms apart, so it is attempted at most
        // three times with about 4 seconds of waiting. The handler does not mark the exception
        // handled, so after the last failure it propagates back to the per-type doTry in the
        // shared route, which records that type as failed.
        from("direct:prepareObjectsForSync")
                .routeId("prepareObjectsForSyncRoute")
                .onException(Exception.class)
                    .maximumRedeliveries(2)
                    .redeliveryDelay(2000)
                    .log(LoggingLevel.ERROR, log, "Couldn't process prepareObjectsForSync after 3 attempts")
                .end()
                .bean("trackedObjectTypeSynchronizationService", "prepareObjectsForSync");
    }

    /**
     * Supplies a new empty set each time the linkedTransportTrackedObjectIds header is set, so a
     * run starts with no ids from an earlier exchange.
     */
    private Set<String> initLinkedTransportTrackedObjectIds() {
        return new HashSet<>();
    }

    /**
     * Used for two headers: once per run for artifactReferencesThatShouldBeSynchronized, and once
     * per split object for currentArtifactReferencesThatShouldBeSynchronized. In the second use,
     * each object's fresh set becomes that sub-exchange's body and is then merged by the
     * aggregation strategy.
     */
    private Set<ArtifactReference> initArtifactReferencesThatShouldBeSynchronized() {
        return new HashSet<>();
    }

    /**
     * Empty map from package name to its CPI artifacts, created before the first per-type pass so
     * that later passes of the same run share it.
     */
    private Map<String, List<CpiArtifact>> initPackageNameToCpiArtifacts() {
        return new HashMap<>();
    }

    /**
     * Unlike the other initializers, this map is pre-seeded: PACKAGE and each type from
     * getCpiExternalResourcesTypes map to an empty set from the start, so get on those keys
     * returns a set rather than null.
     */
    private Map<TrackedObjectType, Set<String>> initObjectTypeToAlreadySynchronizedObjectNamesMap() {
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap = new ConcurrentHashMap<>();
        // PACKAGE is seeded whether or not getCpiExternalResourcesTypes also contains it; a repeat
        // key would only replace one empty set with another.
        objectTypeToAlreadySynchronizedObjectNamesMap.put(TrackedObjectType.PACKAGE, new HashSet<>());
        for (TrackedObjectType objectType : TrackedObjectType.getCpiExternalResourcesTypes()) {
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }
        return objectTypeToAlreadySynchronizedObjectNamesMap;
    }

    /**
     * Merges the per-object reference sets of the inner split into one. The first call gets a null
     * oldExchange and keeps the new exchange, so that exchange's set becomes the accumulator; each
     * later call adds the new set into that same set and returns the old exchange. For objects
     * yielding {r1} and {r1, r2}, the result body is {r1, r2}, since the set union drops the
     * duplicate.
     */
    private static class AggregationStrategyOfExternalResourceReferences implements AggregationStrategy {

        @Override
        public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
            if (oldExchange == null) {
                return newExchange;
            }

            // The body is read as a Set because each split step ends by setting its body to its
            // own reference set; the accumulator is changed in place rather than copied.
            Set<ArtifactReference> oldArtifactReferences = oldExchange.getIn().getBody(Set.class);
            oldArtifactReferences.addAll(newExchange.getIn().getBody(Set.class));
            return oldExchange;
        }
    }
}
