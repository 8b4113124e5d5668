/*
 * Maintains parent–child links between one agent's CPI tracked objects after a synchronization
 * run. It links packages to their main objects, and links objects that can reference external
 * resources to those resources. The public entry point chooses between two paths: a full rebuild
 * over all latest, non-deleted objects, or an incremental pass over only the objects the
 * synchronization result reports as created or updated. Both paths pass one shared set of
 * processed links through every step. The steps in this class add each link they confirm and
 * persist only the ones not already stored. The full rebuild then deletes stored links that are
 * missing from that set, but only when both ends are in scope. Matching against external resources
 * is delegated to CpiExternalResourcesLinker, through a context built here from one batch of
 * lookups.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.dto.CpiExternalResourcesLinkingContext;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils.createInterfaceDeterminationCriteria;
import static com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils.createLinkingCriteriaForStringParameters;
import static com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils.createReceiverDeterminationCriteria;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.collections4.SetUtils.difference;
import static org.apache.commons.collections4.SetUtils.union;
import static org.apache.commons.lang3.StringUtils.isNoneBlank;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiTrackedObjectsLinkingService {

    private final TrackedObjectDao trackedObjectDao;
    /**
     * Does the per-object matching against external resources; this class only prepares the shared
     * context and reports the counter the linker fills.
     */
    private final CpiExternalResourcesLinker cpiExternalResourcesLinker;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Runs in one Spring transaction, so if a runtime exception escapes, links added or deleted by
     * every step roll back together. The warnings list and the set of processed iFlow links are
     * not read here; they are handed down to the external-resource linking step.
     */
    @Transactional
    public void buildLinksBetweenTrackedObjects(
        CttSynchronizationResult synchronizationResult,
        Agent agent, List<String> linkingObjectsWarnings,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks
    ) {
        // Fixed to true, and every DAO call below receives this value unchanged.
        boolean batchMode = true;

        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks;
        // A forced rebuild re-derives the links of all latest objects of the agent and deletes
        // stale ones. Otherwise only objects named in the result are linked, and this class
        // deletes no link on that path.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            processedTrackedObjectLinks = updateLinksBetweenAllLatestObjects(
                agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks, batchMode
            );
        } else {
            processedTrackedObjectLinks = updateLinksBetweenChangedLatestObjects(
                synchronizationResult, agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks, batchMode
            );
        }

        // The size counts every link confirmed in this run, both those already stored and those
        // newly added.
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    /**
     * Incremental path. For each reported object type it reloads the latest, non-deleted versions
     * of the created and updated ids and links them with their packages, while collecting objects
     * whose type can reference external resources. After the loop, all collected objects are
     * linked to external resources in one pass. Finally, parents that pointed at superseded
     * resource versions get links to the new versions.
     */
    private Set<TrackedObjectToTrackedObjectLink> updateLinksBetweenChangedLatestObjects(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        List<String> linkingObjectsWarnings,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        boolean batchMode
    ) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        List<TrackedObject> trackedObjectsWhichCanHaveExternalResources = new ArrayList<>();

        // The map key is used only in log messages; every type decision below uses
        // resultItem.getObjectType().
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();

            // Local resource types are skipped entirely and never reach any linking step.
            if (TrackedObjectType.getCpiLocalResourceTypes().contains(resultItem.getObjectType())) {
                continue;
            }
            // CollectionUtils.isEmpty treats null like an empty list, so a type with neither
            // created nor updated ids costs no query.
            if (isEmpty(resultItem.getCreatedObjectIds()) && isEmpty(resultItem.getUpdatedObjectIds())) {
                log.debug("No objects of type {} were created or updated, skipping current step", objectType);
                continue;
            }
            // Created ids are taken as they are, while updated entries are pairs whose right
            // element is used. For example, created [a] with updated [(x, b)] gives [a, b].
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));

            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            // Because the search keeps only latest, non-deleted objects, ids that were since
            // superseded or deleted simply drop out of changedTrackedObjects.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(resultItem.getObjectType()));
            trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);

            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria, batchMode
            );

            // Called for every type, but it writes links only for PACKAGE and CPI main object
            // types; any other type just logs a count of zero.
            updateCpiLinksBetweenPackageAndItsChildren(agent, resultItem.getObjectType(), changedTrackedObjects,
                                                       processedTrackedObjectLinks, batchMode);
            // Collected across all types so that the expensive context for external-resource
            // linking is built only once.
            if (TrackedObjectType.getCpiObjectTypesHavingExternalResources().contains(resultItem.getObjectType())) {
                trackedObjectsWhichCanHaveExternalResources.addAll(changedTrackedObjects);
            }
        }

        // Fresh empty id sets are passed because on this path nothing reads them afterwards; no
        // deletion follows.
        updateCpiLinksBetweenChangedParentObjectsAndExternalResources(
            processedTrackedObjectLinks, new HashSet<>(), new HashSet<>(), linkingObjectsWarnings,
            trackedObjectsWhichCanHaveExternalResources,
            processedIFlowToAdditionalObjectLinks, agent, batchMode
        );

        // Must run after the external-resource pass, because its duplicate check reads the shared
        // processed set filled by the earlier steps.
        updateCpiLinksBetweenChangedExternalResourcesAndLatestParentObjects(
            synchronizationResult, agent, processedTrackedObjectLinks, batchMode
        );

        return processedTrackedObjectLinks;
    }

    /**
     * Full-rebuild path. It reloads every latest, non-deleted main object of the agent, type by
     * type, relinks each type to its packages and deletes stale package links, then relinks all
     * objects that can have external resources and deletes stale resource links.
     */
    private Set<TrackedObjectToTrackedObjectLink> updateLinksBetweenAllLatestObjects(
        Agent agent, List<String> linkingObjectsWarnings,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        boolean batchMode
    ) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();

        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .objectTypes(Collections.singletonList(PACKAGE))
            .agentId(agent.getId())
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        // Package ids are loaded once and reused as part of the deletion scope for every main
        // type.
        Set<String> packageIds = trackedObjectDao
            .searchByCriteria(searchCriteria, batchMode)
            .stream()
            .map(TrackedObject::getId)
            .collect(Collectors.toSet());

        List<TrackedObject> trackedObjectsWhichCanHaveExternalResources = new ArrayList<>();
        // One query per main type, so each list passed below holds a single type; the callee
        // relies on this when it reads the type from the first element.
        for (TrackedObjectType objectType : TrackedObjectType.getCpiMainObjectTypes()) {
            searchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .objectTypes(Collections.singletonList(objectType))
                .agentId(agent.getId())
                .isLastObjects(true)
                .isDeleted(false)
                .build();
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
            updateLinksBetweenCpiMainObjectTypeObjectsAndPackages(agent, trackedObjects, processedTrackedObjectLinks, packageIds, batchMode);
            if (TrackedObjectType.getCpiObjectTypesHavingExternalResources().contains(objectType)) {
                trackedObjectsWhichCanHaveExternalResources.addAll(trackedObjects);
            }
        }
        // Runs after every package link has been confirmed, so the shared processed set already
        // holds them when stale links are computed.
        updateLinksBetweenParentObjectsAndExternalResources(
            agent, trackedObjectsWhichCanHaveExternalResources, processedTrackedObjectLinks, linkingObjectsWarnings,
            processedIFlowToAdditionalObjectLinks, batchMode
        );
        return processedTrackedObjectLinks;
    }

    /**
     * Links packages and main objects from whichever side changed. For packages, children are
     * found whose swcName equals the package name; for main objects, packages are found whose name
     * equals the object's swcName. Each matching link is added to the processed set, and only
     * links not already stored are persisted and counted.
     */
    private void updateCpiLinksBetweenPackageAndItsChildren(Agent agent,
                                                            TrackedObjectType trackedObjectType,
                                                            List<TrackedObject> changedTrackedObjects,
                                                            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                                            boolean batchMode) {
        List<String> changedTrackedObjectIds = getValuesList(changedTrackedObjects, TrackedObject::getId);
        int newLinksCounter = 0;

        if (PACKAGE.equals(trackedObjectType)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            // Children refer to their package by name through swcName, so the changed packages'
            // names serve as the filter.
            trackedObjectSearchCriteria.setSwcNames(getValuesList(changedTrackedObjects, TrackedObject::getName));
            trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiMainObjectTypes());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria, batchMode
            );
            // Groups the children by swcName so that each package below can fetch its own children
            // with a single lookup.
            Map<String, List<TrackedObject>> packageNameToChildTrackedObjects = buildMultiValueMapFromList(
                childTrackedObjects, TrackedObject::getSwcName, TrackedObject::getSelf
            );

            // Stored links for all changed packages are loaded in one query and reduced to parent
            // id → child ids.
            List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
                changedTrackedObjectIds,
                batchMode
            );
            Map<String, List<String>> parentIdToChildIds = buildMultiValueMapFromList(
                trackedObjectToTrackedObjectLinks,
                TrackedObjectToTrackedObjectLink::getParentId,
                TrackedObjectToTrackedObjectLink::getChildId
            );

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                List<TrackedObject> childTrackedObjectsFromOnePackage = packageNameToChildTrackedObjects.get(changedTrackedObject.getName());
                // A package with no latest children is logged and skipped; no existing link is
                // touched here.
                if (CollectionUtils.isEmpty(childTrackedObjectsFromOnePackage)) {
                    log.warn("{}: Couldn't find child objects with package name {}", trackedObjectType, changedTrackedObject.getName());
                    continue;
                }

                // getOrDefault supplies an empty list when the package has no stored links, so
                // every child is then treated as new.
                List<String> alreadyLinkedChildIds = parentIdToChildIds.getOrDefault(changedTrackedObject.getId(), new ArrayList<>());

                for (TrackedObject childTrackedObject : childTrackedObjectsFromOnePackage) {
                    TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                        changedTrackedObject.getId(),
                        childTrackedObject.getId()
                    );
                    // Added before the existence check, so links that are already stored also
                    // count as processed and are not removed by deleteOldLinks.
                    processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                    if (!alreadyLinkedChildIds.contains(childTrackedObject.getId())) {
                        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                        newLinksCounter++;
                    }
                }
            }
        } else if (TrackedObjectType.getCpiMainObjectTypes().contains(trackedObjectType)) {
            Set<String> swcNames = getValuesSet(changedTrackedObjects, TrackedObject::getSwcName);
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(swcNames));
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(PACKAGE));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria, batchMode
            );

            Map<String, TrackedObject> packageNameToPackageTrackedObject = buildIdToObjectMap(
                packageTrackedObjects, TrackedObject::getName
            );

            // Stored links in which the changed objects are children; the contains check below
            // relies on the link type's equals and hashCode.
            Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = new HashSet<>(
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(changedTrackedObjectIds, batchMode)
            );

            for (TrackedObject changedTrackedObject : changedTrackedObjects) {
                TrackedObject packageTrackedObject = packageNameToPackageTrackedObject.get(changedTrackedObject.getSwcName());
                // When no latest, non-deleted package has that name, a warning is logged and the
                // object gets no package link.
                if (packageTrackedObject == null) {
                    log.warn("{}: Couldn't find package with name {}", trackedObjectType, changedTrackedObject.getSwcName());
                    continue;
                }
                TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink(
                    packageTrackedObject.getId(),
                    changedTrackedObject.getId()
                );
                processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
                // Example: object X with swcName "P", where the package named P has id p1, yields
                // the link (p1, X). It is written only if (p1, X) is not among the stored links.
                if (!trackedObjectToTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
                    trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
                    newLinksCounter++;
                }
            }
        }
        // The counter covers only links newly persisted in this call, not links already stored.
        log.debug("{} new links were added during {} objects linking for CPI", newLinksCounter, trackedObjectType.getTitle());
    }

    /**
     * Builds one context for the whole batch, then hands each object to the linker. Because the
     * context's counter is shared across objects, the logged number is the total for the batch.
     */
    private void updateCpiLinksBetweenChangedParentObjectsAndExternalResources(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedObjects,
        Set<String> idsOfProcessedExternalResources,
        List<String> linkingObjectsWarnings,
        List<TrackedObject> changedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        Agent agent,
        boolean batchMode
    ) {
        CpiExternalResourcesLinkingContext cpiExternalResourcesLinkingContext = initExternalResourcesLinkingContext(
            processedTrackedObjectLinks, idsOfProcessedObjects, idsOfProcessedExternalResources,
            linkingObjectsWarnings, changedTrackedObjects, agent, batchMode
        );
        for (TrackedObject trackedObject : changedTrackedObjects) {
            cpiExternalResourcesLinker.createLinks(
                trackedObject, cpiExternalResourcesLinkingContext, processedIFlowToAdditionalObjectLinks, batchMode
            );
        }
        log.debug("{} new links were added between objects and external resources", cpiExternalResourcesLinkingContext.getNewLinksCounter());
    }

    /**
     * Loads every latest, non-deleted object of the kinds a parent can point to and splits them
     * into the lists the linker consumes. It also collects the stored links touching the changed
     * objects and bundles everything, including the caller's mutable sets, into one context.
     */
    private CpiExternalResourcesLinkingContext initExternalResourcesLinkingContext(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedObjects,
        Set<String> idsOfProcessedExternalResources,
        List<String> linkingObjectsWarnings,
        List<TrackedObject> changedTrackedObjects,
        Agent agent,
        boolean batchMode
    ) {
        // Four groups of types are combined so that all candidate resources come back from a
        // single search.
        List<TrackedObjectType> trackedObjectTypes = new ArrayList<>();
        trackedObjectTypes.addAll(TrackedObjectType.getCpiExternalResourcesTypes());
        trackedObjectTypes.addAll(TrackedObjectType.getPartnerDirectoryParameterObjectTypes());
        trackedObjectTypes.addAll(TrackedObjectType.getSecurityContentObjectTypes());
        trackedObjectTypes.add(CLOUD_B2B_SCENARIO);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(trackedObjectTypes)
            .isDeleted(false)
            .isLastObjects(true)
            .build();
        List<TrackedObject> externalResources = trackedObjectDao.searchByCriteria(
            trackedObjectSearchCriteria, batchMode
        );

        // Every fetched resource id is added to the caller's set, whether or not anything links to
        // it. The full rebuild later uses this set as part of its deletion scope.
        idsOfProcessedExternalResources.addAll(externalResources.stream().map(TrackedObject::getId).collect(Collectors.toSet()));

        // Stored links in which a changed object is either parent or child are merged into one
        // set, so a link found in both directions appears only once.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
                changedTrackedObjects.stream().map(TrackedObject::getId).toList(), batchMode
            )
        );
        existentTrackedObjectLinks.addAll(
            new HashSet<>(
                trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
                    changedTrackedObjects.stream().map(TrackedObject::getId).toList(), batchMode
                )
            )
        );

        List<TrackedObject> interfaceDeterminationTrackedObjects = externalResources.stream()
            .filter(createInterfaceDeterminationCriteria())
            .toList();
        log.debug("#initExternalResourcesLinkingContext, found {} interfaceDeterminationTrackedObjects", interfaceDeterminationTrackedObjects.size());

        // Receiver determinations are kept only if they carry at least one embedded interface
        // determination URL.
        List<TrackedObject> receiverDeterminationObjectsWithEmbeddedInterfaces = externalResources.stream()
            .filter(createReceiverDeterminationCriteria())
            .filter(trackedObject -> isNotEmpty(trackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()))
            .toList();
        log.debug("#initExternalResourcesLinkingContext, found {} receiverDeterminationObjectsWithEmbeddedInterfaces", receiverDeterminationObjectsWithEmbeddedInterfaces.size());

        // Security content is selected by registry type, unlike the other lists, which are
        // selected by object type or by a criteria predicate.
        List<TrackedObject> securityContentObjects = externalResources.stream()
            .filter(trackedObject -> trackedObject.getRegistryType() == RegistryType.SECURITY_CONTENT)
            .toList();
        log.debug("#initExternalResourcesLinkingContext, found {} securityContentObjects", securityContentObjects.size());

        List<TrackedObject> b2bScenarioObjects = externalResources.stream()
            .filter(trackedObject -> trackedObject.getObjectType() == CLOUD_B2B_SCENARIO)
            .toList();
        log.debug("#initExternalResourcesLinkingContext, found {} b2bScenarioObjects", b2bScenarioObjects.size());

        List<TrackedObject> stringParameters = externalResources.stream()
            .filter(createLinkingCriteriaForStringParameters())
            .toList();
        // The per-type counts are computed only for the debug log.
        Map<TrackedObjectType, Long> stringTypesToObjectCount = stringParameters.stream()
            .collect(Collectors.groupingBy(TrackedObject::getObjectType, Collectors.counting()));
        log.debug("#initExternalResourcesLinkingContext, found {} stringTypesToObjectCount", stringTypesToObjectCount);
        List<String> payloadIdsOfEligibleStringParametersForLinking = stringParameters.stream()
            .map(TrackedObject::getPayloadId).toList();
        // String parameter values are fetched from the blob store in one query, keyed by the
        // parameters' payload ids.
        List<BlobStoreEntry> stringParameterValues = fetchBlobStoreEntriesByIds(
            payloadIdsOfEligibleStringParametersForLinking, agent.getOrganizationId(), batchMode
        );

        Map<String, TrackedObject> payloadIdToStringParameter = mapPayloadIdToTrackedObject(stringParameters);

        // Only objects whose type is one of the CPI external resource types go into the name
        // index. Collectors.toMap throws IllegalStateException if two of them share both type and
        // name.
        List<TrackedObject> mainExternalResourcesObjects = externalResources.stream()
            .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
            .toList();
        Map<TrackedObjectType, Map<String, TrackedObject>> objectTypeToMapOfObjectNameToObjectMap = mainExternalResourcesObjects.stream()
            .collect(Collectors.groupingBy(
                TrackedObject::getObjectType,
                Collectors.toMap(TrackedObject::getName, Function.identity())
            ));

        return CpiExternalResourcesLinkingContext.builder()
            .idsOfProcessedExternalResources(idsOfProcessedExternalResources)
            .linkingObjectsWarnings(linkingObjectsWarnings)

            .interfaceDeterminationObjects(interfaceDeterminationTrackedObjects)
            .receiverDeterminationObjectsWithEmbeddedInterfaces(receiverDeterminationObjectsWithEmbeddedInterfaces)
            .securityContentObjects(securityContentObjects)
            .b2bScenarioObjects(b2bScenarioObjects)

            .idsOfProcessedTrackedObjects(idsOfProcessedObjects)
            .payloadIdToStringParameter(payloadIdToStringParameter)
            .stringParameterValues(stringParameterValues)

            .existentTrackedObjectLinks(existentTrackedObjectLinks)
            .processedTrackedObjectLinks(processedTrackedObjectLinks)

            .objectTypeToMapOfObjectNameToObjectMap(objectTypeToMapOfObjectNameToObjectMap)

            .newLinksCounter(new MutableInt())
            .build();
    }

    /**
     * Keys each string parameter by its payload id; Collectors.toMap throws IllegalStateException
     * if two parameters share a payload id.
     */
    private Map<String, TrackedObject> mapPayloadIdToTrackedObject(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream().collect(Collectors.toMap(TrackedObject::getPayloadId, Function.identity()));
    }

    /**
     * Fetches, in one organization-scoped query, the blob store entries for all given payload ids,
     * with their payloads loaded.
     */
    private List<BlobStoreEntry> fetchBlobStoreEntriesByIds(List<String> payloadIds, String organizationId, boolean batchMode) {
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);
        return blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
    }

    /**
     * Moves links forward to new resource versions. Example: resource R2 is updated with
     * previousVersionId R1, and a latest iFlow F is linked to R1; the link (F, R2) is then added.
     * The old link (F, R1) is left untouched here.
     */
    private void updateCpiLinksBetweenChangedExternalResourcesAndLatestParentObjects(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        boolean batchMode
    ) {
        Set<String> cpiChangedExternalResourceIds = getCpiChangedExternalResourceIds(synchronizationResult);
        // No CPI external resource was created or updated, so there are no new versions to carry
        // links to.
        if (CollectionUtils.isEmpty(cpiChangedExternalResourceIds)) {
            log.debug("No resources objects were created or updated");
            return;
        }
        // Keyed by previous version id; resources without one drop out, since no parent can point
        // at an earlier version of them.
        Map<String, TrackedObject> previousResourceIdToResourceMap = getPreviousResourceIdToResourceMap(
            agent, batchMode, cpiChangedExternalResourceIds
        );

        // Loads the stored links whose child is one of the superseded versions.
        List<TrackedObjectToTrackedObjectLink> objectToExternalResourceLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
            new ArrayList<>(previousResourceIdToResourceMap.keySet()), batchMode
        );

        // Only parents that are still latest, non-deleted objects of types that can have external
        // resources get the new link; links from older parent versions are ignored.
        List<String> latestParentObjectIds = getLatestParentObjectIds(objectToExternalResourceLinks, agent, batchMode);

        int newLinksCounter = 0;
        for (TrackedObjectToTrackedObjectLink link : objectToExternalResourceLinks) {
            if (!latestParentObjectIds.contains(link.getParentId())) {
                continue;
            }
            TrackedObjectToTrackedObjectLink trackedObjectToResourceLink = new TrackedObjectToTrackedObjectLink(
                link.getParentId(),
                previousResourceIdToResourceMap.get(link.getChildId()).getId()
            );
            // Links already confirmed earlier in this run are neither added nor counted a second
            // time.
            if (!processedTrackedObjectLinks.contains(trackedObjectToResourceLink)) {
                processedTrackedObjectLinks.add(trackedObjectToResourceLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToResourceLink, batchMode);
                newLinksCounter++;
            }
        }
        log.debug("{} new links were added during resources objects linking for CPI", newLinksCounter);
    }

    /**
     * Full-rebuild step for one main type: links each object with its package, then deletes stored
     * package links of these objects that this run did not confirm.
     */
    private void updateLinksBetweenCpiMainObjectTypeObjectsAndPackages(
        Agent agent,
        List<TrackedObject> trackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> packageIds,
        boolean batchMode
    ) {
        // An empty list means the type has no latest objects, and nothing is linked or deleted for
        // it.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        // The type comes from the first element, which is valid because the caller passes lists
        // holding a single type.
        updateCpiLinksBetweenPackageAndItsChildren(
            agent, trackedObjects.get(0).getObjectType(), trackedObjects, processedTrackedObjectLinks, batchMode
        );

        List<String> childIds = trackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList());
        List<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(
            childIds, batchMode
        );
        // A stale link is deleted only if its parent is a latest package or an object of this
        // type. Example: X moved from package A to B; the stored links are (A, X) and (B, X), only
        // (B, X) is processed, so (A, X) is deleted.
        deleteOldLinks(
            processedTrackedObjectLinks, new HashSet<>(existentTrackedObjectLinks),
            union(packageIds, new HashSet<>(childIds)), batchMode
        );
    }

    /**
     * Full-rebuild step for external resources: relinks all given objects through the linker, then
     * deletes stored links from processed objects that this run did not confirm.
     */
    private void updateLinksBetweenParentObjectsAndExternalResources(
        Agent agent,
        List<TrackedObject> trackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<String> linkingObjectsWarnings,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowsToInterfaceDeterminations,
        boolean batchMode
    ) {
        if (CollectionUtils.isEmpty(trackedObjects)) {
            return;
        }
        // Nothing in this class adds to idsOfProcessedObjects; its contents come only from what
        // the linking step records, while the resource set is filled in
        // initExternalResourcesLinkingContext.
        Set<String> idsOfProcessedObjects = new HashSet<>();
        Set<String> idsOfProcessedExternalResources = new HashSet<>();
        updateCpiLinksBetweenChangedParentObjectsAndExternalResources(
            processedTrackedObjectLinks, idsOfProcessedObjects, idsOfProcessedExternalResources,
            linkingObjectsWarnings, trackedObjects, processedIFlowsToInterfaceDeterminations, agent, batchMode
        );
        // Only links whose parent was recorded as processed are considered for deletion.
        List<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
            new ArrayList<>(idsOfProcessedObjects), batchMode
        );
        // The scope is the union of processed objects and all fetched resources, so links to
        // objects outside that union are kept.
        deleteOldLinks(
            processedTrackedObjectLinks, new HashSet<>(existentTrackedObjectLinks),
            union(idsOfProcessedObjects, idsOfProcessedExternalResources), batchMode
        );
    }

    /**
     * Deletes each stored link that is missing from the processed set, but only when both its
     * parent and its child are in the given id set; links reaching objects outside the pass's
     * scope survive.
     */
    private void deleteOldLinks(Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
                                Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
                                Set<String> objectIdsForLinksDeletion, boolean batchMode) {
        // SetUtils.difference returns an unmodifiable view; copying it fixes the contents before
        // any deletion.
        Set<TrackedObjectToTrackedObjectLink> linksForDeletion = new HashSet<>(difference(existentTrackedObjectLinks, processedTrackedObjectLinks));

        for (TrackedObjectToTrackedObjectLink link : linksForDeletion) {
            if (objectIdsForLinksDeletion.contains(link.getParentId()) && objectIdsForLinksDeletion.contains(link.getChildId())) {
                trackedObjectDao.deleteTrackedObjectLink(link.getParentId(), link.getChildId(), batchMode);
            }
        }
    }

    /**
     * Gathers ids only for CPI external resource types: created ids plus the right element of each
     * updated pair, merged into a set so duplicates collapse.
     */
    private Set<String> getCpiChangedExternalResourceIds(CttSynchronizationResult synchronizationResult) {
        Set<String> changedExternalResourceIds = new HashSet<>();

        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            CttSynchronizationResultItem resultItem = entry.getValue();

            if (!TrackedObjectType.getCpiExternalResourcesTypes().contains(resultItem.getObjectType())) {
                continue;
            }

            changedExternalResourceIds.addAll(resultItem.getCreatedObjectIds());
            changedExternalResourceIds.addAll(resultItem.getUpdatedObjectIds().stream().map(Pair::getRight).collect(Collectors.toSet()));
        }
        return changedExternalResourceIds;
    }

    /**
     * Finds the latest, non-deleted versions among the changed ids and maps each one's previous
     * version id to it. Collectors.toMap throws IllegalStateException if two share a previous
     * version id.
     */
    private Map<String, TrackedObject> getPreviousResourceIdToResourceMap(
        Agent agent,
        boolean batchMode,
        Set<String> cpiChangedExternalResourceIds) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(new ArrayList<>(TrackedObjectType.getCpiExternalResourcesTypes()))
            .trackedObjectIds(new ArrayList<>(cpiChangedExternalResourceIds))
            .isDeleted(false)
            .isLastObjects(true)
            .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(resource -> isNoneBlank(resource.getPreviousVersionId()))
            .collect(Collectors.toMap(TrackedObject::getPreviousVersionId, Function.identity()));
    }

    /**
     * Returns the ids of parents from the given links that are still latest, non-deleted objects
     * of types that can have external resources.
     */
    private List<String> getLatestParentObjectIds(List<TrackedObjectToTrackedObjectLink> objectToExternalResourceLinks,
                                                  Agent agent,
                                                  boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(new ArrayList<>(TrackedObjectType.getCpiObjectTypesHavingExternalResources()))
            .trackedObjectIds(getValuesList(objectToExternalResourceLinks, TrackedObjectToTrackedObjectLink::getParentId))
            .isDeleted(false)
            .isLastObjects(true)
            .build();
        // Returned as a list, so the caller's contains check scans it linearly for each link.
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .map(TrackedObject::getId)
            .toList();
    }
}
