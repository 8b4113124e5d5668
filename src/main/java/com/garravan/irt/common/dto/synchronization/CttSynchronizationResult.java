/*
 * Records the configuration, progress and statistics of one synchronization run for an agent. That
 * covers the option flags, the object types and registries in scope, a result item per object
 * type, timing and lock counters, and working sets excluded from JSON. createEmptyResult builds a
 * run from an agent and a requested type set by way of addObjectTypes, which drops unsupported
 * types and derives the registries. The static checkIfSync helpers classify a run by its
 * registries, isCoveredBy decides whether another unfinished run already spans this one's scope
 * and options, and the getModified methods gather created and updated ids from the per-type items.
 */
package com.garravan.irt.common.dto.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

import static com.garravan.irt.common.model.enumeration.RegistryType.CLOUD_INTEGRATION;
import static com.garravan.irt.common.model.enumeration.RegistryType.CLOUD_TPM;
import static com.garravan.irt.common.model.enumeration.RegistryType.PARTNER_DIRECTORY;
import static com.garravan.irt.common.model.enumeration.RegistryType.SECURITY_CONTENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.KEY_VALUE_MAP;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getRegistryTypeByObjectType;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getSecurityContentObjectTypes;

/**
 * Lombok generates getters, setters, toString and the no-args constructor; fields marked with
 * Setter NONE cannot be replaced through a setter, so the type set, registry set and per-type
 * items are only filled through addObjectTypes, and the filter only through createEmptyResult.
 */
