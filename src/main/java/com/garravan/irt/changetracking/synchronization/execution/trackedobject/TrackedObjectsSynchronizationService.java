/*
 * Turns a synchronization request into a shared result for one agent, then updates that result as
 * each object type finishes and closes it out at the end; the Camel @Header and @Body parameters
 * show that message routes call these methods. initCttSynchronizationResult works out which
 * tracked object types to synchronize and copies the request flags into a fresh
 * CttSynchronizationResult. Later steps read that result by synchronizationId from the Hazelcast
 * map "cttAgentSynchronizationResults" and change it through the process manager. Per-object
 * outcomes are read from the multimap "cttObjectSynchronizationResults" and folded into result
 * items. completeSynchronization saves the agent's last-change dates, publishes finished events
 * and starts the next synchronization waiting for the same agent. Methods that read the result
 * dereference it without a null check, so the result must already be stored under its
 * synchronizationId.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The bean holds only injected collaborators and one configuration flag. State for each
 * synchronization lives in the Hazelcast structures named in the methods, keyed by
 * synchronizationId or by agent id.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    /**
     * Every change to a stored result goes through processSynchronizationResult. Each call passes
     * the id, a callback that mutates the result, a five-minute wait, and two messages: one for a
     * lock timeout and one for an interruption.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    /**
     * Supplies the named maps "cttAgentSynchronizationResults", "cttAgentSynchronizations" and
     * "cttSynchronizationWaitingQueue", and the multimap "cttObjectSynchronizationResults".
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Sends finished events to the destination routes recorded in the result, and hands the next
     * queued synchronization to the join route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Publishes one local SynchronizationFinishedEvent per completed synchronization, before the
     * per-destination sends.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Loads the organization's tagging rules, which are then narrowed to the agent and attached to
     * the new result.
     */
    private final TaggingRuleDao taggingRuleDao;

    /**
     * Writes the agent back after its serialized additional data changes, namely the last-change
     * dates and the forcible-synchronization flag.
     */
    private final AgentDao agentDao;

    /**
     * Defaults to false. When true, transport object types are removed from every synchronization,
     * whatever the request's own skip flag says.
     */
    @Value("${irt.ctt.skip-synchronization-of-pro-transports:false}")
    private boolean skipSynchronizationOfProTransportsGlobally;

    /**
     * Builds a request from three header booleans on top of CttSynchronizationRequest's defaults.
     * The forcible flag can only switch the three options on; when it is false, those options keep
     * their default values.
     */
    public CttSynchronizationRequest createDefaultRequest(
        @Header(value = "processAutomaticCttSynchronizationForcibly") boolean processAutomaticCttSynchronizationForcibly,
        @Header(value = "skipSynchronizationOfDataTypesByDefault") boolean skipSynchronizationOfDataTypesByDefault,
        @Header(value = "initializeExternalizedParametersOfDeployedIFlows") boolean initializeExternalizedParametersOfDeployedIFlows
    ) {
        CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createDefaultRequest();
        cttSynchronizationRequest.setSkipSynchronizationOfDataTypes(skipSynchronizationOfDataTypesByDefault);
        // A forced automatic run rebuilds links, rechecks the metadata of every existing object
        // and synchronizes tracked objects forcibly, all together.
        if (processAutomaticCttSynchronizationForcibly) {
            cttSynchronizationRequest.setRebuildLinksForcefully(true);
            cttSynchronizationRequest.setCheckMetadataOfAllExistentObjects(true);
            cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly(true);
        }
        cttSynchronizationRequest.setInitializeExternalizedParametersOfDeployedIFlows(initializeExternalizedParametersOfDeployedIFlows);
        return cttSynchronizationRequest;
    }

    /**
     * Checks that the agent may be synchronized, narrows the request to the agent's platform, and
     * computes the ordered set of object types. It returns an empty result carrying that set, the
     * filter, the tagging rules and copies of the request flags. The order of the add and remove
     * steps below matters: each later step sees the types added by the earlier ones.
     */
    public CttSynchronizationResult initCttSynchronizationResult(
        @Header(value = "agent") Agent agent,
        @Header(value = "synchronizationRequest") CttSynchronizationRequest cttSynchronizationRequest
    ) {
        log.debug("initCttSynchronizationResult(Agent agent,  CttSynchronizationRequest cttSynchronizationRequest): {}",
            cttSynchronizationRequest
        );

        // These agent checks run before any filtering or the tagging-rule query. A rejected agent
        // fails at once with its system id in the message.
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            throw new ApplicationException(String.format("Synchronization is not allowed for agent %s because it is Decentral Adapter Engine", agent.getSystemId()));
        }

        if (agent.isVirtual()) {
            throw new ApplicationException(String.format("Couldn't start synchronization for agent %s, because it's virtual!", agent.getSystemId()));
        }

        // The projection fails with an ApplicationException if nothing is left to synchronize.
        // From here on the filtered request is used, except in two places that read the original
        // request.
        CttSynchronizationRequest filteredRequest = filterAndCheckIfEmptySynchronizationRequest(agent, cttSynchronizationRequest);

        // A LinkedHashSet keeps each type once, in the order it was first added, even when several
        // registries or cases add the same type.
        Set<TrackedObjectType> trackedObjectTypesToSynchronize = new LinkedHashSet<>();

        // The Cloud TPM registry is dropped unless the agent is an Integration Suite with B2B
        // enabled. This mutates the filtered request's registry list before that list is expanded
        // below.
        if (!agent.isIntegrationSuite() || !agent.getDeserializedAdditionalData().isEnableB2b()) {
            filteredRequest.getRegistryTypes().remove(RegistryType.CLOUD_TPM);
        }

        // The only-Integration-Directory flag is read from the original request. For example, a
        // PRO agent that asks for REPOSITORY and INTEGRATION_DIRECTORY with the flag set gets only
        // Integration Directory types, and no SWC_MAPPING.
        if (agent.getPlatform().equals(Platform.PRO) && cttSynchronizationRequest.isSynchronizeOnlyIntegrationDirectoryObjects()) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getObjectTypesByRegistryType(RegistryType.INTEGRATION_DIRECTORY));
        } else {
            filteredRequest.getRegistryTypes().forEach(registryType -> {
                trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getObjectTypesByRegistryType(registryType));
                // The Repository registry also brings in SWC_MAPPING, in addition to the types
                // listed for that registry.
                if (registryType == RegistryType.REPOSITORY) {
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.SWC_MAPPING);
                }
            });
        }

        // Explicitly requested types are mapped to what must be fetched. MAPPING adds CPI_IFLOW
        // and PACKAGE but not MAPPING itself. API_POLICY adds only API_PROXY; its resource types
        // come back at the API_PROXY step below. REST_API adds itself plus API_PACKAGE. Any type
        // not listed is added unchanged.
        for (TrackedObjectType trackedObjectType : filteredRequest.getTrackedObjectTypes()) {
            switch (trackedObjectType) {
                case CPI_IFLOW:
                case VALUE_MAPPING:
                case FILE_DOCUMENT:
                case URL_DOCUMENT:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.PACKAGE);
                    break;
                case MAPPING:
                case SCRIPT:
                case ARCHIVE:
                case SCHEMA:
                case CPI_IFLOW_CONFIGURATION:
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.CPI_IFLOW);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.PACKAGE);
                    break;
                case API_DOCUMENTATION:
                case API_FILE_RESOURCE:
                case API_POLICY:
                case API_PROXY_ENDPOINT:
                case API_RESOURCE:
                case API_TARGET_ENDPOINT:
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.API_PROXY);
                    break;
                case REST_API:
                case ODATA_API:
                case ODATAV4_API:
                case SOAP_API:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
                    trackedObjectTypesToSynchronize.add(TrackedObjectType.API_PACKAGE);
                    break;
                default:
                    trackedObjectTypesToSynchronize.add(trackedObjectType);
            }
        }

        // This runs after both loops, so types added by either loop count. If any selected type is
        // one of the CPI types that have local resources, every CPI local resource type is added.
        if (!SetUtils.intersection(TrackedObjectType.getCpiObjectTypesHavingLocalResources(), trackedObjectTypesToSynchronize).isEmpty()) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getCpiLocalResourceTypes());
        }

        // CPI_IFLOW_CONFIGURATION is kept only together with CPI_IFLOW. The explicit
        // CPI_IFLOW_CONFIGURATION case above adds CPI_IFLOW, so this check only affects a
        // configuration type that came in through a registry or the local-resource step.
        if (!trackedObjectTypesToSynchronize.contains(TrackedObjectType.CPI_IFLOW)) {
            trackedObjectTypesToSynchronize.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        }

        // Any API_PROXY, whether requested or implied by a proxy sub-type, brings in all API
        // Management resource object types.
        if (trackedObjectTypesToSynchronize.contains(TrackedObjectType.API_PROXY)) {
            trackedObjectTypesToSynchronize.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        }

        // When API_PACKAGE is present, any filter the request carried is replaced by a new ApiHub
        // filter. The result is built from this replaced filter.
        if (trackedObjectTypesToSynchronize.contains(TrackedObjectType.API_PACKAGE)) {
            filteredRequest.setTrackedObjectsSynchronizationFilter(new ApiHubTrackedObjectsSynchronizationFilter());
        }

        // Cloud TPM object types are removed after all additions under the same agent condition.
        if (!agent.isIntegrationSuite() || !agent.getDeserializedAdditionalData().isEnableB2b()) {
            TrackedObjectType.getCloudTpmObjectTypes().forEach(trackedObjectTypesToSynchronize::remove);
        }

        // Transport types are removed if either the global property or the request's own flag asks
        // for it.
        if (skipSynchronizationOfProTransportsGlobally || filteredRequest.isSkipSynchronizationOfProTransport()) {
            TrackedObjectType.getTransportObjectTypes().forEach(trackedObjectTypesToSynchronize::remove);
        }

        // createDefaultRequest sets this flag from the skipSynchronizationOfDataTypesByDefault
        // header, so default runs can leave out DATA_TYPE.
        if (filteredRequest.isSkipSynchronizationOfDataTypes()) {
            trackedObjectTypesToSynchronize.remove(TrackedObjectType.DATA_TYPE);
        }

        // The result is created only after every add and remove step, so it records the final type
        // set.
        CttSynchronizationResult synchronizationResult =
            CttSynchronizationResult.createEmptyResult(
                filteredRequest.getSynchronizationId(),
                trackedObjectTypesToSynchronize,
                filteredRequest.getTrackedObjectsSynchronizationFilter(),
                agent
            );

        // If the request names a DESTINATION, its event headers, with the agent's organizationId
        // added, are appended to that route's list on the result. completeSynchronization later
        // sends one event for each stored headers map. The destination value must be a String, or
        // the cast below fails.
        Map<String, Object> eventHeaders = filteredRequest.getSynchronizationFinishedEventHeaders();
        Object destinationRouteId = eventHeaders.get(SynchronizationFinishedEvent.EventHeader.DESTINATION.name());
        if (destinationRouteId != null) {
            // An existing list for this route is reused if the new result already holds one;
            // otherwise a new list is started.
            List<Map<String, Object>> eventHeaderForDestinationRoute = synchronizationResult.getDestinationRouteIdToEventHeadersList().get(destinationRouteId);
            if (eventHeaderForDestinationRoute == null) {
                eventHeaderForDestinationRoute = new ArrayList<>();
            }
            eventHeaders.put("organizationId", agent.getOrganizationId());
            eventHeaderForDestinationRoute.add(eventHeaders);
            synchronizationResult.getDestinationRouteIdToEventHeadersList().put((String) destinationRouteId, eventHeaderForDestinationRoute);
        }

        // Excluded tagging-rule ids come from the original request's TAGGING_RULE_IDS header. If
        // the header is absent, the value is null and no rule is excluded.
        @SuppressWarnings("unchecked")
        List<String> excludedTaggingRuleIds = (List<String>) cttSynchronizationRequest.getSynchronizationFinishedEventHeaders().get("TAGGING_RULE_IDS");
        synchronizationResult.setTaggingRules(getFilteredTaggingRules(excludedTaggingRuleIds, agent));

        // The flags are copied onto the result because later steps read them from the stored
        // result, not from the request. For example, the clearing method reads the metadata and
        // forcible flags this way.
        synchronizationResult.setRebuildLinksForcefully(filteredRequest.isRebuildLinksForcefully());
        synchronizationResult.setCheckMetadataOfAllExistentObjects(filteredRequest.isCheckMetadataOfAllExistentObjects());
        synchronizationResult.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(filteredRequest.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
        synchronizationResult.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(filteredRequest.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
        synchronizationResult.setSkipSynchronizationOfProTransports(filteredRequest.isSkipSynchronizationOfProTransport());
        synchronizationResult.setSkipSynchronizationOfDataTypes(filteredRequest.isSkipSynchronizationOfDataTypes());
        synchronizationResult.setInitializeExternalizedParametersOfDeployedIFlows(filteredRequest.isInitializeExternalizedParametersOfDeployedIFlows());
        synchronizationResult.setInitializeGitRepository(filteredRequest.isInitializeGitRepository());
        synchronizationResult.setSynchronizeUsedSapRepositoryObjects(filteredRequest.isSynchronizeUsedSapRepositoryObjects());
        synchronizationResult.setSynchronizeAllDependentSapObjectsRecursively(filteredRequest.isSynchronizeAllDependentSapObjectsRecursively());
        synchronizationResult.setDontUpdateCpiIFlowDistributionConfigurationAutomatically(filteredRequest.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        synchronizationResult.setDontJoinAnotherSynchronizationRequest(filteredRequest.isDontJoinAnotherSynchronizationRequest());
        synchronizationResult.setClearLastChangeDateOfTrackedObjectTypes(filteredRequest.getClearLastChangeDateOfTrackedObjectTypes());
        synchronizationResult.setSynchronizeTrackedObjectsForcibly(filteredRequest.isSynchronizeTrackedObjectsForcibly());
        synchronizationResult.setSynchronizeIntegrationAdvisoryObjectsForcibly(filteredRequest.isSynchronizeIntegrationAdvisoryObjectsForcibly());
        synchronizationResult.setSynchronizeOnlyIntegrationDirectoryObjects(filteredRequest.isSynchronizeOnlyIntegrationDirectoryObjects());
        return synchronizationResult;
    }

    /**
     * Returns a new HashSet of the request's registry types, so changes made to the set do not
     * reach the request's list. The original order is not kept.
     */
    public Set<RegistryType> setRegistryTypesHeader(
        @Header(value = "synchronizationRequest") CttSynchronizationRequest cttSynchronizationRequest
    ) {
        return new HashSet<>(cttSynchronizationRequest.getRegistryTypes());
    }

    /**
     * Works on a copy of the result's type set and removes the types that the main pass does not
     * handle itself: local resources, PACKAGE, the API proxy sub-resources, API_PACKAGE and
     * CLOUD_B2B_SCENARIO. PRO_IFLOW is also removed for PRO 7.1 agents. For example, {CPI_IFLOW,
     * PACKAGE, SCRIPT} becomes [CPI_IFLOW] if SCRIPT is a local resource type.
     */
    public List<TrackedObjectType> getObjectTypesForMainSynchronizationAlgorithm(
        @Body CttSynchronizationResult synchronizationResult,
        @Header(value = "agent") Agent agent
    ) {
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>(synchronizationResult.getSynchronizedObjectTypes());

        trackedObjectTypes.removeAll(TrackedObjectType.getCpiLocalResourceTypes());

        trackedObjectTypes.remove(TrackedObjectType.PACKAGE);
        trackedObjectTypes.remove(TrackedObjectType.API_PROXY_ENDPOINT);
        trackedObjectTypes.remove(TrackedObjectType.API_DOCUMENTATION);
        trackedObjectTypes.remove(TrackedObjectType.API_FILE_RESOURCE);
        trackedObjectTypes.remove(TrackedObjectType.API_POLICY);
        trackedObjectTypes.remove(TrackedObjectType.API_RESOURCE);
        trackedObjectTypes.remove(TrackedObjectType.API_TARGET_ENDPOINT);
        trackedObjectTypes.remove(TrackedObjectType.API_PACKAGE);
        trackedObjectTypes.remove(TrackedObjectType.CLOUD_B2B_SCENARIO);
        // The constant is on the left, so an agent with no PRO version just keeps PRO_IFLOW.
        if (ProSystemVersion.PRO_7_1.equals(agent.getDeserializedAdditionalData().getProSystemVersion())) {
            trackedObjectTypes.remove(TrackedObjectType.PRO_IFLOW);
        }

        return trackedObjectTypes;
    }

    /**
     * Resets the agent's stored last-change dates when the result asks for it, so that the listed
     * types are compared again from scratch. It may also set the agent's forcible-synchronization
     * flag. The agent is saved once, inside this transaction, only if something changed. The
     * incoming list is returned unchanged, so the method passes its body through.
     */
    @Transactional
    public List<TrackedObjectType> clearObjectTypeLastChangeDateMapAndEnableSynchronizeIntegrationObjectsForciblyFlagIfNecessary(
        @Body List<TrackedObjectType> trackedObjectTypes,
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "agent") Agent agent
    ) {
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        boolean updateAgent = false;
        if (synchronizationResult.isCheckMetadataOfAllExistentObjects()
            || CollectionUtils.isNotEmpty(synchronizationResult.getClearLastChangeDateOfTrackedObjectTypes())) {
            // This map belongs to the deserialized additional data. Removing keys here has no
            // lasting effect until the serialize-and-update step below.
            Map<String, String> objectTypeLastChangeDate = agent.getDeserializedAdditionalData().getObjectTypeLastChangeDate();
            // Checking all metadata takes precedence. Dates are cleared for every type in the
            // incoming list, and the explicit clear list is ignored. Example: with the metadata
            // flag set, incoming [DATA_TYPE, MAPPING] and a clear list [DATA_TYPE], both keys are
            // removed.
            if (synchronizationResult.isCheckMetadataOfAllExistentObjects()) {
                for (TrackedObjectType trackedObjectType : trackedObjectTypes) {
                    objectTypeLastChangeDate.remove(Agent.AdditionalData.buildObjectTypeLastChangeDateKey(trackedObjectType));
                }
                agent.getDeserializedAdditionalData().setSynchronizeIntegrationObjectsForcibly(true);
            } else {
                for (TrackedObjectType trackedObjectType : synchronizationResult.getClearLastChangeDateOfTrackedObjectTypes()) {
                    objectTypeLastChangeDate.remove(Agent.AdditionalData.buildObjectTypeLastChangeDateKey(trackedObjectType));
                }
            }
            updateAgent = true;
        }

        if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
            agent.getDeserializedAdditionalData().setSynchronizeIntegrationObjectsForcibly(true);
            updateAgent = true;
        }

        // The additional data is serialized before the update so that the saved agent carries the
        // changed dates and flag.
        if (updateAgent) {
            agent.serializeAdditionalData();
            this.agentDao.update(agent, false);
        }

        return trackedObjectTypes;
    }

    /**
     * Stores the current stage on the shared result. The agent is used only in the timeout and
     * interruption messages.
     */
    public void setSynchronizationStage(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "agent") Agent agent,
        @Header(value = "synchronizationStage") CttSynchronizationStage synchronizationStage
    ) {
        this.trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                cttSynchronizationResult.setStage(synchronizationStage);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while setting synchronization stage '%s'. Time elapsed. Agent: %s", synchronizationId, synchronizationStage, agent),
            String.format("Interrupted exception occurred while setting synchronization stage '%s' for synchronization result %s. Agent: %s", synchronizationStage, synchronizationId, agent)
        );
    }

    /**
     * Reads the per-object outcomes stored under this id-and-type key and folds them into result
     * items fetched from the stored result, one item for each object type found. It then recurses
     * into the child type, if there is one. For example, a parent type with one child type returns
     * the parent's items followed by the child's.
     */
    public List<CttSynchronizationResultItem> aggregateProcessedObjects(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "objectType") TrackedObjectType objectType
    ) {
        log.trace("#aggregateProcessedObjects(String synchronizationId, TrackedObjectType objectType) : {}, {}", synchronizationId, objectType);
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap =
            hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        Collection<CttObjectSynchronizationResult> cttObjectSynchronizationResultsOfCurrentType =
            cttObjectSynchronizationResultsMap.get(SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType));

        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        Map<TrackedObjectType, CttSynchronizationResultItem> objectTypeToCttSynchronizationResultItemMap = new HashMap<>();

        cttObjectSynchronizationResultsOfCurrentType.forEach(cttObjectSynchronizationResult -> {
            // An item is fetched from the stored result only the first time its object type
            // appears. Later outcomes of that type update the same instance in this map.
            if (!objectTypeToCttSynchronizationResultItemMap.containsKey(cttObjectSynchronizationResult.getObjectType())) {
                objectTypeToCttSynchronizationResultItemMap.put(
                    cttObjectSynchronizationResult.getObjectType(),
                    synchronizationResult.getObjectInfoByObjectType(cttObjectSynchronizationResult.getObjectType())
                );
            }
            CttSynchronizationResultItem synchronizationResultItem = objectTypeToCttSynchronizationResultItemMap.get(cttObjectSynchronizationResult.getObjectType());

            // The branches are exclusive and follow this precedence: failure, then first version,
            // then deletion, then a changed version. An object whose versions are equal increments
            // none of them.
            if (cttObjectSynchronizationResult.isSynchronizationFailed()) {
                synchronizationResultItem.incFailedObjectSynchronizations();
                synchronizationResultItem.addFailedObject(cttObjectSynchronizationResult);
            } else if (cttObjectSynchronizationResult.isFirstVersion()) {
                synchronizationResultItem.incNewVersions();
                synchronizationResultItem.incNew();
            } else if (cttObjectSynchronizationResult.isDeleted()) {
                synchronizationResultItem.incDeletedVersions();
            } else if (!cttObjectSynchronizationResult.isVersionsAreEqual()) {
                synchronizationResultItem.incNewVersions();
            }

            if (!cttObjectSynchronizationResult.isSynchronizationFailed()) {
                // Download figures count only successful objects with a positive download time.
                // For example, downloads of 30 and 50 give count 2, total 80, average 40 and
                // maximum 50.
                if (cttObjectSynchronizationResult.getDownloadTime() > 0) {
                    synchronizationResultItem.setDownloadCount(synchronizationResultItem.getDownloadCount() + 1);
                    synchronizationResultItem.setDownloadedDataSize(synchronizationResultItem.getDownloadedDataSize() + cttObjectSynchronizationResult.getDownloadedPayloadSize());
                    synchronizationResultItem.setTotalDownloadTime(synchronizationResultItem.getTotalDownloadTime() + cttObjectSynchronizationResult.getDownloadTime());
                    synchronizationResultItem.setAverageDownloadTime(synchronizationResultItem.getTotalDownloadTime() / synchronizationResultItem.getDownloadCount());
                    if (cttObjectSynchronizationResult.getDownloadTime() > synchronizationResultItem.getMaxDownloadTime()) {
                        synchronizationResultItem.setMaxDownloadTime(cttObjectSynchronizationResult.getDownloadTime());
                    }
                }

                // processed goes up once per group id. Group ids are recorded further down for
                // every object, failed ones included, so a failed object that comes first in a
                // group prevents a later success in that group from being counted.
                if (!synchronizationResultItem.getProcessedGroupIds().contains(cttObjectSynchronizationResult.getGroupId())) {
                    synchronizationResultItem.incProcessed();
                }

                // Each successful object lands in at most one id list. Updated objects are stored
                // as (parent id, id) pairs; changed versions marked effectively equal go to their
                // own list instead.
                if (cttObjectSynchronizationResult.isFirstVersion()) {
                    synchronizationResultItem.getCreatedObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                } else if (cttObjectSynchronizationResult.isDeleted()) {
                    synchronizationResultItem.getDeletedObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                } else if (!cttObjectSynchronizationResult.isVersionsAreEqual()) {
                    if (cttObjectSynchronizationResult.isVersionsAreEffectivelyEqual()) {
                        synchronizationResultItem.getEffectivelyEqualObjectIds().add(cttObjectSynchronizationResult.getTrackedObjectId());
                    } else {
                        synchronizationResultItem.getUpdatedObjectIds().add(
                            new ImmutablePair<>(
                                cttObjectSynchronizationResult.getParentTrackedObjectId(),
                                cttObjectSynchronizationResult.getTrackedObjectId()
                            )
                        );
                    }
                }
            }

            synchronizationResultItem.getProcessedGroupIds().add(cttObjectSynchronizationResult.getGroupId());
            synchronizationResultItem.setTotalProcessedObjects(synchronizationResultItem.getTotalProcessedObjects() + 1);
            // The average is wall-clock time since the result started, measured with
            // System.nanoTime, divided by the objects processed so far. It is not a sum of
            // per-object times. For example, 2 s elapsed over 4 objects gives 0.5 s.
            synchronizationResultItem.setAverageObjectProcessingTime((System.nanoTime() - synchronizationResult.getStartTime()) / synchronizationResultItem.getTotalProcessedObjects());
            if (cttObjectSynchronizationResult.getProcessingTime() > synchronizationResultItem.getMaxObjectProcessingTime()) {
                synchronizationResultItem.setMaxObjectProcessingTime(cttObjectSynchronizationResult.getProcessingTime());
            }

            // For child types, the total is kept equal to the processed count. enrichSyncResult
            // later sums these totals into the count of all objects.
            if (TrackedObjectType.getChildObjectTypes().contains(objectType)) {
                synchronizationResultItem.setCountTotal(synchronizationResultItem.getCountProcessed());
            }
        });

        List<CttSynchronizationResultItem> cttSynchronizationResultItems = new ArrayList<>(objectTypeToCttSynchronizationResultItemMap.values());

        // Recursion stops at a type with no child type. Each level reads its own multimap key.
        TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(objectType);
        if (childObjectType != null) {
            log.debug("Call aggregateProcessedObjects recursively for {}", childObjectType);
            cttSynchronizationResultItems.addAll(aggregateProcessedObjects(synchronizationId, childObjectType));
        }

        return cttSynchronizationResultItems;
    }

    /**
     * Sums countTotal over the result's items and stores that sum, together with the new
     * last-change-date entries, on the shared result. The sum is taken from a read made before the
     * locked update. The header map must not be null, because putAll rejects null.
     */
    public void enrichSyncResult(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "agent") Agent agent,
        @Header(value = "updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries
    ) {
        log.debug("#enrichSyncResult(String synchronizationId, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries): {}, {}, {}",
            synchronizationId, agent, updatedAgentObjectTypeToLastChangeDateEntries
        );
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        int countOfAllActiveObjects = 0;
        for (CttSynchronizationResultItem cttSynchronizationResultItem : synchronizationResult.getObjectsInfo().values()) {
            countOfAllActiveObjects += cttSynchronizationResultItem.getCountTotal();
        }
        final int countOfAllActiveObjectsConst = countOfAllActiveObjects;

        this.trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                cttSynchronizationResult.setCountOfAllObjects(countOfAllActiveObjectsConst);
                // For keys that are already present, the new values replace the old ones.
                // completeSynchronization applies the stored entries to the agent.
                cttSynchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().putAll(updatedAgentObjectTypeToLastChangeDateEntries);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while enriching result. Time elapsed. Agent: %s", synchronizationId, agent),
            String.format("Interrupted exception occurred while enriching synchronization result %s. Agent: %s", synchronizationId, agent)
        );
    }

    /**
     * Marks each item finished and returns the same list. resultItems must not be null: the log
     * call tolerates null through CollectionUtils.size, but the loop does not.
     */
    public List<CttSynchronizationResultItem> finishSynchronizationResultItems(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "objectType") TrackedObjectType objectType,
        @Header(value = "agent") Agent agent,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        log.debug("#finishSynchronizationResultItems(String synchronizationId, TrackedObjectType objectType, Agent agent, List<CttSynchronizationResultItem> resultItems): {}, {}, {}, {} (size)",
            synchronizationId, objectType, agent, CollectionUtils.size(resultItems)
        );

        for (CttSynchronizationResultItem resultItem : resultItems) {
            resultItem.setSynchronizationFinished(true);
        }

        return resultItems;
    }

    /**
     * Inside one locked callback, this merges the items into the result, clears the multimap
     * entries for this type (and for its child type, if this is a parent type), and records the
     * names of the synchronized objects. Grouping these steps means a single lock acquisition
     * covers both the result and the cleanup.
     */
    public void mergeSynchronizationResultItemToSynchronizationResultSynchronized(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "objectType") TrackedObjectType objectType,
        @Header(value = "agent") Agent agent,
        @Header(value = "objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        log.debug("#mergeSynchronizationResultItemToSynchronizationResultSynchronized: synchronizationId={}, objectType={}, agent={}", synchronizationId, objectType, agent.getSystemId());

        this.trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {

                mergeSynchronizationResultItemToSynchronizationResult(cttSynchronizationResult, objectType, resultItems);

                MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap =
                    hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
                // remove returns the values it deletes, and those values supply the names below.
                // The child type's removed values are discarded.
                Collection<CttObjectSynchronizationResult> objectSynchronizationResults =
                    cttObjectSynchronizationResultsMap.remove(SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType));

                if (TrackedObjectType.getParentObjectTypes().contains(objectType)) {
                    cttObjectSynchronizationResultsMap.remove(SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, TrackedObjectType.getChildTypeByParentType(objectType)));
                }

                // Names are added only when the caller's map already holds a set for this type,
                // and only for objects of exactly this type. The set is changed in place.
                if (objectTypeToAlreadySynchronizedObjectNamesMap != null && objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(objectType)) {
                    objectTypeToAlreadySynchronizedObjectNamesMap.get(objectType)
                        .addAll(
                            objectSynchronizationResults.stream()
                                .filter(cttObjectSynchronizationResult -> objectType.equals(cttObjectSynchronizationResult.getObjectType()))
                                .map(CttObjectSynchronizationResult::getTrackedObjectName)
                                .collect(Collectors.toSet())
                        );
                }

            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while merging synchronization result of %s objects. Time elapsed. Agent: %s", synchronizationId, objectType.getTitle(), agent),
            String.format("Interrupted exception occurred while merging synchronization result of %s objects to synchronization result %s. Agent: %s", objectType.getTitle(), synchronizationId, agent)
        );
    }

    /**
     * Stores each item under its type title, replacing any earlier item for that type. It then
     * recomputes the totals from scratch over all items, skipping failed ones. For example, items
     * with downloads (2, 80) and (3, 120) give count 5, total 200 and average 40; the maximum is
     * the largest of the item maximums.
     */
    public void mergeSynchronizationResultItemToSynchronizationResult(
        CttSynchronizationResult cttSynchronizationResult,
        TrackedObjectType objectType,
        List<CttSynchronizationResultItem> resultItems
    ) {
        for (CttSynchronizationResultItem resultItem : resultItems) {
            cttSynchronizationResult.getObjectsInfo().put(resultItem.getObjectType().getTitle(), resultItem);
        }

        // The totals are reset before the loop so that repeated merges during one synchronization
        // do not count earlier items twice.
        cttSynchronizationResult.setDownloadCount(0);
        cttSynchronizationResult.setMaxDownloadTime(0);
        cttSynchronizationResult.setTotalDownloadTime(0);
        cttSynchronizationResult.setAverageDownloadTime(0);
        cttSynchronizationResult.setDownloadedDataSize(0);
        cttSynchronizationResult.setTotalProcessedObjects(0);
        cttSynchronizationResult.setMaxObjectProcessingTime(0);
        cttSynchronizationResult.setAverageObjectProcessingTime(0);
        for (CttSynchronizationResultItem synchronizationResultItem : cttSynchronizationResult.getObjectsInfo().values()) {
            if (!synchronizationResultItem.isSynchronizationFailed()) {
                // An item with zero total download time adds nothing to the download totals, not
                // even its count.
                if (synchronizationResultItem.getTotalDownloadTime() > 0) {
                    cttSynchronizationResult.setDownloadCount(cttSynchronizationResult.getDownloadCount() + synchronizationResultItem.getDownloadCount());
                    cttSynchronizationResult.setDownloadedDataSize(cttSynchronizationResult.getDownloadedDataSize() + synchronizationResultItem.getDownloadedDataSize());
                    cttSynchronizationResult.setTotalDownloadTime(cttSynchronizationResult.getTotalDownloadTime() + synchronizationResultItem.getTotalDownloadTime());
                    cttSynchronizationResult.setAverageDownloadTime(cttSynchronizationResult.getTotalDownloadTime() / cttSynchronizationResult.getDownloadCount());
                    if (synchronizationResultItem.getMaxDownloadTime() > cttSynchronizationResult.getMaxDownloadTime()) {
                        cttSynchronizationResult.setMaxDownloadTime(synchronizationResultItem.getMaxDownloadTime());
                    }
                }

                cttSynchronizationResult.setTotalProcessedObjects(cttSynchronizationResult.getTotalProcessedObjects() + synchronizationResultItem.getTotalProcessedObjects());
                // The check avoids dividing by zero when no successful item has processed anything
                // yet. As in the per-object case, the average is time elapsed since the start
                // divided by the objects processed.
                if (cttSynchronizationResult.getTotalProcessedObjects() > 0) {
                    cttSynchronizationResult.setAverageObjectProcessingTime((System.nanoTime() - cttSynchronizationResult.getStartTime()) / cttSynchronizationResult.getTotalProcessedObjects());
                }
                if (synchronizationResultItem.getMaxObjectProcessingTime() > cttSynchronizationResult.getMaxObjectProcessingTime()) {
                    cttSynchronizationResult.setMaxObjectProcessingTime(synchronizationResultItem.getMaxObjectProcessingTime());
                }
            }
        }
    }

    /**
     * Marks this type's item as finished and failed, with the caught exception's message. Camel
     * must have stored the caught exception in the EXCEPTION_CAUGHT property; if it is null, the
     * log line fails at getMessage.
     */
    public void processFailedSynchronizationByObjectType(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "objectType") TrackedObjectType objectType,
        Exchange exchange
    ) {
        log.debug("#processFailedSynchronizationByObjectType(String synchronizationId, TrackedObjectType objectType, Exchange exchange): {}, {}, {}",
            synchronizationId, objectType, exchange);
        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s of %s objects failed: %s", synchronizationId, objectType.getTitle(), thrownException.getMessage()), thrownException);

        this.trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                CttSynchronizationResultItem failedCttSynchronizationResultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
                failedCttSynchronizationResultItem.setSynchronizationFinished(true);
                failedCttSynchronizationResultItem.setSynchronizationFailed(true);
                failedCttSynchronizationResultItem.setErrorMessage(thrownException.getMessage());
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while processing failed synchronization of %s objects. Time elapsed.", synchronizationId, objectType.getTitle()),
            String.format("Interrupted exception occurred while processing failed synchronization %s of %s objects", synchronizationId, objectType.getTitle())
        );
    }

    /**
     * Marks the whole result as failed. Unlike the per-type handler, it records the root cause
     * message (class name and message) rather than the top exception's message. It does not mark
     * the result finished.
     */
    public void processFailedSynchronization(
        @Header(value = "synchronizationId") String synchronizationId,
        Exchange exchange
    ) {
        log.debug("#processFailedSynchronization(String synchronizationId, Exchange exchange): {}, {}", synchronizationId, exchange);
        Exception thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        log.error(String.format("Synchronization %s failed. Cause: %s.", synchronizationId, thrownException.getMessage()), thrownException);

        this.trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                cttSynchronizationResult.setSynchronizationFailed(true);
                cttSynchronizationResult.setErrorMessage(ExceptionUtils.getRootCauseMessage(thrownException));
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while processing failed synchronization. Time elapsed.", synchronizationId),
            String.format("Interrupted exception occurred while processing failed synchronization %s", synchronizationId)
        );
    }

    /**
     * The order of steps is fixed. Under the lock, the agent's dates are saved and the result is
     * marked finished and timed. After that, the agent's active-synchronization entry is removed,
     * the result is read again, events are published and sent, and the next waiting
     * synchronization is started.
     */
    public void completeSynchronization(
        @Header(value = "synchronizationId") String synchronizationId,
        @Header(value = "agent") Agent agent
    ) {
        log.debug("#completeSynchronization: synchronizationId={}, agent={}", synchronizationId, agent);

        this.trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> {
                boolean needToUpdateAgent = false;
                if (!synchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().isEmpty()) {
                    // Keys must be names of TrackedObjectType constants, because valueOf throws
                    // for any other string. The agent is saved only when at least one entry was
                    // applied.
                    synchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries()
                        .forEach((objectType, lastChangeDateValue) ->
                            agent.getDeserializedAdditionalData().updateLastChangeDateByObjectType(TrackedObjectType.valueOf(objectType), lastChangeDateValue)
                        );
                    needToUpdateAgent = true;
                }
                if (needToUpdateAgent) {
                    agent.serializeAdditionalData();
                    agentDao.update(agent, false);
                }

                for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
                    resultItem.setSynchronizationFinished(true);
                }

                synchronizationResult.setSynchronizationFinished(true);
                synchronizationResult.setStage(CttSynchronizationStage.SYNCHRONIZATION_FINISHED);
                // Start and end both come from System.nanoTime, so the duration is in nanoseconds
                // and is independent of the wall clock.
                synchronizationResult.setEndTime(System.nanoTime());
                synchronizationResult.setDuration(synchronizationResult.getEndTime() - synchronizationResult.getStartTime());
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while completing synchronization. Time elapsed. Agent: %s", synchronizationId, agent),
            String.format("Interrupted exception occurred while while completing synchronization %s. Agent: %s", synchronizationId, agent)
        );

        IMap<String, String> cttAgentSynchronizationsMap =
            hazelcastInstance.getMap("cttAgentSynchronizations");
        cttAgentSynchronizationsMap.remove(agent.getId());

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // The result is read from the map after the locked update, and this copy is the one given
        // to every event.
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        applicationEventPublisher.publishEvent(new SynchronizationFinishedEvent(synchronizationId, synchronizationResult));

        // Each destination's headers produce their own event. A failure to send is logged and then
        // ignored, so the remaining destinations and the waiting-queue step still run.
        for (Map.Entry<String, List<Map<String, Object>>> destinationRouteEntry : synchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
            String destinationRouteId = destinationRouteEntry.getKey();
            for (Map<String, Object> eventHeaders : destinationRouteEntry.getValue()) {
                try {
                    SynchronizationFinishedEvent synchronizationFinishedEvent = new SynchronizationFinishedEvent(synchronizationId, synchronizationResult);
                    // The same headers go both into the event object and into the message headers
                    // of the send.
                    synchronizationFinishedEvent.getEventHeaders().putAll(eventHeaders);
                    log.debug("Sending SynchronizationFinishedEvent to destination {}, eventHeaders: {}", SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), eventHeaders);
                    producerTemplate.sendBodyAndHeaders(
                        destinationRouteId,
                        synchronizationFinishedEvent,
                        eventHeaders
                    );
                } catch (Exception ex) {
                    log.error(String.format("Cannot send SynchronizationFinishedEvent to destination %s: ", SynchronizationFinishedEvent.EventHeader.DESTINATION.name()), ex);
                }
            }
        }

        // start the next synchronization waiting for this agent, if any
        IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue =
            hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
        // The queue is guarded per agent id. The first waiting result is taken, its attempt count
        // is raised, the shorter list is written back, and the taken result is sent to the join
        // route. Each completion starts at most one waiting synchronization, in first-in,
        // first-out order.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            cttSynchronizationWaitingQueue,
            agent.getId(),
            (queueObject, synchronizedMap) -> {

                List<CttSynchronizationResult> cttSynchronizationResultsInWaitingQueue = queueObject;

                if (CollectionUtils.isNotEmpty(cttSynchronizationResultsInWaitingQueue)) {
                    CttSynchronizationResult cttSynchronizationResultInWaitingQueue = cttSynchronizationResultsInWaitingQueue.remove(0);
                    cttSynchronizationResultInWaitingQueue.incSynchronizationAttemptsNumber();
                    synchronizedMap.put(agent.getId(), cttSynchronizationResultsInWaitingQueue);

                    // These header names match the ones the methods in this class read, such as
                    // synchronizationId, agent and updatedAgentObjectTypeToLastChangeDateEntries.
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("synchronizationId", cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
                    headers.put("updatedAgentObjectTypeToLastChangeDateEntries", cttSynchronizationResultInWaitingQueue.getUpdatedAgentObjectTypeToLastChangeDateEntries());
                    headers.put("agent", agent);
                    headers.put("synchronizedRegistries", cttSynchronizationResultInWaitingQueue.getSynchronizedRegistries());

                    log.debug("Sending CttSynchronizationResult {} to CTT_JOIN_SYNCHRONIZATION_ROUTE", cttSynchronizationResultInWaitingQueue);
                    producerTemplate.sendBodyAndHeaders(
                        Constants.CoreRoutes.CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel,
                        cttSynchronizationResultInWaitingQueue,
                        headers
                    );
                }
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for agent %s while getting synchronization from the waiting queue. Time elapsed.", agent.getSystemId()),
            "Interrupted exception occurred while getting synchronization from the waiting queue."
        );
    }

    /**
     * Gives each caller its own copy of a non-null filter, so the caller's changes do not reach
     * the shared filter. A null filter passes through as null.
     */
    public TrackedObjectsSynchronizationFilter getCopyOfFilterIfItsNeeded(
        @Header(value = "trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        return trackedObjectsSynchronizationFilter != null ? trackedObjectsSynchronizationFilter.copy() : null;
    }

    /**
     * Turns a failed result carried by a finished event into an ApplicationException that includes
     * the result's id and stored error message. A successful result passes without any effect.
     */
    public void checkIfSynchronizationIsNotFailed(
        @Header(value = "synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#checkIfSynchronizationIsNotFailed(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        CttSynchronizationResult synchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
        if (synchronizationResult.isSynchronizationFailed()) {
            throw new ApplicationException(
                String.format("Synchronization with id %s is failed: %s",
                    synchronizationResult.getSynchronizationResultId(),
                    synchronizationResult.getErrorMessage()
                )
            );
        }
    }

    /**
     * Narrows the request to the agent's platform and rejects an empty projection. The exception
     * message includes the agent's system id and platform name.
     */
    private CttSynchronizationRequest filterAndCheckIfEmptySynchronizationRequest(
        Agent agent,
        CttSynchronizationRequest synchronizationRequest
    ) {
        CttSynchronizationRequest filteredRequest = synchronizationRequest.makeProjectionToAgentPlatform(agent);
        if (filteredRequest.isEmpty()) {
            throw new ApplicationException(String.format("Select object types and/or registries to synchronize agent %s(%s)!", agent.getSystemId(), agent.getPlatform().name()));
        }
        return filteredRequest;
    }

    private TaggingRuleSearchCriteria createTaggingRuleSearchCriteria(String organizationId) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        // Agents are loaded with the rules because getFilteredTaggingRules filters on each rule's
        // agent list.
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleSearchCriteria;
    }

    /**
     * Keeps the organization's rules that list this agent's id, then drops any rule whose id is
     * excluded. For example, rules A (a1, a2), B (a3) and C (a1), with agent a1 and excluded [C],
     * give [A]. An empty search returns an empty list.
     */
    private List<TaggingRule> getFilteredTaggingRules(List<String> excludedTaggingRuleIds, Agent agent) {
        List<TaggingRule> taggingRules = this.taggingRuleDao.searchByCriteria(
            createTaggingRuleSearchCriteria(agent.getOrganizationId())
        );

        if (CollectionUtils.isEmpty(taggingRules)) {
            log.debug("no taggingRules found, agentId={}", agent.getId());
            return Collections.emptyList();
        }

        // Agent ids are compared with equals. A list of ids is built for each rule before the
        // contains check.
        List<TaggingRule> filteredTaggingRulesByAgentId = taggingRules.stream()
            .filter(taggingRule -> taggingRule.getAgents().stream().map(AbstractEntity::getId).toList().contains(agent.getId()))
            .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(excludedTaggingRuleIds)) {
            log.debug("no excludedTaggingRules found, filteredTaggingRulesByAgentId={}", filteredTaggingRulesByAgentId);
            return filteredTaggingRulesByAgentId;
        }

        List<TaggingRule> filteredTaggingRulesByExcludedTaggingRuleIds = filteredTaggingRulesByAgentId.stream()
            .filter(taggingRule -> !excludedTaggingRuleIds.contains(taggingRule.getId()))
            .collect(Collectors.toList());

        log.debug("filteredTaggingRulesByExcludedTaggingRuleIds={}", filteredTaggingRulesByExcludedTaggingRuleIds);

        return filteredTaggingRulesByExcludedTaggingRuleIds;
    }

}
