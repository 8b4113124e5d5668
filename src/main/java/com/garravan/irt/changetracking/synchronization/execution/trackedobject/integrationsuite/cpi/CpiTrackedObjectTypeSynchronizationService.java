/*
 * Works out, for one Cloud Integration agent, which tracked objects are new, changed or gone. It
 * compares what the CPI clients report now with the latest versions stored through
 * TrackedObjectDao. getAllArtifactsFromPackages first fills a shared package-to-artifacts map;
 * prepareCpiObjectsForSync then handles packages, one artifact type or one document type, and the
 * two resource methods handle files and external configuration under one parent pair. Every path
 * builds ObjectVersionsPair records with buildObjectVersionsPair, which removes each matched
 * stored version from a working map. processDeletedObjects must therefore run last, and it reports
 * whatever is still in that map as deleted.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiPackagesFilterService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever.CustomTagsRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.garravan.commons.HashBuilder.init;
import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.ZipUtils.decompress;
import static com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria.builder;
import static com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type.OBJECT_IS_CREATED;
import static com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type.OBJECT_IS_DELETED;
import static com.garravan.irt.common.dto.synchronization.ObjectVersionsPair.Type.OBJECT_IS_UPDATED;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW_CONFIGURATION;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiLocalResourceTypes;
import static java.lang.String.format;

/**
 * Holds only final injected collaborators. Every working map is created per call and passed
 * between the private helpers, never kept in a field.
 */
@Service
@Slf4j
public class CpiTrackedObjectTypeSynchronizationService {

    /**
     * The package client lists live packages, the runtime artifact client fetches artifacts per
     * package, and the document client fetches documents per package and type. Each of these calls
     * takes a RequestContext built from the agent.
     */
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    /**
     * The tracked object DAO supplies the latest stored versions to compare against. The blob
     * store DAO loads stored payloads when resource contents are compared byte by byte.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Decides by package technical name whether a package is excluded. It is consulted both for
     * live packages and for stored records, so an excluded package is neither compared nor
     * reported deleted.
     */
    private final CpiPackagesFilterService cpiPackagesFilterService;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The mapper chosen by the jsonObjectMapper qualifier; it is only handed to the factory when
     * an external configuration tracked object is built.
     */
    private final ObjectMapper jsonMapper;

    /**
     * Loads custom tags for a package; processPackages calls it only for packages whose pair is
     * created or updated.
     */
    private final CustomTagsRetriever customTagsRetriever;

    public CpiTrackedObjectTypeSynchronizationService(IntegrationPackageClient integrationPackageClient,
                                                      CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
                                                      CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
                                                      TrackedObjectDao trackedObjectDao, BlobStoreEntryDao blobStoreEntryDao,
                                                      CpiPackagesFilterService cpiPackagesFilterService,
                                                      RequestContextCreationService requestContextCreationService,
                                                      @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
                                                      CustomTagsRetriever customTagsRetriever) {
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
        this.requestContextCreationService = requestContextCreationService;
        this.jsonMapper = jsonMapper;
        this.customTagsRetriever = customTagsRetriever;
    }

    /**
     * Camel bean method: it reads the shared map and the agent from exchange headers and the
     * package pairs from the body. It returns nothing because its result is written into the
     * header map itself. Only pairs with a new version are queried, so deleted packages add no
     * entry. Artifacts are keyed by package name, and a later pair with the same name replaces an
     * earlier one.
     */
    public void getAllArtifactsFromPackages(@Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
                                            @Header("agent") Agent agent,
                                            @Body List<ObjectVersionsPair> packageObjectVersionsPairs) {
        log.debug("#getAllArtifactsFromPackages(Map<String, List<CpiArtifact>> packageNameToCpiArtifacts, Agent agent, List<ObjectVersionsPair> packageObjectVersionsPairs): {}, {}, size - {}",
            packageNameToCpiArtifacts, agent, CollectionUtils.size(packageObjectVersionsPairs)
        );
        // One request context is built up front and shared by all the parallel client calls below.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // Parallel threads write at the same time, so a ConcurrentHashMap collects the results;
        // that map rejects null values, so a client call returning null makes its put throw
        // NullPointerException.
        Map<String, List<CpiArtifact>> packageNameToCpiArtifactsForAggregation = new ConcurrentHashMap<>();
        packageObjectVersionsPairs
            .parallelStream()
            .map(ObjectVersionsPair::getNewVersionObject)
            .filter(Objects::nonNull)
            .forEach(newPackageVersion -> packageNameToCpiArtifactsForAggregation
                .put(newPackageVersion.getName(), cpiRuntimeArtifactClient
                    .getArtifactsByPackage(
                        requestContext,
                        newPackageVersion.getName(),
                        newPackageVersion.getDisplayedName(),
                        newPackageVersion.getExternalId()
                    )
                )
            );

        // Results are merged into the caller's map only after every call has finished. Keys
        // already present from other batches stay, and same-named packages are overwritten.
        packageNameToCpiArtifacts.putAll(packageNameToCpiArtifactsForAggregation);
    }