@Slf4j
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CttSynchronizationResult implements Serializable {

    private String synchronizationResultId;
    private CttSynchronizationStage stage;
    /**
     * Several of these option flags are compared in isCoveredBy, per platform, against the same
     * flags of a run that might cover this one.
     */
    private boolean rebuildLinksForcefully = false;
    private boolean checkMetadataOfAllExistentObjects = false;
    private boolean forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects = false;
    private boolean forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects = false;
    private boolean skipSynchronizationOfProTransports = false;
    private boolean skipSynchronizationOfDataTypes = false;
    private boolean initializeExternalizedParametersOfDeployedIFlows = false;
    private boolean initializeGitRepository = false;
    private boolean synchronizeUsedSapRepositoryObjects = true;
    private boolean synchronizeAllDependentSapObjectsRecursively = false;
    private boolean synchronizeOnlyIntegrationDirectoryObjects = false;
    private boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically = false;
    private boolean dontJoinAnotherSynchronizationRequest;
    private boolean synchronizeTrackedObjectsForcibly = false;
    private boolean synchronizeIntegrationAdvisoryObjectsForcibly = false;
    /**
     * Starts empty and only grows, because addObjectTypes adds to it and nothing here removes from
     * it.
     */
    @Setter(AccessLevel.NONE)
    private Set<TrackedObjectType> synchronizedObjectTypes = new HashSet<>();
    /**
     * Derived from the accepted object types through getRegistryTypeByObjectType; the checkIfSync
     * helpers read only this set.
     */
    @Setter(AccessLevel.NONE)
    private Set<RegistryType> synchronizedRegistries = new HashSet<>();
    @Setter(AccessLevel.NONE)
    private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter;
    /**
     * Keyed by the object type's title; the LinkedHashMap keeps the types in the order they were
     * added.
     */
    @Setter(AccessLevel.NONE)
    private Map<String, CttSynchronizationResultItem> objectsInfo = new LinkedHashMap<>();
    /**
     * A null list means no types were asked to have their last change date cleared; isCoveredBy
     * treats null as no requirement.
     */
    private List<TrackedObjectType> clearLastChangeDateOfTrackedObjectTypes;
    private Map<String, List<Map<String, Object>>> destinationRouteIdToEventHeadersList = new HashMap<>();
    private Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries = new HashMap<>();
    private int countOfAllObjects = 0;
    private boolean synchronizationFinished;
    private boolean synchronizationFailed;
    private String errorMessage;
    private List<String> synchronizationWarnings;
    /**
     * startTime comes from System.nanoTime, so it only has meaning as a difference against another
     * nanoTime reading in the same JVM, not as a clock time.
     */
    private long startTime;
    private long endTime;
    private long duration;
    private long timePassed;
    private long lockCount;
    private long lockOverhead;
    private long averageOverheadPerOneLock;
    private long maxWaitTimeForLock;
    private long maxTimeInSynchronizationBlock;
    private long totalTimeInSynchronizationBlock;
    private long averageTimeInSynchronizationBlock;
    private int downloadCount;
    private long maxDownloadTime;
    private long totalDownloadTime;
    private long averageDownloadTime;
    private long downloadedDataSize;
    private long totalProcessedObjects;
    private long maxObjectProcessingTime;
    private long averageObjectProcessingTime;
    private String agentId;
    private String agentSystemId;
    private Platform platform;
    /**
     * Starts at 1 so the first attempt is already counted before incSynchronizationAttemptsNumber
     * is called.
     */
    private int synchronizationAttemptsNumber = 1;
    private String organizationId;
    /**
     * These JsonIgnore working sets are null after the no-args constructor or deserialization;
     * only createEmptyResult gives them empty collections.
     */
    @JsonIgnore
    private Set<String> processedExternalObjectAndSwcIds;
    @JsonIgnore
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;
    @JsonIgnore
    private List<TaggingRule> taggingRules;

    /**
     * Builds a fresh run for the agent, whose getters are called directly, so agent must not be
     * null. objectTypesToSynchronize is passed straight to addObjectTypes, which may remove
     * entries from it, so the caller's set must be mutable and is trimmed afterwards.
     */
    public static CttSynchronizationResult createEmptyResult(
        String synchronizationResultId,
        Set<TrackedObjectType> objectTypesToSynchronize,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        Agent agent
    ) {
        CttSynchronizationResult result = new CttSynchronizationResult();
        result.setSynchronizationResultId(synchronizationResultId);
        result.setOrganizationId(agent.getOrganizationId());
        result.setAgentId(agent.getId());
        result.setAgentSystemId(agent.getSystemId());
        result.setPlatform(agent.getPlatform());
        addObjectTypes(result, objectTypesToSynchronize);
        // Assigned directly because the field has no setter; a null filter means the run is not
        // restricted by one.
        result.trackedObjectsSynchronizationFilter = trackedObjectsSynchronizationFilter;
        result.setStartTime(System.nanoTime());
        result.processedExternalObjectAndSwcIds = new HashSet<>();
        result.linkedObjectsToSynchronize = new HashSet<>();
        result.synchronizationWarnings = new ArrayList<>();
        result.taggingRules = new ArrayList<>();
        return result;
    }

    /**
     * Filters the given types, records them with their registries, and creates an empty result
     * item for each. It works on the caller's set in place rather than on a copy.
     */
    public static void addObjectTypes(CttSynchronizationResult result, Set<TrackedObjectType> objectTypes) {
        // Collects registries separately so that only registries of accepted types are added to
        // the run.
        Set<RegistryType> relatedRegistries = new LinkedHashSet<>();
        Iterator<TrackedObjectType> iterator = objectTypes.iterator();
        while (iterator.hasNext()) {
            TrackedObjectType trackedObjectType = iterator.next();
            RegistryType registryType = getRegistryTypeByObjectType(trackedObjectType);
            // Types from IRT_REGISTRY are rejected except CTS_TRANSPORT and SWC_MAPPING. For
            // example, for a set holding CTS_TRANSPORT plus another IRT_REGISTRY type, the other
            // type is logged and removed, while CTS_TRANSPORT stays and IRT_REGISTRY enters the
            // registries.
            if (RegistryType.IRT_REGISTRY.equals(registryType) &&
                !TrackedObjectType.CTS_TRANSPORT.equals(trackedObjectType) &&
                !TrackedObjectType.SWC_MAPPING.equals(trackedObjectType)
            ) {
                log.warn("{} object type cannot be used in the synchronization algorithm", trackedObjectType);
                // Removing through the iterator avoids a ConcurrentModificationException; on an
                // unmodifiable set this throws UnsupportedOperationException, but only when a type
                // has to be removed.
                iterator.remove();
                continue;
            }
            relatedRegistries.add(registryType);
        }
        // Accumulates across calls, so calling this again widens the run's scope instead of
        // replacing it.
        result.synchronizedObjectTypes.addAll(objectTypes);
        result.synchronizedRegistries.addAll(relatedRegistries);
        // put overwrites, so calling this again with a type already present replaces its existing
        // item with a new empty one and discards what was recorded for it.
        for (TrackedObjectType objectType : objectTypes) {
            CttSynchronizationResultItem resultItem = new CttSynchronizationResultItem();
            resultItem.setObjectType(objectType);
            result.getObjectsInfo().put(objectType.getTitle(), resultItem);
        }
    }

    /**
     * Returns the live map, so callers that change it change this run's per-type items.
     */
    public Map<String, CttSynchronizationResultItem> getObjectsInfo() {
        return objectsInfo;
    }

    /**
     * Returns null for a type that was never added, so callers must check before use.
     */
    public CttSynchronizationResultItem getObjectInfoByObjectType(TrackedObjectType trackedObjectType) {
        if (objectsInfo.containsKey(trackedObjectType.getTitle())) {
            return objectsInfo.get(trackedObjectType.getTitle());
        } else {
            return null;
        }
    }

    /**
     * True only when the registry set is exactly CLOUD_TPM. For example, {CLOUD_TPM} gives true,
     * while {CLOUD_TPM, PARTNER_DIRECTORY} gives false here but true in checkIfSyncIncludesTmp. A
     * null run or an empty or null registry set gives false.
     */
    public static boolean checkIfSyncIsOnlyTmp(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(CLOUD_TPM) && synchronizationResult.getSynchronizedRegistries().size() == 1;
    }

    /**
     * Same exact-match rule as checkIfSyncIsOnlyTmp, for PARTNER_DIRECTORY.
     */
    public static boolean checkIfSyncIsOnlyPD(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(PARTNER_DIRECTORY) && synchronizationResult.getSynchronizedRegistries().size() == 1;
    }

    /**
     * Same exact-match rule, for SECURITY_CONTENT.
     */
    public static boolean checkIfSyncIsOnlySecurityContent(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(SECURITY_CONTENT) && synchronizationResult.getSynchronizedRegistries().size() == 1;
    }

    /**
     * True when CLOUD_TPM is among the registries, whatever else is there; a null run or an empty
     * registry set gives false.
     */
    public static boolean checkIfSyncIncludesTmp(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(CLOUD_TPM);
    }

    public static boolean checkIfSyncIncludesPD(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(PARTNER_DIRECTORY);
    }

    public static boolean checkIfSyncIncludesSecurityContent(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(SECURITY_CONTENT);
    }

    public static boolean checkIfSyncIncludesCloudIntegration(CttSynchronizationResult synchronizationResult) {
        return Optional.ofNullable(synchronizationResult).isPresent()
            && CollectionUtils.isNotEmpty(synchronizationResult.getSynchronizedRegistries())
            && synchronizationResult.getSynchronizedRegistries().contains(CLOUD_INTEGRATION);
    }

    /**
     * Returns true when another run, still unfinished, already handles everything this run asks
     * for: same agent, a superset of object types, a filter at least as wide, and every requested
     * option. Neither another nor this run's agentId may be null, since both are dereferenced, and
     * platform must not be null because the switch would throw.
     */
    public boolean isCoveredBy(CttSynchronizationResult another) {
        if (another.synchronizationFinished) {
            return false;
        }
        // Only runs for the same agent can cover each other.
        if (!agentId.equals(another.getAgentId())) {
            return false;
        }
        if (!another.synchronizedObjectTypes.containsAll(synchronizedObjectTypes)) {
            return false;
        }
        // If another run is filtered but this one is not, this run wants objects that the other
        // may skip. If another has no filter it processes everything, so any filter here is
        // covered.
        if (another.trackedObjectsSynchronizationFilter != null && this.trackedObjectsSynchronizationFilter == null) {
            return false;
        } else if (another.trackedObjectsSynchronizationFilter != null && this.trackedObjectsSynchronizationFilter != null) {
            // Filters are compared per object type only for API_MANAGEMENT and CPI; on any other
            // platform two filtered runs pass this step without comparison.
            switch (platform) {
                case API_MANAGEMENT:
                    if (!trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.API_PROXY) ||
                        !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, KEY_VALUE_MAP)
                    ) {
                        return false;
                    }
                    break;
                case CPI:
                    if (!trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.PACKAGE) ||
                        !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.CPI_IFLOW) ||
                        !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.VALUE_MAPPING) ||
                        !trackedObjectsSynchronizationFilter.isCoveredBy(another.trackedObjectsSynchronizationFilter, TrackedObjectType.FILE_DOCUMENT)
                    ) {
                        return false;
                    }
                    break;
            }
        }
        // Each option this run turns on must also be on in the other run; an option only the other
        // run turns on does not stop coverage.
        switch (platform) {
            case API_MANAGEMENT:
                if (initializeGitRepository && !another.initializeGitRepository) {
                    return false;
                }
                break;
            case CPI:
                if (synchronizeTrackedObjectsForcibly && !another.synchronizeTrackedObjectsForcibly) {
                    return false;
                }
                if (rebuildLinksForcefully && !another.rebuildLinksForcefully) {
                    return false;
                }
                break;
            case PRO:
                if (rebuildLinksForcefully && !another.rebuildLinksForcefully) {
                    return false;
                }
                if (checkMetadataOfAllExistentObjects && !another.checkMetadataOfAllExistentObjects) {
                    return false;
                }
                if (forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects && !another.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects) {
                    return false;
                }
                if (forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects && !another.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects) {
                    return false;
                }
                // The skip flags work the other way round: a run that does not skip transports or
                // data types is not covered by one that skips them, since that run would do less.
                if (!skipSynchronizationOfProTransports && another.skipSynchronizationOfProTransports) {
                    return false;
                }
                if (!skipSynchronizationOfDataTypes && another.skipSynchronizationOfDataTypes) {
                    return false;
                }
                // Each type this run wants cleared must also be listed by the other run. For
                // example, this [A, B] against another [A] returns false, and this null always
                // passes.
                if (clearLastChangeDateOfTrackedObjectTypes != null &&
                    (another.clearLastChangeDateOfTrackedObjectTypes == null ||
                        !another.clearLastChangeDateOfTrackedObjectTypes.containsAll(clearLastChangeDateOfTrackedObjectTypes)
                    )
                ) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Called per retry, so after two retries the count is 3.
     */
    public void incSynchronizationAttemptsNumber() {
        this.synchronizationAttemptsNumber++;
    }

    /**
     * Concatenates created and updated ids for each security content type, in the order
     * getSecurityContentObjectTypes returns them; an id present in several lists appears once per
     * list, since nothing removes duplicates.
     */
    public List<String> getModifiedSecurityContentObjectIds() {
        List<String> trackedObjectIds = new ArrayList<>();
        for (TrackedObjectType securityContentObjectType : getSecurityContentObjectTypes()) {
            trackedObjectIds.addAll(getModifiedObjectIds(securityContentObjectType));

        }
        return trackedObjectIds;
    }

    /**
     * Same collection as for security content, over the partner directory parameter and
     * alternative partner types.
     */
    public List<String> getModifiedPartnerDirectoryObjectIds() {
        List<String> trackedObjectIds = new ArrayList<>();
        for (TrackedObjectType partnerDirectoryObjectType : getPartnerDirectoryParameterAndAlternativePartnerObjectTypes()) {
            trackedObjectIds.addAll(getModifiedObjectIds(partnerDirectoryObjectType));
        }
        return trackedObjectIds;
    }

    private List<String> getModifiedObjectIds(TrackedObjectType trackedObjectType) {
        // A type missing from objectsInfo is read from a new item instead of failing on null; that
        // item is not stored in the map.
        CttSynchronizationResultItem resultItem = objectsInfo.getOrDefault(trackedObjectType.getTitle(), new CttSynchronizationResultItem());
        List<String> trackedObjectIds = new ArrayList<>();
        trackedObjectIds.addAll(resultItem.getCreatedObjectIds());
        // Updated ids are held as pairs, and only the right element of each pair is taken here.
        trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
        return trackedObjectIds;
    }
}
