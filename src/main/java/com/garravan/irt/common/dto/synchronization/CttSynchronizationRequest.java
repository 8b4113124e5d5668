/*
 * Holds the settings for one synchronization run: which registry and tracked object types to
 * cover, behaviour flags, an optional tracked object filter and headers for the finished event.
 * Static factories build preset requests, each with a fresh random UUID as synchronization id, and
 * some widen a registry filter into tracked object types. makeProjectionToAgentPlatform cuts a
 * request down to what one agent's platform supports, copy gives a copy with fresh collections,
 * and mergeWith folds a second request for the same agent into this one. The collection getters
 * replace null with an empty mutable collection and store it, so callers can fill it in place.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.util.CollectionUtils;

/**
 * The builder is private and is used here only by copy() through toBuilder(), so outside code
 * creates requests with the no-args constructor or the factories and then calls setters.
 */
@Getter
@Setter
@ToString
@Builder(toBuilder = true, access = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class CttSynchronizationRequest {

    private String synchronizationId;

    private String agentId;

    private List<RegistryType> registryTypes;

    private List<TrackedObjectType> trackedObjectTypes;

    private boolean rebuildLinksForcefully;

    private boolean checkMetadataOfAllExistentObjects;

    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects;

    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects;

    private boolean skipSynchronizationOfProTransport;

    private boolean skipSynchronizationOfDataTypes;

    private boolean initializeGitRepository;

    private boolean initializeExternalizedParametersOfDeployedIFlows;

    /**
     * This is the only flag whose builder default is true; mergeWith ORs it, so it stays true
     * after a merge if either request has it set.
     */
    @Builder.Default
    private boolean synchronizeUsedSapRepositoryObjects = true;

    @Builder.Default
    private boolean synchronizeAllDependentSapObjectsRecursively = false;

    @Builder.Default
    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically = false;

    @Builder.Default
    private boolean synchronizeOnlyIntegrationDirectoryObjects = false;

    @Builder.Default
    private boolean dontJoinAnotherSynchronizationRequest = false;

    @Builder.Default
    private boolean synchronizeTrackedObjectsForcibly = false;

    @Builder.Default
    private boolean synchronizeIntegrationAdvisoryObjectsForcibly = false;

    private List<TrackedObjectType> clearLastChangeDateOfTrackedObjectTypes;

    /**
     * Null means no filter; projection passes it on only when it applies to the agent's platform,
     * and merging stores a copy rather than the other request's object.
     */
    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;

    private Map<String, Object> synchronizationFinishedEventHeaders;

    /**
     * This explicit getter replaces the one Lombok would generate, so copy, merge and isEmpty
     * never meet null; after a factory call it returns the list that was set, which may be
     * fixed-size or unmodifiable.
     */
    public List<RegistryType> getRegistryTypes() {
        if (registryTypes == null) {
            registryTypes = new ArrayList<>();
        }
        return registryTypes;
    }

    public List<TrackedObjectType> getTrackedObjectTypes() {
        if (trackedObjectTypes == null) {
            trackedObjectTypes = new ArrayList<>();
        }
        return trackedObjectTypes;
    }

    public Map<String, Object> getSynchronizationFinishedEventHeaders() {
        if (synchronizationFinishedEventHeaders == null) {
            synchronizationFinishedEventHeaders = new HashMap<>();
        }
        return synchronizationFinishedEventHeaders;
    }

    public List<TrackedObjectType> getClearLastChangeDateOfTrackedObjectTypes() {
        if (clearLastChangeDateOfTrackedObjectTypes == null) {
            clearLastChangeDateOfTrackedObjectTypes = new ArrayList<>();
        }
        return clearLastChangeDateOfTrackedObjectTypes;
    }

    /**
     * Names eight registry types and no tracked object types, leaving the tracked type list empty.
     */
    public static CttSynchronizationRequest createDefaultRequest() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Arrays.asList(
            RegistryType.INTEGRATION_DIRECTORY,
            RegistryType.REPOSITORY,
            RegistryType.CLOUD_INTEGRATION,
            RegistryType.API_MANAGEMENT,
            RegistryType.API_HUB,
            RegistryType.CLOUD_TPM,
            RegistryType.PARTNER_DIRECTORY,
            RegistryType.SECURITY_CONTENT
        ));
        return request;
    }

    public static CttSynchronizationRequest createMigDefaultRequest() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        request.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        return request;
    }

    public static CttSynchronizationRequest createDefaultPiRequest() {
        return createPiRequestByRegistryFilter(null);
    }

    /**
     * A null or empty set falls back to the integration directory and repository registries;
     * Set.of has no defined iteration order, so the order of the resulting list is not fixed. The
     * set is copied into a new ArrayList, so the request's list stays mutable.
     */
    public static CttSynchronizationRequest createPiRequestByRegistryFilter(Set<RegistryType> registryTypes) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        if (CollectionUtils.isEmpty(registryTypes)) {
            registryTypes = Set.of(RegistryType.INTEGRATION_DIRECTORY, RegistryType.REPOSITORY);
        }
        request.setRegistryTypes(new ArrayList<>(registryTypes));
        return request;
    }

    public static CttSynchronizationRequest createRequestForPiScenarioPreparation() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.INTEGRATION_DIRECTORY));
        request.setSkipSynchronizationOfProTransport(true);
        return request;
    }

    public static CttSynchronizationRequest createDefaultApiHubRequest() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(List.of(RegistryType.API_HUB));
        return request;
    }

    public static CttSynchronizationRequest createDefaultApiMgmtRequest() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(List.of(
                RegistryType.API_MANAGEMENT
        ));
        request.setTrackedObjectTypes(List.of(
                TrackedObjectType.API_PROXY,
                TrackedObjectType.KEY_VALUE_MAP,
                TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP
        ));
        return request;
    }

    public static CttSynchronizationRequest createRequestForApiManagementScenarioPreparation() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.API_MANAGEMENT));
        return request;
    }

    /**
     * With a null or empty filter the four CPI-side registries are used. The LinkedHashSet keeps
     * the first position of each type and drops repeats, so when CLOUD_INTEGRATION,
     * PARTNER_DIRECTORY and CLOUD_TPM are all present the partner directory parameter types appear
     * once. For example, a filter of just SECURITY_CONTENT yields the security content types and a
     * registry list of [SECURITY_CONTENT].
     */
    public static CttSynchronizationRequest createCpiRequestByRegistryFilter(Set<RegistryType> registryTypes) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        if (CollectionUtils.isEmpty(registryTypes)) {
            registryTypes = Set.of(RegistryType.CLOUD_INTEGRATION, RegistryType.PARTNER_DIRECTORY, RegistryType.SECURITY_CONTENT, RegistryType.CLOUD_TPM);
        }
        Set<TrackedObjectType> trackedObjectTypes = new LinkedHashSet<>();
        registryTypes.forEach(registryType -> {
            switch (registryType) {
                case CLOUD_INTEGRATION:
                    trackedObjectTypes.add(TrackedObjectType.PACKAGE);
                    trackedObjectTypes.addAll(TrackedObjectType.getCpiMainObjectTypes());
                    trackedObjectTypes.addAll(TrackedObjectType.getPartnerDirectoryParameterObjectTypes());
                    trackedObjectTypes.addAll(TrackedObjectType.getSecurityContentObjectTypes());
                    break;
                case PARTNER_DIRECTORY:
                    trackedObjectTypes.addAll(TrackedObjectType.getPartnerDirectoryParameterObjectTypes());
                    break;
                case SECURITY_CONTENT:
                    trackedObjectTypes.addAll(TrackedObjectType.getSecurityContentObjectTypes());
                    break;
                case CLOUD_TPM:
                    trackedObjectTypes.addAll(TrackedObjectType.getCloudTpmObjectTypes());
                    trackedObjectTypes.addAll(TrackedObjectType.getPartnerDirectoryParameterObjectTypes());
                    break;
                // Registry types without a case add no tracked types here, but they still end up
                // in the request's registry list below.
                default:
                    break;
            }
        });
        request.setTrackedObjectTypes(new ArrayList<>(trackedObjectTypes));
        request.setRegistryTypes(new ArrayList<>(registryTypes));
        return request;
    }

    public static CttSynchronizationRequest createRequestWithRegistriesAndTypesFilterForPlatform(Platform agentPlatform) {
        return createRequestByPlatformAndRegistryFilter(agentPlatform, null);
    }

    /**
     * Only the CPI and PRO branches use the registry filter; API_MANAGEMENT and API_HUB always get
     * their fixed presets. Any other platform throws IncompatibleClassChangeError, and a null
     * platform fails with NullPointerException at the enum switch.
     */
    public static CttSynchronizationRequest createRequestByPlatformAndRegistryFilter(Platform agentPlatform, Set<RegistryType> registryTypes) {
        CttSynchronizationRequest request;
        switch (agentPlatform) {
            case CPI:
                request = createCpiRequestByRegistryFilter(registryTypes);
                break;
            case API_MANAGEMENT:
                request = createDefaultApiMgmtRequest();
                break;
            case PRO:
                request = createPiRequestByRegistryFilter(registryTypes);
                break;
            case API_HUB:
                request = createDefaultApiHubRequest();
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return request;
    }

    public static CttSynchronizationRequest createRequestForGarravanPoliciesUpdate() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.API_MANAGEMENT));
        request.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.API_PROXY));
        return request;
    }

    public static CttSynchronizationRequest createRequestForCpiIflows() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));
        request.setTrackedObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        return request;
    }

    public static CttSynchronizationRequest createRequestForCpiRuntimeArtifacts() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_INTEGRATION));
        request.setTrackedObjectTypes(new ArrayList<>(TrackedObjectType.getCpiRuntimeArtifactTypes()));
        return request;
    }

    public static CttSynchronizationRequest createRequestForSecurityContentObject() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.SECURITY_CONTENT));
        return request;
    }

    public static CttSynchronizationRequest createRequestForTpmObject() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setSynchronizationId(UUID.randomUUID().toString());
        request.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        return request;
    }

    /**
     * Builds a new request for one agent that keeps this request's id but not its agentId, which
     * stays null. The type lists are filtered in place order: only entries that the agent's
     * platform lists are kept, so an empty result means nothing here concerns that platform.
     */
    public CttSynchronizationRequest makeProjectionToAgentPlatform(Agent agent) {
        List<TrackedObjectType> objectTypesOfCurrentAgentPlatform = TrackedObjectType.getObjectTypesByAgentForSynchronization(agent);
        List<RegistryType> registryTypesOfCurrentAgentPlatform = RegistryType.getRegistryTypesByAgent(agent);

        CttSynchronizationRequest newRequest = new CttSynchronizationRequest();

        newRequest.setSynchronizationId(this.synchronizationId);
        newRequest.setRegistryTypes(ListUtils.select(this.getRegistryTypes(), registryTypesOfCurrentAgentPlatform::contains));
        newRequest.setTrackedObjectTypes(ListUtils.select(this.getTrackedObjectTypes(), objectTypesOfCurrentAgentPlatform::contains));

        Platform agentPlatform = agent.getPlatform();

        // A filter that does not apply to the agent's platform is dropped, so the projected
        // request synchronizes without a filter on that platform.
        if (getTrackedObjectsSynchronizationFilter() != null && getTrackedObjectsSynchronizationFilter().isApplicableToAgentPlatform(agentPlatform)) {
            newRequest.setTrackedObjectsSynchronizationFilter(getTrackedObjectsSynchronizationFilter());
        }
        // The headers map and the clear list are handed over as the same objects, not copies, so
        // later changes to them show in both requests.
        newRequest.setSynchronizationFinishedEventHeaders(getSynchronizationFinishedEventHeaders());
        newRequest.setRebuildLinksForcefully(isRebuildLinksForcefully());
        newRequest.setCheckMetadataOfAllExistentObjects(isCheckMetadataOfAllExistentObjects());
        newRequest.setClearLastChangeDateOfTrackedObjectTypes(getClearLastChangeDateOfTrackedObjectTypes());
        newRequest.setDontJoinAnotherSynchronizationRequest(isDontJoinAnotherSynchronizationRequest());

        // Platform-specific flags are copied only for their own platform; any other platform, and
        // flags not named in a branch, keep the new request's own values.
        switch (agentPlatform) {
            case CPI:
                newRequest.setDontUpdateCpiIFlowDistributionConfigurationAutomatically(isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
                newRequest.setInitializeGitRepository(isInitializeGitRepository());
                newRequest.setInitializeExternalizedParametersOfDeployedIFlows(isInitializeExternalizedParametersOfDeployedIFlows());
                newRequest.setSynchronizeTrackedObjectsForcibly(isSynchronizeTrackedObjectsForcibly());
                newRequest.setSynchronizeIntegrationAdvisoryObjectsForcibly(isSynchronizeIntegrationAdvisoryObjectsForcibly());
                break;
            case API_MANAGEMENT:
                newRequest.setInitializeGitRepository(isInitializeGitRepository());
                newRequest.setSynchronizeTrackedObjectsForcibly(isSynchronizeTrackedObjectsForcibly());
                break;
            case PRO:
                newRequest.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
                newRequest.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
                newRequest.setSkipSynchronizationOfProTransport(isSkipSynchronizationOfProTransport());
                newRequest.setSkipSynchronizationOfDataTypes(isSkipSynchronizationOfDataTypes());
                newRequest.setSynchronizeUsedSapRepositoryObjects(isSynchronizeUsedSapRepositoryObjects());
                newRequest.setSynchronizeAllDependentSapObjectsRecursively(isSynchronizeAllDependentSapObjectsRecursively());
                newRequest.setSynchronizeOnlyIntegrationDirectoryObjects(isSynchronizeOnlyIntegrationDirectoryObjects());
                break;
        }

        return newRequest;
    }

    /**
     * True only when both type lists are empty, whatever the flags say; calling it also replaces
     * null lists with empty ones as a side effect.
     */
    public boolean isEmpty() {
        return getRegistryTypes().isEmpty() && getTrackedObjectTypes().isEmpty();
    }

    /**
     * toBuilder first carries every field over by reference; the calls below then swap in new
     * collections and a copied filter, so changing the copy's lists or header map leaves the
     * original unchanged. The header map copy is shallow: a list stored as a header value is still
     * the same object in both requests.
     */
    public CttSynchronizationRequest copy() {
        return this.toBuilder()
            .trackedObjectsSynchronizationFilter(
                trackedObjectsSynchronizationFilter != null ? trackedObjectsSynchronizationFilter.copy() : null
            )
            .trackedObjectTypes(new ArrayList<>(getTrackedObjectTypes()))
            .registryTypes(new ArrayList<>(getRegistryTypes()))
            .synchronizationFinishedEventHeaders(new HashMap<>(getSynchronizationFinishedEventHeaders()))
            .clearLastChangeDateOfTrackedObjectTypes(new ArrayList<>(getClearLastChangeDateOfTrackedObjectTypes()))
            .build();
    }

    /**
     * The agent ids must match: if this id is null and the other is not, the mismatch check throws
     * IllegalArgumentException, and a null id on requestToMerge throws NullPointerException. The
     * synchronization id of this request is kept.
     */
    public void mergeWith(CttSynchronizationRequest requestToMerge) {
        if (!requestToMerge.agentId.equals(this.agentId)) {
            throw new IllegalArgumentException(
                String.format("Agent id of current request and request to merge doesn't match: %s vs %s", this.agentId, requestToMerge.agentId)
            );
        }
        // Union through hash sets removes duplicates but loses the original order, so the merged
        // list order is not defined.
        this.registryTypes = new ArrayList<>(SetUtils.union(new HashSet<>(this.getRegistryTypes()), new HashSet<>(requestToMerge.getRegistryTypes())));
        this.trackedObjectTypes = new ArrayList<>(SetUtils.union(new HashSet<>(this.getTrackedObjectTypes()), new HashSet<>(requestToMerge.getTrackedObjectTypes())));
        // Flags that ask for more work are ORed, so the merged run does the work if either request
        // asked for it.
        this.rebuildLinksForcefully = this.isRebuildLinksForcefully() || requestToMerge.isRebuildLinksForcefully();
        this.checkMetadataOfAllExistentObjects = this.isCheckMetadataOfAllExistentObjects() || requestToMerge.isCheckMetadataOfAllExistentObjects();
        this.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = this.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects()
            || requestToMerge.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects();
        this.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects = this.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects()
            || requestToMerge.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects();
        // Skip flags are ANDed, so a part is skipped only if both requests skip it; for example,
        // true here and false there gives false and the PRO transport is synchronized.
        this.skipSynchronizationOfProTransport = this.isSkipSynchronizationOfProTransport() && requestToMerge.isSkipSynchronizationOfProTransport();
        this.skipSynchronizationOfDataTypes = this.isSkipSynchronizationOfDataTypes() && requestToMerge.isSkipSynchronizationOfDataTypes();
        this.initializeExternalizedParametersOfDeployedIFlows = this.isInitializeExternalizedParametersOfDeployedIFlows() || requestToMerge.isInitializeExternalizedParametersOfDeployedIFlows();
        this.initializeGitRepository = this.isInitializeGitRepository() || requestToMerge.isInitializeGitRepository();

        this.synchronizeUsedSapRepositoryObjects = (
            this.isSynchronizeUsedSapRepositoryObjects() || requestToMerge.isSynchronizeUsedSapRepositoryObjects()
        );
        this.synchronizeAllDependentSapObjectsRecursively = (
            this.isSynchronizeAllDependentSapObjectsRecursively() || requestToMerge.isSynchronizeAllDependentSapObjectsRecursively()
        );
        // These two restricting flags are also ANDed and hold only when both requests set them.
        this.dontUpdateCpiIFlowDistributionConfigurationAutomatically = (
            this.isDontUpdateCpiIFlowDistributionConfigurationAutomatically() && requestToMerge.isDontUpdateCpiIFlowDistributionConfigurationAutomatically()
        );
        this.synchronizeOnlyIntegrationDirectoryObjects = (
            this.isSynchronizeOnlyIntegrationDirectoryObjects() && requestToMerge.isSynchronizeOnlyIntegrationDirectoryObjects()
        );
        this.synchronizeTrackedObjectsForcibly = (
            this.isSynchronizeTrackedObjectsForcibly() || requestToMerge.isSynchronizeTrackedObjectsForcibly()
        );
        this.synchronizeIntegrationAdvisoryObjectsForcibly = (
            this.isSynchronizeIntegrationAdvisoryObjectsForcibly() || requestToMerge.isSynchronizeIntegrationAdvisoryObjectsForcibly()
        );
        // Unlike the other restricting flags this one is ORed, so one request refusing to join is
        // enough.
        this.dontJoinAnotherSynchronizationRequest = (
            this.isDontJoinAnotherSynchronizationRequest() || requestToMerge.isDontJoinAnotherSynchronizationRequest()
        );

        this.clearLastChangeDateOfTrackedObjectTypes = new ArrayList<>(SetUtils.union(
            new HashSet<>(this.getClearLastChangeDateOfTrackedObjectTypes()),
            new HashSet<>(requestToMerge.getClearLastChangeDateOfTrackedObjectTypes())
        ));

        // Headers and filter are merged last; both helpers leave requestToMerge unchanged.
        mergeSynchronizationFinishedEventHeaders(requestToMerge.getSynchronizationFinishedEventHeaders());
        mergeSynchronizationFilter(requestToMerge.getTrackedObjectsSynchronizationFilter());
    }

    /**
     * A null filter to merge changes nothing. The incoming filter is copied first, so this request
     * never holds or mutates the other request's filter object.
     */
    private void mergeSynchronizationFilter(TrackedObjectsSynchronizationFilter synchronizationFilterToMerge) {
        if (synchronizationFilterToMerge != null) {
            TrackedObjectsSynchronizationFilter clonedSynchronizationFilterToMerge = synchronizationFilterToMerge.copy();
            if (this.trackedObjectsSynchronizationFilter == null) {
                this.trackedObjectsSynchronizationFilter = clonedSynchronizationFilterToMerge;
            } else {
                this.trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(clonedSynchronizationFilterToMerge);
            }
        }
    }

    /**
     * Works on a copy of the current headers and assigns it at the end. Any other key from
     * requestToMerge wins over the current value.
     */
    private void mergeSynchronizationFinishedEventHeaders(Map<String, Object> synchronizationFinishedEventHeadersToMerge) {
        Map<String, Object> mergedSynchronizationFinishedEventHeaders = new HashMap<>(this.getSynchronizationFinishedEventHeaders());
        for (Map.Entry<String, Object> headerNameToValueEntry : synchronizationFinishedEventHeadersToMerge.entrySet()) {
            // transport request ids are accumulated without duplicates, other headers are overwritten
            if (headerNameToValueEntry.getKey().equals(SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name())) {
                // The header value is cast unchecked to List<String>; a value of any other type
                // fails with ClassCastException. An existing list is taken from the copied map,
                // which still refers to the old map's list, so ids are appended to that same list
                // object.
                List<String> transportProcessRequestIdsToMergeWith = (List<String>) mergedSynchronizationFinishedEventHeaders
                    .computeIfAbsent(
                        SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(),
                        key -> new ArrayList<>()
                    );
                List<String> transportProcessRequestIdsToMerge = (List<String>) headerNameToValueEntry.getValue();
                // Appends only ids not yet present and keeps the existing order; for example, [a,
                // b] merged with [b, c] gives [a, b, c].
                transportProcessRequestIdsToMerge.forEach(transportProcessRequestIdToMerge -> {
                    if (!transportProcessRequestIdsToMergeWith.contains(transportProcessRequestIdToMerge)) {
                        transportProcessRequestIdsToMergeWith.add(transportProcessRequestIdToMerge);
                    }
                });
            } else {
                mergedSynchronizationFinishedEventHeaders.put(headerNameToValueEntry.getKey(), headerNameToValueEntry.getValue());
            }
        }
        this.synchronizationFinishedEventHeaders = mergedSynchronizationFinishedEventHeaders;
    }
}