    /**
     * Builds the full change list for one object type. It reads the filter, loads the latest
     * stored versions, compares them with live data through processPackages or
     * processObjectsFromPackages, and then appends deletions. For artifact types, the map argument
     * must already hold an entry for each package that passes the filters, because
     * getArtifactsByPackageAndType reads it without a default.
     */
    public List<ObjectVersionsPair> prepareCpiObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        // Counts feed only the debug log. CollectionUtils.size returns 0 for a null list, so {A: 3
        // artifacts, B: null} gives {A=3, B=0} and a total of 3.
        Map<String, Integer> packageNameToCpiArtifactsCount = packageNameToCpiArtifacts.entrySet()
            .stream()
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    entry ->
                        CollectionUtils.size(entry.getValue())
                )
            );

        int totalCountOfCpiArtifacts = packageNameToCpiArtifactsCount.values()
            .stream()
            .mapToInt(Integer::intValue)
            .sum();

        log.debug("#prepareCpiObjectsForSync: agent={}, objectType={}, cpiTrackedObjectsSynchronizationFilter={}, packageNameToCpiArtifacts (count)={}, total count of CPI artifacts = {}",
            agent.getSystemId(), objectType, cpiTrackedObjectsSynchronizationFilter, packageNameToCpiArtifactsCount, totalCountOfCpiArtifacts
        );
        // Always true in this method; it is passed on to the DAO lookups and to the payload
        // comparison further down.
        boolean batchMode = true;

        // An empty collection means no restriction, because each check below treats an empty list
        // as matching everything. A null synchronization filter leaves all three empty.
        Set<String> packageTechnicalNamesToSynchronize = new HashSet<>();
        List<String> technicalNamesToSynchronize = new ArrayList<>();

        List<String> documentsTechnicalNamesToSynchronize = new ArrayList<>();

        if (cpiTrackedObjectsSynchronizationFilter != null) {
            // Skipping packages skips every type, since artifacts and documents are only reached
            // through their packages. An empty list is returned rather than null.
            if (cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(TrackedObjectType.PACKAGE) ||
                cpiTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                log.debug("preparing of CPI objects will be skipped for type {}: cpiTrackedObjectsSynchronizationFilter: {}",
                    objectType, cpiTrackedObjectsSynchronizationFilter
                );
                return new ArrayList<>();
            }
            packageTechnicalNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(TrackedObjectType.PACKAGE));
            // Names for document types go into their own list, so artifact name filtering and
            // document name filtering stay independent. For any other type the document list stays
            // empty and never restricts.
            if (!objectType.equals(TrackedObjectType.URL_DOCUMENT) && !objectType.equals(TrackedObjectType.FILE_DOCUMENT)) {
                technicalNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
            } else {
                documentsTechnicalNamesToSynchronize.addAll(cpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
            }
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(objectType))
            .isLastObjects(true)
            .build();
        // Latest stored versions of this type for this agent, with no deleted flag set in the
        // criteria. A record stays in the working list only if all four conditions below hold.
        // With artifact names [X] and package names [P], a record named X in package P is kept and
        // X in package Q is dropped. With both lists empty, only the exclude-prefix check applies.
        List<TrackedObject> allLastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);

        //keep in lastRegisteredVersions only the objects which should be processed.
        //The full list is used to find previously registered versions
        List<TrackedObject> lastRegisteredVersions = allLastRegisteredVersions
            .stream()
            .filter(trackedObject ->
                (CollectionUtils.isEmpty(technicalNamesToSynchronize) || technicalNamesToSynchronize.contains(trackedObject.getName()))
                    && (CollectionUtils.isEmpty(packageTechnicalNamesToSynchronize) || packageTechnicalNamesToSynchronize.contains(trackedObject.getSwcName()))
                    && (CollectionUtils.isEmpty(documentsTechnicalNamesToSynchronize) || documentsTechnicalNamesToSynchronize.contains(trackedObject.getName()))
                    && !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(trackedObject.getSwcName())
            )
            .collect(Collectors.toList());

        // Keyed by name over the unfiltered list, so an object outside the current filter still
        // finds its previous version and is not treated as created.
        Map<String, TrackedObject> allLastRegisteredVersionsMap = buildIdToObjectMap(allLastRegisteredVersions, TrackedObject::getName);

        // Names already handled for this type in an earlier pass. When the filter or its map is
        // absent, no names are excluded.
        Set<String> alreadySynchronizedObjectNames = cpiTrackedObjectsSynchronizationFilter != null
            && cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap() != null
            ? cpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap()
            .getOrDefault(objectType, new HashSet<>())
            : new HashSet<>();

        // The working map that buildObjectVersionsPair drains. Objects already synchronized are
        // left out of it, so they are never reported as deleted. Collectors.toMap throws
        // IllegalStateException if two kept records share a name.
        Map<String, TrackedObject> lastRegisteredVersionsMap = lastRegisteredVersions
            .stream()
            .filter(trackedObject -> !alreadySynchronizedObjectNames.contains(trackedObject.getName()))
            .collect(
                Collectors.toMap(
                    TrackedObject::getName,
                    Function.identity()
                )
            );

        log.debug("Agent {}, object type {}: count of existing objects {}",
            agent.getSystemId(), objectType, allLastRegisteredVersionsMap.size()
        );

        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        // Packages are compared with the live package list. Every other type is derived from
        // stored package records plus the pre-fetched artifact map or freshly fetched documents.
        if (TrackedObjectType.PACKAGE.equals(objectType)) {
            cttPreparedTrackedObjects.addAll(
                processPackages(
                    agent,
                    packageTechnicalNamesToSynchronize,
                    lastRegisteredVersionsMap,
                    allLastRegisteredVersionsMap,
                    batchMode
                )
            );
        } else {
            cttPreparedTrackedObjects.addAll(
                processObjectsFromPackages(
                    agent,
                    objectType,
                    packageTechnicalNamesToSynchronize,
                    documentsTechnicalNamesToSynchronize,
                    technicalNamesToSynchronize,
                    lastRegisteredVersionsMap,
                    allLastRegisteredVersionsMap,
                    packageNameToCpiArtifacts,
                    batchMode
                )
            );
        }

        // Must follow the processing above: anything still in the working map was not matched by a
        // live object and becomes a deletion pair.
        cttPreparedTrackedObjects.addAll(
            processDeletedObjects(lastRegisteredVersionsMap)
        );

        // These tallies are for the debug log only and do not change the returned list.
        MutableInt countOfNew = new MutableInt();
        MutableInt countOfUpdated = new MutableInt();
        MutableInt countOfDeleted = new MutableInt();
        MutableInt countOfNotUpdated = new MutableInt();

        cttPreparedTrackedObjects.forEach(pair -> {
                switch (pair.getType()) {
                    case OBJECT_IS_CREATED:
                        countOfNew.increment();
                        break;
                    case OBJECT_IS_UPDATED:
                        countOfUpdated.increment();
                        break;
                    case OBJECT_IS_DELETED:
                        countOfDeleted.increment();
                        break;
                    case OBJECT_IS_NOT_UPDATED:
                        countOfNotUpdated.increment();
                        break;
                    default:
                        break;
                }
            }
        );

        log.debug(
            "Agent {}, object type {}, count of prepared object pairs {}:\nnew: {}\nupdated: {}\ndeleted: {}\nnot updated: {}",
            agent.getSystemId(), objectType, cttPreparedTrackedObjects.size(), countOfNew, countOfUpdated, countOfDeleted, countOfNotUpdated
        );
        return cttPreparedTrackedObjects;
    }

    /**
     * Prepares pairs for the local resources of one parent artifact pair. Stored resources are
     * found by a name pattern built from the parent and kept only if their recorded parent type
     * matches. For a non-deleted parent, each resource in its artifact resources gets a tracked
     * object whose payload comes from objectModel. A failure on one resource is appended to
     * failedSynchronizationResults instead of stopping the loop. References are added to the
     * caller's artifactReferences set.
     */
    public List<ObjectVersionsPair> prepareCpiResourcesObjectsForSync(
        Agent agent,
        ObjectVersionsPair parentObjectVersionsPair,
        CpiObjectModel objectModel,
        List<CttObjectSynchronizationResult> failedSynchronizationResults,
        Set<ArtifactReference> artifactReferences
    ) {

        boolean batchMode = true;
        List<TrackedObjectType> cpiResourceObjectTypes = new ArrayList<>(getCpiLocalResourceTypes());
        cpiResourceObjectTypes.remove(TrackedObjectType.CPI_IFLOW_CONFIGURATION); //to remove duplication: it is a local resource type, but it has its own preparation flow
        // Created or updated parents use the new version; every other type falls back to the old
        // version. A pair built by processDeletedObjects, for example, has only an old version
        // set.
        TrackedObject parentTrackedObject = !OBJECT_IS_CREATED.equals(parentObjectVersionsPair.getType())
            && !OBJECT_IS_UPDATED.equals(parentObjectVersionsPair.getType())
            ? parentObjectVersionsPair.getOldVersionObject()
            : parentObjectVersionsPair.getNewVersionObject();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = createTrackedObjectSearchCriteriaForResources(parentTrackedObject, cpiResourceObjectTypes, agent);
        // A case-sensitive name search, then a parent type check on the additional data, so a
        // resource under another parent type that shares the name prefix is neither compared nor
        // deleted here.
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCaseSensitiveFilters(trackedObjectSearchCriteria, true)
            .stream()
            .filter(trackedObject ->
                parentTrackedObject.getObjectType().equals(trackedObject.getDeserializedAdditionalData().getParentObjectType())
            )
            .toList();
        // Keyed by external id, which is the key buildObjectVersionsPair matches on below. Matched
        // entries are removed, and the rest become deletions.
        Map<String, TrackedObject> lastRegisteredVersionsMap = buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

        List<ObjectVersionsPair> preparedResources = new ArrayList<>();

        // For a deleted parent no live resources are built, so every stored resource left in the
        // map is reported deleted below.
        if (!OBJECT_IS_DELETED.equals(parentObjectVersionsPair.getType())) {
            ArtifactResources artifactResources = parentObjectVersionsPair.getArtifactResources();
            if (artifactResources.getReferenceList() != null) {
                artifactReferences.addAll(artifactResources.getReferenceList());
            }
            List<ArtifactResource> resources = artifactResources.getResourceList();
            // Builds each resource's relative path, which serves as the lookup key into
            // objectModel and appears in error logs. Category SCRIPT, location script, name helper
            // and extension groovy give src/main/resources/script/helper.groovy. A FUNC_LIB
            // category uses the resource type instead of resources as the folder. Two resources
            // with the same path make Collectors.toMap throw IllegalStateException outside the
            // per-resource try.
            Map<String, ArtifactResource> filenameToResource =
                resources.stream()
                    .collect(
                        Collectors.toMap(
                            artifactResource -> {
                                StringBuilder resourcePathBuilder = new StringBuilder("src/main");
                                resourcePathBuilder.append("/").append(artifactResource.getResourceCategory().contains("FUNC_LIB") ? artifactResource.getResourceType() : "resources");
                                if (StringUtils.isNotEmpty(artifactResource.getResourceLocation())) {
                                    resourcePathBuilder.append("/").append(artifactResource.getResourceLocation());
                                }
                                resourcePathBuilder.append("/").append(artifactResource.getResourceName());
                                resourcePathBuilder.append(".").append(artifactResource.getResourceExtension());
                                return resourcePathBuilder.toString();
                            },
                            Function.identity()
                        )
                    );
            // Payloads for all paths are fetched in one call; a path missing from the returned map
            // is treated as a failure below.
            Map<String, byte[]> filenameToPayload = objectModel.getResources(filenameToResource.keySet());
            for (Map.Entry<String, ArtifactResource> entry : filenameToResource.entrySet()) {
                String filename = entry.getKey();
                ArtifactResource resource = entry.getValue();
                // Created with the parent's object type; the real type is set inside the try from
                // the resource category.
                TrackedObject resourceTrackedObject = CpiTrackedObjectsFactory.createResourceTrackedObject(
                    agent,
                    parentTrackedObject.getSwcName(),
                    parentTrackedObject,
                    resource,
                    null,
                    parentTrackedObject.getObjectType()
                );
                // Looked up before the try so the catch can report the previous version's group
                // id.
                TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(resourceTrackedObject.getExternalId());
                try {
                    // An unknown category throws here. Like a missing payload, it becomes a failed
                    // result, and the loop continues with the next resource.
                    TrackedObjectType trackedObjectType = determineTrackedObjectType(resource.getResourceCategory());
                    resourceTrackedObject.setObjectType(trackedObjectType);
                    // Function library resources record the parent's external id.
                    // serializeAdditionalData is called after the edit so the change is written
                    // back into the serialized form.
                    if (TrackedObjectType.CPI_FUNC_LIB.equals(trackedObjectType)) {
                        resourceTrackedObject.getDeserializedAdditionalData().setCpiFunctionLibrariesOid(parentTrackedObject.getExternalId());
                        resourceTrackedObject.serializeAdditionalData();
                    }
                    byte[] payload = filenameToPayload.get(filename);
                    if (payload != null) {
                        BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForResource(resource, payload, agent.getOrganizationId());
                        resourceTrackedObject.setPayloadId(payloadEntry.getId());
                        resourceTrackedObject.setPayloadEntry(payloadEntry);
                    } else {
                        throw new ApplicationException(String.format("Cannot find payload for %s", filename));
                    }
                    // Single-map overload: the lookup and the removal both happen on the
                    // external-id map.
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                        lastRegisteredVersionsMap,
                        resourceTrackedObject,
                        TrackedObject::getExternalId,
                        null,
                        batchMode
                    );
                    preparedResources.add(objectVersionsPair);
                } catch (Exception ex) {
                    log.debug(
                        "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}, file mane {}. Cause: {}",
                        resourceTrackedObject, lastRegisteredVersion, RegistryType.CLOUD_INTEGRATION.getTitle(),
                        agent, filename, ex
                    );
                    // The failure record uses the previous group id when a previous version exists
                    // and the new object's otherwise. It flags whether no previous version was
                    // known and stores the root cause message.
                    failedSynchronizationResults.add(
                        new CttObjectSynchronizationResult(
                            resourceTrackedObject.getId(),
                            null,
                            resourceTrackedObject.getName(),
                            resourceTrackedObject.getObjectType(),
                            lastRegisteredVersion != null ? lastRegisteredVersion.getGroupId() : resourceTrackedObject.getGroupId(),
                            lastRegisteredVersion == null,
                            false,
                            true,
                            ExceptionUtils.getRootCauseMessage(ex)
                        )
                    );
                }
            }
        }

        // Runs for deleted and live parents alike, turning unmatched stored resources into
        // deletion pairs.
        preparedResources.addAll(
            processDeletedObjects(lastRegisteredVersionsMap)
        );

        return preparedResources;
    }

    /**
     * Builds at most one configuration pair for an iFlow pair, plus deletion pairs for stored
     * configuration that no new one matched. Any exception during lookup or building is caught and
     * reported once in failedSynchronizationResults, so the returned list may then be empty or
     * partial.
     */
    public List<ObjectVersionsPair> prepareCpiExternalConfigurationObjectsForSync(
        Agent agent,
        ObjectVersionsPair iFlowObjectVersionsPair,
        List<CttObjectSynchronizationResult> failedSynchronizationResults,
        List<CpiExternalConfiguration> cpiExternalConfigurationList) {

        boolean batchMode = true;
        List<ObjectVersionsPair> externalConfigurationObjectVersionsPairs = new ArrayList<>();

        TrackedObject resourceTrackedObject = null;
        TrackedObject lastRegisteredVersion = null;
        // Deleted iFlow pairs carry only an old version, so the name is taken from there; all
        // other types need a new version.
        String iflowName = !OBJECT_IS_DELETED.equals(iFlowObjectVersionsPair.getType())
            ? iFlowObjectVersionsPair.getNewVersionObject().getName()
            : iFlowObjectVersionsPair.getOldVersionObject().getName();
        try {
            // The stored configuration's external id is built from the iFlow name followed by the
            // configuration type's string form, so each iFlow name maps to one id.
            List<String> externalConfigurationExternalIds = Collections.singletonList(
                init().append(iflowName).append(CPI_IFLOW_CONFIGURATION.toString()).build()
            );
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setExternalIds(externalConfigurationExternalIds);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(CPI_IFLOW_CONFIGURATION));
            trackedObjectSearchCriteria.setIsLastObjects(true);

            List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
            Map<String, TrackedObject> lastRegisteredVersionsMap = buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

            // With a deleted iFlow or no live configuration entries, nothing new is built. The
            // stored record, if there is one and it is not already flagged deleted, then becomes a
            // deletion pair.
            if (!OBJECT_IS_DELETED.equals(iFlowObjectVersionsPair.getType()) && CollectionUtils.isNotEmpty(cpiExternalConfigurationList)) {
                resourceTrackedObject = CpiTrackedObjectsFactory.createExternalConfigurationTrackedObject(
                    agent,
                    iFlowObjectVersionsPair.getNewVersionObject(),
                    cpiExternalConfigurationList,
                    jsonMapper
                );

                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                    lastRegisteredVersionsMap,
                    resourceTrackedObject,
                    TrackedObject::getExternalId,
                    null,
                    batchMode
                );
                // Kept for the catch block; it stays null when the configuration is new.
                lastRegisteredVersion = objectVersionsPair.getOldVersionObject();
                externalConfigurationObjectVersionsPairs.add(objectVersionsPair);
            }
            externalConfigurationObjectVersionsPairs.addAll(
                processDeletedObjects(lastRegisteredVersionsMap)
            );
        } catch (Exception ex) {
            log.error(
                "Couldn't synchronize the CPI IFlow Configuration object for iFlow {}. Cause: {}",
                iflowName,
                ex
            );
            // The name is rebuilt from the iFlow name because the tracked object may never have
            // been created. The nested conditionals pick the old group id first, then the new one,
            // then null.
            failedSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    resourceTrackedObject != null ? resourceTrackedObject.getId() : null,
                    null,
                    TrackedObject.buildNameForIFlowConfiguration(iflowName),
                    CPI_IFLOW_CONFIGURATION,
                    lastRegisteredVersion != null
                        ? lastRegisteredVersion.getGroupId()
                        : resourceTrackedObject != null
                        ? resourceTrackedObject.getGroupId()
                        : null,
                    lastRegisteredVersion == null,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                )
            );
        }

        return externalConfigurationObjectVersionsPairs;
    }

    /**
     * Compares the live package list with stored packages by name. A package must pass the name
     * list, when one is given, and the exclude-prefix check. Every remaining package gets a pair,
     * and custom tags are fetched only for created or updated ones.
     */
    private List<ObjectVersionsPair> processPackages(
        Agent agent,
        Set<String> packageTechnicalNamesToSynchronize,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        List<IntegrationPackage> integrationPackages = integrationPackageClient
            .getIntegrationPackages(requestContextCreationService.createRequestContext(agent), null);

        for (IntegrationPackage integrationPackage : integrationPackages) {
            if (CollectionUtils.isNotEmpty(packageTechnicalNamesToSynchronize) && !packageTechnicalNamesToSynchronize.contains(integrationPackage.getTechnicalName())) {
                log.debug("Package {} will not be synchronized because its name not in the list: {}",
                    integrationPackage.getTechnicalName(), packageTechnicalNamesToSynchronize
                );
                continue;
            }
            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(integrationPackage.getTechnicalName())) {
                log.debug(
                    "Package {} will not be synchronized because its name satisfies to irt.config.exclude-package-prefixes list: {}",
                    integrationPackage.getTechnicalName(), cpiPackagesFilterService.getExcludePackagePrefixes()
                );
                continue;
            }

            TrackedObject packageObject = CpiTrackedObjectsFactory.createTrackedObjectForPackage(
                agent,
                integrationPackage
            );

            // Looked up in the full stored map but removed from the working map, so a matched
            // package is not reported deleted.
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                allLastRegisteredVersionsMap,
                lastRegisteredVersionsMap,
                packageObject,
                TrackedObject::getName,
                null,
                batchMode
            );

            if (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED) ||
                objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED)) {

                // The tags are set on the same object the pair holds, so they travel with the
                // pair. Packages that are neither created nor updated keep whatever the factory
                // gave them.
                packageObject.getDeserializedAdditionalData().setCustomTags(
                    customTagsRetriever.getCustomTags(integrationPackage.getTechnicalName(), agent)
                );
            }
            cttPreparedTrackedObjects.add(objectVersionsPair);
        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Dispatches by type to artifact or document preparation. Both work from stored package
     * records rather than live packages: the latest non-deleted packages of this agent, then
     * narrowed by filterPackages.
     */
    private List<ObjectVersionsPair> processObjectsFromPackages(
        Agent agent,
        TrackedObjectType objectType,
        Set<String> packageTechnicalNamesToSynchronize,
        List<String> documentsTechnicalNamesToSynchronize,
        List<String> technicalNamesToSynchronize,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .isLastObjects(true)
            .isDeleted(false)
            .build();

        List<TrackedObject> foundIntegrationPackages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> filteredIntegrationPackages = filterPackages(foundIntegrationPackages, packageTechnicalNamesToSynchronize);

        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        // Types outside the two groups, including PACKAGE, which the caller handles itself, raise
        // IllegalArgumentException.
        switch (objectType) {
            case CPI_IFLOW, VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES -> {
                cttPreparedTrackedObjects.addAll(
                    prepareArtifactsForSync(
                        agent,
                        filteredIntegrationPackages,
                        objectType,
                        lastRegisteredVersionsMap,
                        allLastRegisteredVersionsMap,
                        packageNameToCpiArtifacts,
                        technicalNamesToSynchronize,
                        batchMode
                    )
                );
            }
            case FILE_DOCUMENT, URL_DOCUMENT -> {
                cttPreparedTrackedObjects.addAll(
                    prepareDocumentsForSync(
                        agent,
                        filteredIntegrationPackages,
                        objectType,
                        lastRegisteredVersionsMap,
                        allLastRegisteredVersionsMap,
                        documentsTechnicalNamesToSynchronize,
                        batchMode
                    )
                );
            }
            default -> throw new IllegalArgumentException("Unexpected object type " + objectType);
        }
        return cttPreparedTrackedObjects;
    }

    /**
     * Applies the same two package checks as processPackages, but to stored records and by their
     * name. Order is kept.
     */
    private List<TrackedObject> filterPackages(
        List<TrackedObject> integrationPackages,
        Set<String> packageTechnicalNamesToSynchronize
    ) {
        List<TrackedObject> packageTrackedObjectsToProcess = new ArrayList<>();
        for (TrackedObject packageTrackedObject : integrationPackages) {
            if (CollectionUtils.isNotEmpty(packageTechnicalNamesToSynchronize) && !packageTechnicalNamesToSynchronize.contains(packageTrackedObject.getName())) {
                log.debug(
                    "Package {} will not be synchronized because its name not in the list: {}",
                    packageTrackedObject.getName(),
                    packageTechnicalNamesToSynchronize
                );
                continue;
            }
            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(packageTrackedObject.getName())) {
                log.debug(
                    "Package {} will not be synchronized because its name satisfies to irt.config.exclude-package-prefixes list: {}",
                    packageTrackedObject.getName(), cpiPackagesFilterService.getExcludePackagePrefixes()
                );
                continue;
            }
            packageTrackedObjectsToProcess.add(packageTrackedObject);
        }
        return packageTrackedObjectsToProcess;
    }

    /**
     * Turns every entry left in a working map into a deletion pair, except records already flagged
     * deleted, so a deletion is not emitted twice across runs. Only the old version, the package
     * external id from its additional data and the type are set.
     */
    private List<ObjectVersionsPair> processDeletedObjects(Map<String, TrackedObject> lastRegisteredVersionsMap) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setExternalPackageId(
                    trackedObject.getDeserializedAdditionalData().getPackageExternalId()
                );
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }
        return cttPreparedTrackedObjects;
    }

    /**
     * Selects artifacts of one type by comparing the enum name with the artifact's type string. It
     * needs an entry for the package name, because the list returned by get is used directly.
     */
    private List<CpiArtifact> getArtifactsByPackageAndType(
        String packageTechnicalName,
        TrackedObjectType objectType,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts
    ) {
        List<CpiArtifact> cpiArtifacts = packageNameToCpiArtifacts.get(packageTechnicalName);
        return cpiArtifacts.stream()
            .filter(cpiArtifact -> objectType.name().equals(cpiArtifact.getTrackedObjectType()))
            .collect(Collectors.toList());
    }

    /**
     * For each stored package, pairs every live artifact of the requested type whose technical
     * name passes the name list. Each artifact is matched by name against all stored versions,
     * which drains the working map. The package's external id is stored on the pair.
     */
    private List<ObjectVersionsPair> prepareArtifactsForSync(
        Agent agent,
        List<TrackedObject> packageTrackedObjects,
        TrackedObjectType artifactType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts,
        List<String> technicalNamesToSynchronize,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        packageTrackedObjects.forEach(integrationPackage -> {
            List<CpiArtifact> artifactsByPackages = getArtifactsByPackageAndType(integrationPackage.getName(), artifactType, packageNameToCpiArtifacts);
            for (CpiArtifact artifact : artifactsByPackages) {
                if (CollectionUtils.isNotEmpty(technicalNamesToSynchronize) && !technicalNamesToSynchronize.contains(artifact.getTechnicalName())) {
                    log.debug(
                        "Artifact {} will not be synchronized because its name not in the list: {}",
                        artifact.getTechnicalName(),
                        technicalNamesToSynchronize
                    );
                    continue;
                }
                TrackedObject newTrackedObjectVersion = CpiTrackedObjectsFactory.createTrackedObjectForArtifact(agent, integrationPackage, artifact);
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                    allLastRegisteredVersionsMap,
                    lastRegisteredVersionsMap,
                    newTrackedObjectVersion,
                    TrackedObject::getName,
                    integrationPackage.getExternalId(),
                    batchMode
                );
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        });
        return cttPreparedTrackedObjects;
    }

    /**
     * Follows the same flow as prepareArtifactsForSync, but documents are fetched here per package
     * and type rather than read from the pre-fetched map. A package with no documents yields no
     * pairs.
     */
    private List<ObjectVersionsPair> prepareDocumentsForSync(
        Agent agent,
        List<TrackedObject> packageTrackedObjects,
        TrackedObjectType documentType,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        List<String> documentsTechnicalNamesToSynchronize,
        boolean batchMode
    ) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        Map<String, List<CpiIntegrationDocument>> packageNameToDocumentsOfCurrentType = loadAllDocumentsFromPackagesByDocumentType(
            agent,
            documentType,
            packageTrackedObjects
        );

        packageTrackedObjects.forEach(
            integrationPackage -> {
                List<CpiIntegrationDocument> documents = packageNameToDocumentsOfCurrentType.getOrDefault(integrationPackage.getName(), new ArrayList<>());
                for (CpiIntegrationDocument document : documents) {
                    if (CollectionUtils.isNotEmpty(documentsTechnicalNamesToSynchronize) && !documentsTechnicalNamesToSynchronize.contains(document.getTechnicalName())) {
                        log.debug(
                            "Document {} will not be synchronized because its name not in the list: {}",
                            document.getTechnicalName(),
                            documentsTechnicalNamesToSynchronize
                        );
                        continue;
                    }
                    TrackedObject newTrackedObjectVersion = CpiTrackedObjectsFactory.createTrackedObjectForDocument(agent, integrationPackage, document);
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(
                        allLastRegisteredVersionsMap,
                        lastRegisteredVersionsMap,
                        newTrackedObjectVersion,
                        TrackedObject::getName,
                        integrationPackage.getExternalId(),
                        batchMode
                    );
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
        );
        return cttPreparedTrackedObjects;
    }

    /**
     * Fetches documents of one type for each package in parallel, with one shared request context.
     * Null package entries are skipped. Package name, displayed name and external id come from the
     * stored record and its additional data. Results go into a ConcurrentHashMap and are copied to
     * a plain HashMap on return.
     */
    private Map<String, List<CpiIntegrationDocument>> loadAllDocumentsFromPackagesByDocumentType(
        Agent agent,
        TrackedObjectType documentType,
        List<TrackedObject> integrationPackages
    ) {
        log.debug("#getAllDocumentsFromPackages: agent={}, documentType={}, countOfPackages={}",
            agent.getSystemId(), documentType, CollectionUtils.size(integrationPackages)
        );
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        Map<String, List<CpiIntegrationDocument>> packageNameToCpiArtifactsForAggregation = new ConcurrentHashMap<>();
        integrationPackages
            .parallelStream()
            .filter(Objects::nonNull)
            .forEach(integrationPackage -> packageNameToCpiArtifactsForAggregation
                .put(
                    integrationPackage.getName(), cpiIntegrationDocumentClient
                        .getDocumentsByPackage(
                            requestContext,
                            integrationPackage.getName(),
                            integrationPackage.getDeserializedAdditionalData().getPackageDisplayedName(),
                            integrationPackage.getDeserializedAdditionalData().getPackageExternalId(),
                            documentType.name()
                        )
                )
            );
        return new HashMap<>(packageNameToCpiArtifactsForAggregation);
    }

    /**
     * Overload for callers with a single map, where the stored version lookup and the removal use
     * the same map.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        Function<TrackedObject, String> keyFetcher,
        String externalId,
        boolean batchMode
    ) {
        return buildObjectVersionsPair(
            lastRegisteredVersionsMap,
            lastRegisteredVersionsMap,
            newTrackedObjectVersion,
            keyFetcher,
            externalId,
            batchMode
        );
    }

    /**
     * Sets the new version and package id, then looks the key up in the full map. On a hit, the
     * key is removed from the working map and the old version is set. Resource types count as
     * updated by payload comparison, others when the new last change date is strictly later:
     * stored 10:00 and live 10:05 gives updated, while equal times set no type here. On a miss the
     * pair is created.
     */
    private ObjectVersionsPair buildObjectVersionsPair(
        Map<String, TrackedObject> allLastRegisteredVersionsMap,
        Map<String, TrackedObject> lastRegisteredVersionsMap,
        TrackedObject newTrackedObjectVersion,
        Function<TrackedObject, String> keyFetcher,
        String externalId,
        boolean batchMode
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        objectVersionsPair.setExternalPackageId(externalId);
        String key = keyFetcher.apply(newTrackedObjectVersion);
        if (allLastRegisteredVersionsMap.containsKey(key)) {
            TrackedObject lastRegisteredVersion = allLastRegisteredVersionsMap.get(key);
            lastRegisteredVersionsMap.remove(key);
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            if (getCpiLocalResourceTypes().contains(newTrackedObjectVersion.getObjectType())) {
                if (checkIfCpiResourcesHasNewerVersion(lastRegisteredVersion, newTrackedObjectVersion, batchMode)) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            } else if (newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    /**
     * Reports a resource as changed when the payload bytes differ, when the stored version is
     * flagged deleted, when the stored version is Draft and the new one is not, or when the
     * package name differs. Identical bytes with stored version Draft and new version 1.0.3 give
     * true. An IOException in this block is rethrown as ApplicationException.
     */
    private boolean checkIfCpiResourcesHasNewerVersion(
        TrackedObject lastRegisteredVersion,
        TrackedObject newTrackedObjectVersion,
        boolean batchMode
    ) {
        try {
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao
                .getByIdAndOrganizationId(lastRegisteredVersion.getPayloadId(), lastRegisteredVersion.getOrganizationId(), batchMode);
            // Each side is decompressed when flagged compressed, so a compressed copy and a plain
            // copy of the same content still compare equal.
            boolean equals = compareVersionsWhileSync(
                lastRegisteredObjectVersionPayload.isCompressed()
                    ? decompress(lastRegisteredObjectVersionPayload.getPayload())
                    : lastRegisteredObjectVersionPayload.getPayload(),
                newTrackedObjectVersion.getPayloadEntry().isCompressed()
                    ? decompress(newTrackedObjectVersion.getPayloadEntry().getPayload())
                    : newTrackedObjectVersion.getPayloadEntry().getPayload()
            );

            return !equals
                || lastRegisteredVersion.isDeleted()
                || ("Draft".equals(lastRegisteredVersion.getVersion()) && !"Draft".equals(newTrackedObjectVersion.getVersion()))
                || !Objects.equals(lastRegisteredVersion.getSwcName(), newTrackedObjectVersion.getSwcName());
        } catch (IOException ex) {
            log.debug("Cannot checkIfCpiResourcesHasNewerVersion: ", ex);
            throw new ApplicationException("Cannot checkIfCpiResourcesHasNewerVersion: ", ex);
        }
    }

    /**
     * Byte-for-byte equality; two null arrays count as equal, one null does not.
     */
    private boolean compareVersionsWhileSync(byte[] lastRegisteredDirectoryObjectVersionPayload, byte[] serializedDirectoryState) {
        return Arrays.equals(lastRegisteredDirectoryObjectVersionPayload, serializedDirectoryState);
    }

    /**
     * Substring matching makes the order matter: IMPORTED_ARCHIVE is checked before ARCHIVE, which
     * it contains, so such a category gives CPI_IMPORTED_ARCHIVE rather than ARCHIVE. A category
     * that matches none throws ApplicationException.
     */
    private TrackedObjectType determineTrackedObjectType(String resourceCategory) {
        if (resourceCategory.contains("IMPORTED_ARCHIVE")) {
            return TrackedObjectType.CPI_IMPORTED_ARCHIVE;
        }
        if (resourceCategory.contains("MAPPING")) {
            return TrackedObjectType.MAPPING;
        }
        if (resourceCategory.contains("SCRIPT")) {
            return TrackedObjectType.SCRIPT;
        }
        if (resourceCategory.contains("ARCHIVE")) {
            return TrackedObjectType.ARCHIVE;
        }
        if (resourceCategory.contains("SCHEMA")) {
            return TrackedObjectType.SCHEMA;
        }
        if (resourceCategory.contains("FUNC_LIB")) {
            return TrackedObjectType.CPI_FUNC_LIB;
        }
        throw new ApplicationException(String.format("Cannot define Tracked Object Type for %s", resourceCategory));
    }

    /**
     * Latest resources of the given types for this agent whose name matches the parent name, a bar
     * and a trailing %. The doubled percent sign in the format yields a literal %, so parent
     * OrderFlow gives OrderFlow|%. wrapParams runs on the filter before it is attached.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteriaForResources(
        TrackedObject parentTrackedObject, List<TrackedObjectType> trackedObjectTypes, Agent agent
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(trackedObjectTypes);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        TrackedObjectFilter trackedObjectFilter = new TrackedObjectFilter(agent.getOrganizationId());
        trackedObjectFilter.setName(format("%s|%%", parentTrackedObject.getName()));
        trackedObjectFilter.wrapParams();
        trackedObjectSearchCriteria.setTrackedObjectFilter(trackedObjectFilter);
        return trackedObjectSearchCriteria;
    }
}
