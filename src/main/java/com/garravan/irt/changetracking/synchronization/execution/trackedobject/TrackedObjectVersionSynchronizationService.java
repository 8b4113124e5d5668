/*
 * Synchronizes one old/new version pair of a tracked object, received as a Camel body with its
 * context in headers. It hands the pair to a registry-specific service chosen by registry type.
 * For some registries it also adds child-object counts to the run-wide synchronization result,
 * doing so under a lock through the process manager. Any exception becomes a failed result for the
 * object, and for an iFlow also failed results for its resources. Processing time is stamped on
 * the results and every result is appended to a Hazelcast multimap keyed by synchronization id and
 * object type. The run-wide result itself is read by id from the Hazelcast map
 * "cttAgentSynchronizationResults".
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.synchronization.execution.git.CpiGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub.ApiHubObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementObjectsService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiResourcesSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent.SecurityContentTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.PiTpmObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.ErrorMessageCollector;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Spring service with one public entry point for Camel routes; its state lives in the injected
 * collaborators and in shared Hazelcast structures, with none in instance fields, so concurrent
 * calls for different pairs share only that distributed state.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectVersionSynchronizationService {

    private final PiTpmObjectService piTpmObjectService;
    private final ApiManagementObjectsService apiManagementObjectsService;
    private final ApiHubObjectService apiHubObjectService;
    private final TaggingService taggingService;
    private final ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CpiResourcesSynchronizationService cpiResourcesSynchronizationService;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService cloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService;
    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;
    private final PartnerDirectoryTrackedObjectSynchronizationService partnerDirectoryTrackedObjectSynchronizationService;
    private final SecurityContentTrackedObjectSynchronizationService securityContentTrackedObjectSynchronizationService;
    private final ApiManagementTrackedObjectSynchronizationService apiManagementTrackedObjectSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    /**
     * Runs callbacks against the shared synchronization result while holding a lock, with a
     * five-minute wait in every call made from this class; it is used to add child-object counts
     * to totals and to record API hub package names.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    /**
     * Gives access to the distributed map of run-wide synchronization results, which is read by
     * synchronization id, and to the multimap that collects the per-object results written at the
     * end of syncObjectVersion.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Entry point for one pair, with every argument bound from a Camel header or the body. Nothing
     * is returned: the outcome is written to the Hazelcast multimap, and failures in the
     * per-registry work are turned into failed results instead of propagating. Several headers are
     * used only by some registries; for example git, integrationRuntimeArtifacts and the artifact
     * references are passed on only in the CLOUD_INTEGRATION and API_MANAGEMENT branches.
     */
    public void syncObjectVersion(
            @Header("synchronizationId") String synchronizationId,
            @Header("agent") Agent agent,
            @Header("registry") RegistryType registryType,
            @Header("objectType") TrackedObjectType objectType,
            @Header("git") Git git,
            @Header("productLicense") ProductLicense productLicense,
            @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
            @Header("currentArtifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
            @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
            @Body ObjectVersionsPair newAndOldObjectState
    ) {
        // Pairs of type OBJECT_IS_NOT_UPDATED log at TRACE, so only changed, created or removed
        // pairs show up at DEBUG.
        log.atLevel(
            newAndOldObjectState.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED ? Level.TRACE : Level.DEBUG
        ).log(
            "syncObjectVersion: agent={}, registry type={}, object type={}, pair={}",
            agent.getSystemId(), registryType, objectType, newAndOldObjectState
        );
        // Fixed to true and passed to every downstream call below that takes a batch flag.
        boolean batchMode = true;
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();

        // With neither version there is nothing to synchronize, so the method returns without
        // writing any result to the multimap for this pair.
        if (newVersionObject == null && oldVersionObject == null) {
            return;
        }

        // Measures wall-clock time for the whole pair, including the failure path. The single
        // total is later stamped on each result.
        long startTime = System.nanoTime();

        // Results grouped by object type. Most branches put one entry under objectType and keep
        // child-object results in that same list, but the PRO branch can merge entries for several
        // types at once.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> cttObjectSynchronizationResultsMap = new HashMap<>();

        try {
            // The default branch's IllegalArgumentException is thrown inside the try, so an
            // unsupported registry is reported through the catch block as a failed result instead
            // of escaping.
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // The PRO service returns its own map keyed by object type, so putAll merges
                    // whatever types it covers instead of putting a single entry under objectType.
                    cttObjectSynchronizationResultsMap.putAll(
                        proTrackedObjectSynchronizationService.syncProObject(
                            newAndOldObjectState,
                            getSynchronizationResult(synchronizationId),
                            objectTypeSynchronizationContext,
                            productLicense
                        )
                    );
                    break;
                case PI_TPM:
                    // PI TPM always yields exactly one result for the object, wrapped in an
                    // immutable single-element list.
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            piTpmObjectService.syncTpmObject(agent, newAndOldObjectState, productLicense)
                        )
                    );
                    break;
                case CLOUD_TPM: {
                    // Fetched once here for the B2B scenario call; the calls above and below look
                    // the same result up again through getSynchronizationResult.
                    CttSynchronizationResult synchronizationResult = getSynchronizationResult(synchronizationId);
                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    // Integration advisory types come back as a list of results; all other Cloud
                    // TPM types give one main result, and agreements may add more.
                    if (TrackedObjectType.isIntegrationAdvisoryObject(objectType)) {
                        List<CttObjectSynchronizationResult> migResults = cloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService.syncIntegrationAdvisoryObject(
                            newAndOldObjectState,
                            getSynchronizationResult(synchronizationId),
                            agent,
                            batchMode
                        );
                        cttObjectSynchronizationResults.addAll(migResults);
                    } else {
                        CttObjectSynchronizationResult cttObjectSynchronizationResult = cloudTpmTrackedObjectSynchronizationService.syncTpmObject(
                            newAndOldObjectState,
                            getSynchronizationResult(synchronizationId),
                            productLicense,
                            agent,
                            batchMode
                        );
                        cttObjectSynchronizationResults.add(cttObjectSynchronizationResult);

                        // Only agreements trigger B2B scenario synchronization, which receives the
                        // agreement's own result together with the pair.
                        if (objectType == TrackedObjectType.CLOUD_AGREEMENT) {
                            List<CttObjectSynchronizationResult> b2BScenarioCttObjectSynchronizationResults = cloudTpmTrackedObjectSynchronizationService.syncB2BScenario(
                                cttObjectSynchronizationResult,
                                newAndOldObjectState,
                                synchronizationResult,
                                productLicense,
                                agent,
                                batchMode
                            );
                            cttObjectSynchronizationResults.addAll(b2BScenarioCttObjectSynchronizationResults);
                        }
                    }
                    // Adds the non-failed CLOUD_B2B_SCENARIO results to the run totals. For
                    // example, 3 scenario results with 1 failed raise the scenario total by 2; the
                    // main object's own result is not counted here.
                    processCpiOrTpmSynchronizationResult(
                        agent,
                        registryType,
                        objectType,
                        synchronizationId,
                        cttObjectSynchronizationResults,
                        Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO)
                    );

                    // The scenario results stay in the agreement's list, so in the multimap they
                    // are stored under the key built from objectType, not under a scenario key.
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
                    break;
                }
                case PARTNER_DIRECTORY:
                    // Partner directory is the only single-result branch that also passes
                    // objectType to its service.
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            partnerDirectoryTrackedObjectSynchronizationService.syncPartnerDirectoryObject(
                                newAndOldObjectState,
                                objectType,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                batchMode
                            )
                        )
                    );
                    break;
                case SECURITY_CONTENT:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            securityContentTrackedObjectSynchronizationService.syncSecurityContentObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                batchMode
                            )
                        )
                    );
                    break;
                case CLOUD_INTEGRATION: {
                    // The same holder is handed to syncCpiObject and then to the resources
                    // synchronization, so both calls share whatever artifact result is placed in
                    // it.
                    Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder = new Wrapper<>();
                    // Reads the run-wide result directly; it supplies the force and rebuild flags,
                    // the tagging rules and the documentation settings used below.
                    IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
                        hazelcastInstance.getMap("cttAgentSynchronizationResults");
                    CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                    List<CpiExternalConfiguration> cpiExternalConfigurationList = new ArrayList<>();

                    // External configurations are fetched only for iFlows, before the main sync,
                    // so that one list feeds both syncCpiObject and the resources step. The name
                    // comes from the new version, or from the old one when the iFlow was removed.
                    if (objectType == TrackedObjectType.CPI_IFLOW) {
                        String iFlowName = Objects.nonNull(newAndOldObjectState.getNewVersionObject())
                            ? newAndOldObjectState.getNewVersionObject().getName()
                            : newAndOldObjectState.getOldVersionObject().getName();
                        cpiExternalConfigurationList.addAll(cpiIntegrationFlowExternalConfigurationsClient
                            .getCpiExternalConfigurations(requestContextCreationService.createRequestContext(agent), iFlowName)
                        );
                    }

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults =
                        new ArrayList<>();
                    // The main object's result is always the first element; the checks at index 0
                    // below rely on this.
                    cttObjectSynchronizationResults.add(cpiTrackedObjectSynchronizationService.syncCpiObject(
                        synchronizationId, agent, git, newAndOldObjectState,
                        loadedArtifactResultHolder, productLicense, integrationRuntimeArtifacts, cpiExternalConfigurationList
                    ));

                    // For types with local resources, the main result decides how resources are
                    // handled: equal versions mean resources are added to existing tracked
                    // objects, and differing versions or a forced run mean they are synchronized
                    // again.
                    if (TrackedObjectType.getCpiObjectTypesHavingLocalResources().contains(objectType)) {
                        boolean needToAddToExistedTrackedObjects = cttObjectSynchronizationResults.get(0).isVersionsAreEqual();

                        // Example: versions equal and no forced synchronization gives
                        // needToSynchronizeResources false and needToAddToExistedTrackedObjects
                        // true; if the run is forced, both are true.
                        boolean needToSynchronizeResources = !cttObjectSynchronizationResults.get(0).isVersionsAreEqual() ||
                            synchronizationResult.isSynchronizeTrackedObjectsForcibly();
                        boolean rebuildLinksForcefully = synchronizationResult.isRebuildLinksForcefully();
                        cttObjectSynchronizationResults.addAll(
                            cpiResourcesSynchronizationService.prepareAndSyncExternalConfigurationAndResources(
                                agent,
                                registryType,
                                objectType,
                                newAndOldObjectState,
                                productLicense,
                                loadedArtifactResultHolder,
                                artifactReferencesThatShouldBeSynchronized,
                                cpiExternalConfigurationList,
                                needToSynchronizeResources,
                                rebuildLinksForcefully,
                                needToAddToExistedTrackedObjects,
                                batchMode
                            )
                        );
                    } else {
                        // Types without local resources skip the resources step and go to
                        // restoreObjectIfNeeded, which gets both versions directly.
                        cpiTrackedObjectSynchronizationService.restoreObjectIfNeeded(
                            oldVersionObject, newVersionObject, batchMode);
                    }

                    // Tagging rules run only for created or updated pairs of types the agent's
                    // platform supports for tagging, and always against the new version object.
                    if (shouldEvaluateTaggingRulesForCpiMainObject(newAndOldObjectState, objectType, agent.getPlatform())) {
                        taggingService.evaluateTrackedObjectWithTaggingRules(
                            newAndOldObjectState.getNewVersionObject(),
                            synchronizationResult.getTaggingRules(),
                            batchMode
                        );
                    }

                    // Counts the non-failed results of the CPI local resource types into the run
                    // totals; the main object's own result is not counted here.
                    processCpiOrTpmSynchronizationResult(
                        agent,
                        registryType,
                        objectType,
                        synchronizationId,
                        cttObjectSynchronizationResults,
                        TrackedObjectType.getCpiLocalResourceTypes()
                    );

                    // Runs after counting; it acts only for iFlows when a git handle is present,
                    // as checked in buildIFlowDocumentationIfNecessary.
                    buildIFlowDocumentationIfNecessary(
                        cttSynchronizationResultMap, synchronizationResult, synchronizationId,
                        agent, git, newAndOldObjectState, objectType, batchMode
                    );

                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
                    break;
                }
                case API_MANAGEMENT: {
                    // Receives the loaded API management object from the main sync; for changed
                    // API proxies the inner objects are prepared from its model.
                    Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder = new Wrapper<>();
                    CttObjectSynchronizationResult apiManagementSynchronizationResult =
                        apiManagementTrackedObjectSynchronizationService.syncApiManagementObjects(
                            synchronizationId, agent, git, newAndOldObjectState, loadedApiProxyResultHolder, productLicense
                        );

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>(
                        Collections.singletonList(apiManagementSynchronizationResult)
                    );
                    // The list is stored in the map before more items are added. Because the same
                    // mutable list is referenced, inner-object and failure results appended later
                    // still end up in the multimap.
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);

                    boolean needToAddToExistedTrackedObjects = apiManagementSynchronizationResult.isVersionsAreEqual();

                    // Filled by the preparation step. These are appended only after counting, so
                    // they are written to the multimap but never added to the run totals.
                    List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();

                    // Only API proxies have inner objects. A changed proxy has them prepared and
                    // synchronized again; an unchanged one reports the inner objects already
                    // stored.
                    if (TrackedObjectType.API_PROXY.equals(objectType)) {
                        if (!cttObjectSynchronizationResults.get(0).isVersionsAreEqual()) {
                            LoadedApiManagementObjectResult loadedApiProxyResult = loadedApiProxyResultHolder.getItem();
                            ApiProxyModel apiProxyModel = null;

                            // The model is used only when the loaded object really is an
                            // ApiProxyModel; otherwise null is passed to the preparation step.
                            if (loadedApiProxyResult != null && loadedApiProxyResult.getApiManagementObjectModel() instanceof ApiProxyModel) {
                                apiProxyModel = (ApiProxyModel) loadedApiProxyResult.getApiManagementObjectModel();
                            }

                            List<ObjectVersionsPair> preparedApiProxyInnerObject = apiManagementTrackedObjectTypeSynchronizationService.prepareApiProxyInnerObjectsForSync(
                                agent, newAndOldObjectState, apiProxyModel, failedSynchronizationResults
                            );
                            // Drops the reference to the loaded proxy once its inner objects have
                            // been prepared from it.
                            loadedApiProxyResultHolder.setItem(null);
                            // Filled by the inner-object sync with ids of inserted and of already
                            // existing resources; they are then used to link the proxy to its
                            // children.
                            List<String> insertedResourceIds = new ArrayList<>();
                            List<String> existedResourceIds = new ArrayList<>();

                            syncApiProxyInnerObjects(
                                agent,
                                registryType,
                                cttObjectSynchronizationResults,
                                preparedApiProxyInnerObject,
                                insertedResourceIds,
                                existedResourceIds,
                                productLicense
                            );

                            apiManagementTrackedObjectSynchronizationService.addLinksBetweenApiProxyAndChildren(
                                newAndOldObjectState,
                                needToAddToExistedTrackedObjects,
                                insertedResourceIds,
                                existedResourceIds
                            );

                        } else {
                            // Unchanged proxy: its stored inner objects are looked up from the old
                            // version and reported without synchronizing them again.
                            List<TrackedObject> existentInnerTrackedObjectsForLatestApiProxyVersion =
                                apiManagementObjectsService.getInnerTrackedObjectsForApiProxy(agent, oldVersionObject, true);

                            // Each stored inner object becomes a result carrying its id in the
                            // first slot, null for the other id, and its name, type and group. Its
                            // flag pattern differs from the failure results, whose last flag is
                            // true.
                            existentInnerTrackedObjectsForLatestApiProxyVersion.forEach(
                                existentInnerTrackedObject -> cttObjectSynchronizationResults.add(
                                    new CttObjectSynchronizationResult(
                                        existentInnerTrackedObject.getId(), null,
                                        existentInnerTrackedObject.getName(), existentInnerTrackedObject.getObjectType(),
                                        existentInnerTrackedObject.getGroupId(), false, true, false
                                    )
                                )
                            );
                        }
                    }

                    // Groups the results by type so the callback can add one count per API
                    // management resource type. Unlike the CPI path, failed inner-object results
                    // are counted too; for example, 4 results of one resource type, one of them
                    // failed, add 4.
                    Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsForApiProxiesMap = Utils.buildMultiValueMapFromList(
                        cttObjectSynchronizationResults,
                        CttObjectSynchronizationResult::getObjectType,
                        CttObjectSynchronizationResult::getSelf
                    );
                    // The callback runs under the lock on the shared result. The two messages are
                    // used when the five-minute wait runs out or the thread is interrupted.
                    trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> {
                            List<TrackedObjectType> resourceTypes = TrackedObjectType.getApiManagementResourceObjectTypes();
                            for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsForApiProxiesMap.keySet()) {
                                if (resourceTypes.contains(trackedObjectType)) {
                                    CttSynchronizationResultItem resultItem = cttSynchronizationResult
                                        .getObjectInfoByObjectType(trackedObjectType);
                                    resultItem.setCountTotal(
                                        objectTypeToSyncResultsForApiProxiesMap.get(trackedObjectType).size() + resultItem.getCountTotal()
                                    );
                                }
                            }
                        },
                        5, TimeUnit.MINUTES,
                        String.format(
                            "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
                        String.format(
                            "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
                    );
                    // Added after counting, so preparation failures are not included in the totals
                    // that were just updated.
                    cttObjectSynchronizationResults.addAll(failedSynchronizationResults);

                    break;
                }
                case API_HUB: {
                    Set<String> changedApiPackageNames;
                    // API packages record their own name in the run's filter and sync without a
                    // package-name set. Other API hub types read the package names recorded in
                    // that filter so far.
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                            synchronizationId,
                            cttSynchronizationResult -> {
                                // Unchanged packages leave the filter alone. The cast requires the
                                // run's filter to be an ApiHubTrackedObjectsSynchronizationFilter,
                                // and the name falls back to the old version when the package was
                                // removed.
                                if (!ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED.equals(newAndOldObjectState.getType())) {
                                    ((ApiHubTrackedObjectsSynchronizationFilter) cttSynchronizationResult.getTrackedObjectsSynchronizationFilter())
                                        .setApiPackageName(newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName());
                                }
                            },
                            5, TimeUnit.MINUTES,
                            String.format(
                                "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
                            String.format(
                                "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
                        );
                    } else {
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
                            hazelcastInstance.getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        // This lookup happens without the lock, so it sees the names recorded at
                        // the moment of reading.
                        changedApiPackageNames = synchronizationResult
                            .getTrackedObjectsSynchronizationFilter()
                            .getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }
                    // Always a single result, stored as a mutable one-element list under
                    // objectType.
                    CttObjectSynchronizationResult cpiObjectSynchronizationResult = apiHubObjectService.syncApiHubObject(
                        agent,
                        newAndOldObjectState,
                        productLicense,
                        changedApiPackageNames);

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults =
                        new ArrayList<>();
                    cttObjectSynchronizationResults.add(cpiObjectSynchronizationResult);
                    cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }
        } catch (Exception ex) {
            // The exception is the last argument, so SLF4J logs its stack trace in addition to the
            // formatted message.
            log.error("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}",
                newVersionObject, oldVersionObject, registryType.getTitle(), agent, ex);

            String name;
            String groupId;
            // Name and group come from the old version when there is one; the early return
            // guarantees that at least one version is non-null.
            if (oldVersionObject != null) {
                name = oldVersionObject.getName();
                groupId = oldVersionObject.getGroupId();
            } else {
                name = newVersionObject.getName();
                groupId = newVersionObject.getGroupId();
            }

            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();

            // The failed result takes ids from whichever versions exist, sets the first flag when
            // there was no old version, and carries the consolidated error messages. put replaces
            // any partial list for objectType, but entries for other types already merged by the
            // PRO branch stay.
            cttObjectSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    newVersionObject != null ? newVersionObject.getId() : null,
                    oldVersionObject != null ? oldVersionObject.getId() : null,
                    name,
                    objectType,
                    groupId,
                    oldVersionObject == null,
                    false,
                    true,
                    ErrorMessageCollector.collectAndConsolidateErrorMessages(ex))
            );

            // An iFlow failure also produces failed results for its resources, so they appear in
            // the outcome as well.
            if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
                cttObjectSynchronizationResults.addAll(
                    cpiTrackedObjectSynchronizationService
                        .createFailedSynchronizationResultsForIFlowResources(
                            agent,
                            newAndOldObjectState,
                            ex
                        )
                );
            }
            cttObjectSynchronizationResultsMap.put(objectType, cttObjectSynchronizationResults);
        }
        // Example: a pair taking 120 ms with five results under objectType stamps 120 ms on each
        // of them, not 24 ms. Lists under other type keys are left without a processing time.
        long processingTime = System.nanoTime() - startTime;

        for (CttObjectSynchronizationResult cttObjectSynchronizationResult
            : cttObjectSynchronizationResultsMap.get(objectType)) {
            cttObjectSynchronizationResult.setProcessingTime(processingTime);
        }

        // A multimap keeps every value put under a key, so results from many pairs of the same
        // type accumulate under one key.
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMultiMap =
            hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");

        for (Map.Entry<TrackedObjectType, List<CttObjectSynchronizationResult>> entry
            : cttObjectSynchronizationResultsMap.entrySet()) {
            TrackedObjectType trackedObjectType = entry.getKey();
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = entry.getValue();
            for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResults) {
                // The key combines the synchronization id with the map key, which is objectType
                // for every branch except the PRO merge.
                cttObjectSynchronizationResultsMultiMap.put(
                    SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, trackedObjectType),
                    cttObjectSynchronizationResult
                );
            }
        }
    }

    /**
     * Groups the results by object type and, under the lock on the shared result, adds to the
     * total of each listed child type the number of its non-failed results. Types not in
     * childObjectTypes, including the main object's type, are not counted, and the two messages
     * are used for a lock timeout and an interruption.
     */
    private void processCpiOrTpmSynchronizationResult(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        String synchronizationId,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<TrackedObjectType> childObjectTypes
    ) {
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsMap = Utils.buildMultiValueMapFromList(
            cttObjectSynchronizationResults,
            CttObjectSynchronizationResult::getObjectType,
            CttObjectSynchronizationResult::getSelf
        );
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsMap.keySet()) {
                    if (childObjectTypes.contains(trackedObjectType)) {
                        CttSynchronizationResultItem resultItem = cttSynchronizationResult
                            .getObjectInfoByObjectType(trackedObjectType);
                        // The stream count is a long and is narrowed to int to match the item's
                        // total.
                        int countOfNonFailedResults = (int) objectTypeToSyncResultsMap.get(trackedObjectType).stream()
                            .filter(cpiObjectSynchronizationResult -> !cpiObjectSynchronizationResult.isSynchronizationFailed())
                            .count();
                        resultItem.setCountTotal(
                            countOfNonFailedResults + resultItem.getCountTotal()
                        );
                    }
                }
            },
            5, TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
            String.format(
                "Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
        );
    }

    /**
     * True only for created or updated pairs whose type is in the platform's tagging-rule type
     * list; unchanged or removed pairs are never evaluated.
     */
    private boolean shouldEvaluateTaggingRulesForCpiMainObject(
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType trackedObjectType,
        Platform platform
    ) {
        return (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED) ||
            objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED))
            &&
            TrackedObjectType.getSupportedObjectTypesForTaggingRules(platform).contains(trackedObjectType);
    }

    /**
     * Builds iFlow documentation into git when a git handle exists, the agent's additional data
     * enables scenario documentation and the object is an iFlow. The pair type must also be
     * allowed for documentation generation, or the run must be initializing the git repository.
     */
    private void buildIFlowDocumentationIfNecessary(
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        CttSynchronizationResult synchronizationResult,
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        if (git != null
            && agent.getDeserializedAdditionalData().isAddScenarioDocumentation()
            && TrackedObjectType.CPI_IFLOW.equals(objectType)
            &&
            (ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType()) ||
                synchronizationResult.isInitializeGitRepository()
            )
        ) {
            // Example: an allowed pair with a new version documents the new version. A pair
            // reaching here only because the repository is being initialized, or an allowed pair
            // without a new version, documents the old one.
            TrackedObject trackedObject =
                ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType())
                    && objectVersionsPair.getNewVersionObject() != null
                    ? objectVersionsPair.getNewVersionObject()
                    : objectVersionsPair.getOldVersionObject();

            // Receives the shared result map and the synchronization id together with the object.
            cpiGitRepositoryManagementService.buildIFlowDocumentationAndAddToGitSynchronized(
                git, trackedObject, agent, cttSynchronizationResultMap, synchronizationId, batchMode
            );
        }
    }

    /**
     * Synchronizes each prepared inner-object pair independently and appends one result per pair.
     * A failure in one pair is logged and recorded as a failed result, and the loop carries on
     * with the next pair.
     */
    private void syncApiProxyInnerObjects(
        Agent agent,
        RegistryType registryType,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<ObjectVersionsPair> preparedResources,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense
    ) {
        for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
            try {
                // The id lists are passed in so the inner-object sync can record inserted and
                // existing resource ids for the later linking step.
                cttObjectSynchronizationResults.add(
                    apiManagementTrackedObjectSynchronizationService
                        .syncApiProxyInnerObject(
                            resourceObjectVersionsPair,
                            insertedResourceIds,
                            existedResourceIds,
                            productLicense,
                            agent
                        )
                );
            } catch (Exception ex) {
                // Logged at DEBUG because the failure is kept as a failed result; ex is also the
                // placeholder argument for the cause.
                log.debug("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}",
                    resourceObjectVersionsPair.getNewVersionObject(),
                    resourceObjectVersionsPair.getOldVersionObject(),
                    registryType.getTitle(),
                    agent,
                    ex
                );

                // The failed result takes id, name and type from the new version and the group
                // from the old version when present; the message is the root cause's message,
                // unlike the top-level catch, which consolidates all messages.
                cttObjectSynchronizationResults.add(
                    new CttObjectSynchronizationResult(
                        resourceObjectVersionsPair.getNewVersionObject().getId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null
                            ? null
                            : resourceObjectVersionsPair.getOldVersionObject().getId(),
                        resourceObjectVersionsPair.getNewVersionObject().getName(),
                        resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
                        resourceObjectVersionsPair.getOldVersionObject() != null
                            ? resourceObjectVersionsPair.getOldVersionObject().getGroupId()
                            : resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null,
                        false,
                        true,
                        ExceptionUtils.getRootCauseMessage(ex))
                );
            }
        }
    }

    /**
     * Looks up the run-wide result by id in the shared Hazelcast map; IMap.get returns null when
     * no entry exists for that id.
     */
    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        return cttSynchronizationResultMap.get(synchronizationId);
    }

}
