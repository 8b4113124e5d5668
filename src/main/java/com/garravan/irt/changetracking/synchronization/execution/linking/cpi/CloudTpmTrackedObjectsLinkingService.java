/*
 * Rebuilds the parent-to-child links among one agent's Cloud TPM tracked objects after a
 * synchronization run. The entry point either rebuilds links for every latest object of each TPM
 * type or only for objects that the run created, versioned or found effectively equal. Both paths
 * first delete the outbound links of the objects they handle and then recreate them from each
 * object's additional data: linked names, integration advisory version ids, cloud agreement ids
 * and ProcessDirect iflow URLs. One set of links written in the run is shared by all object types,
 * and the iflow URL map is built once per run. The incremental path also moves links held by
 * unchanged parents onto the new versions of changed children.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A stateless Spring service apart from the injected DAO, so one instance can serve concurrent
 * runs; all per-run state lives in local sets and maps passed between the private methods.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectsLinkingService {

    /**
     * Every read and write in this class goes through this DAO; most calls pass the batchMode flag
     * on, but the two name and version lookups use the overload without it.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The whole rebuild runs in one transaction, so the deletes and inserts done by the private
     * helpers below commit or roll back together.
     */
    @Transactional
    public void buildLinksBetweenTpmTrackedObjects(CttSynchronizationResult synchronizationResult, Agent agent) {
        log.debug("#buildLinksBetweenTpmTrackedObjects: start linking tpm objects, agent={}", agent);
        // Fixed to true, so every DAO call made from this run gets batch mode.
        boolean batchMode = true;
        // A forced rebuild relinks all latest objects of each TPM type but skips the pass that
        // moves links from unchanged parents to changed children.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(synchronizationResult, agent, batchMode);
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, batchMode);
        }
    }

    /**
     * Runs one delete-then-relink cycle per TPM object type in the result, ignoring which objects
     * the synchronization actually changed.
     */
    private void updateLinksBetweenAllLatestObjects(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        // Shared by every type in the loop, so a link written while processing one type is not
        // written again by a later type.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        // Built once before the loop, because B2B scenarios of any type resolve their iflow URLs
        // against the same set of latest iflows.
        Map<String, TrackedObject> iflowSenderUrlToIflow = getProcessDirectSenderUrlToIflowMap(agent, batchMode);
        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Non-TPM types are skipped before any query is made, so their links are neither
            // deleted nor rebuilt.
            if (!resultItem.getObjectType().registryType().isCloudTpm()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            // CLOUD_MIG objects are skipped before the unlink step, so their existing outbound
            // links stay as they are.
            if (resultItem.getObjectType() == TrackedObjectType.CLOUD_MIG) {
                continue;
            }
            // For CLOUD_MAG this returns every stored version, so the next unlink also clears
            // links held by older CLOUD_MAG versions.
            List<TrackedObject> latestTrackedObjects = getAllTrackedObjectsByAgentIdAndType(agent, resultItem.getObjectType(), batchMode);

            List<String> parentIds = latestTrackedObjects.stream().map(TrackedObject::getId).collect(Collectors.toList());

            // Deletes only links where these objects are the parent; links that point at them as
            // children are kept.
            unlinkAllRelatedObjectsByParentIds(parentIds, batchMode);

            linkTrackedObjects(latestTrackedObjects, processedTrackedObjectLinks, iflowSenderUrlToIflow, agent, batchMode);
        }

        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    private void unlinkAllRelatedObjectsByParentIds(List<String> parentIds, boolean batchMode) {
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(parentIds, batchMode);
    }

    /**
     * Relinks only the objects the synchronization touched, then repairs inbound links from
     * parents that still point at previous versions of those objects.
     */
    private void updateChangedTrackedObjectsLinks(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        List<TrackedObject> allChangedTrackedObjects = new ArrayList<>();

        // Fetched even when no type has changes, because it is needed before the loop decides what
        // to skip.
        Map<String, TrackedObject> iflowSenderUrlToIflow = getProcessDirectSenderUrlToIflowMap(agent, batchMode);

        for (Map.Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            if (!resultItem.getObjectType().registryType().isCloudTpm()) {
                continue;
            }
            if (resultItem.getObjectType() == TrackedObjectType.CLOUD_MIG) {
                continue;
            }
            // Created, new-version and effectively-equal ids together form the set whose outbound
            // links are rebuilt; for example, 2 created, 1 new version and 0 equal ids give three
            // objects to relink.
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(resultItem.getNewVersionIds());
            trackedObjectIds.addAll(resultItem.getEffectivelyEqualObjectIds());
            if (trackedObjectIds.isEmpty()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            // Filters only by organization and id, not by agent, type or deletion flag, so every
            // listed id found in the organization comes back.
            List<TrackedObject> changedTrackedObjects = getTrackedObjectsByIds(trackedObjectIds, agent.getOrganizationId(), batchMode);
            if (CollectionUtils.isEmpty(changedTrackedObjects)) {
                log.debug("no changed tpm objects were fetched, agent={}", agent);
                // Skips only this type, so later types are still linked.
                continue;
            }

            // Deletes links for all requested ids, including any the search above did not return;
            // this runs only after at least one object was fetched.
            unlinkAllRelatedObjectsByParentIds(trackedObjectIds, batchMode);

            // Collects changed objects across all types so the parent-repair pass after the loop
            // sees them in one batch.
            allChangedTrackedObjects.addAll(changedTrackedObjects);

            linkTrackedObjects(changedTrackedObjects, processedTrackedObjectLinks, iflowSenderUrlToIflow, agent, batchMode);
        }
        // Runs after every type has been relinked so its duplicate check can see the links already
        // written into the shared set.
        updateLinksBetweenChangedChildrenAndNotChangedParents(allChangedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);
        log.debug("linked objects ={}", processedTrackedObjectLinks.size());
    }

    /**
     * Resolves each object's stored references to other tracked objects and writes one link per
     * match, with the object itself as parent except for cloud agreements.
     */
    private void linkTrackedObjects(
            List<TrackedObject> trackedObjects,
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Map<String, TrackedObject> iflowSenderUrlToIflow,
            Agent agent, boolean batchMode
    ) {
        // Maps name to the latest non-deleted TPM or partner directory object; integration
        // advisory types are excluded so names can't match them here.
        Map<String, TrackedObject> linkedTpmObjectsExcludingIntegrationAdvisory = findTrackedObjectsExcludingIntegrationAdvisoryObjects(trackedObjects, agent);
        // Integration advisory objects are looked up by external version id instead of by name,
        // across all versions.
        Map<String, TrackedObject> integrationAdvisoryLinkedTrackedObjects = findIntegrationAdvisoryLinkedTrackedObjects(trackedObjects, agent);

        // Built from the cloud agreement ids of the B2B scenarios in this batch, keyed by the
        // agreement's external id.
        Map<String, TrackedObject> externalIdToCloudAgreement = getExternalIdToCloudAgreementMap(trackedObjects, agent, batchMode);

        // Links already stored for the batch's B2B scenarios; iflow links already present here are
        // not inserted again.
        Set<TrackedObjectToTrackedObjectLink> existentB2bScenarioTrackedObjectLinks = new HashSet<>(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(
                trackedObjects.stream().filter(trackedObject -> (trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO))
                        .map(TrackedObject::getId).toList(), batchMode
        ));

        for (TrackedObject trackedObject : trackedObjects) {
            // Each entry is resolved by name first; the version id is only a fallback.
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames()) {
                TrackedObject linkedTrackedObject = linkedTpmObjectsExcludingIntegrationAdvisory.get(linkedTrackedObjectName.getName());
                if (Optional.ofNullable(linkedTrackedObject).isPresent()) {
                    addLinkToTrackedObject(trackedObject, linkedTrackedObject, processedTrackedObjectLinks, batchMode);
                } else if (StringUtils.isNotBlank(linkedTrackedObjectName.getVersionId()) && TrackedObjectType.isIntegrationAdvisoryObject(linkedTrackedObjectName.getObjectType())) {
                    TrackedObject integrationAdvisoryLinkedTrackedObject = integrationAdvisoryLinkedTrackedObjects.get(linkedTrackedObjectName.getVersionId());
                    if (Optional.ofNullable(integrationAdvisoryLinkedTrackedObject).isPresent()) {
                        addLinkToTrackedObject(trackedObject, integrationAdvisoryLinkedTrackedObject, processedTrackedObjectLinks, batchMode);
                    }
                }
            }

            // Only B2B scenarios carry the agreement and iflow references handled below.
            if (trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO) {
                // The agreement becomes the parent and the scenario the child, the reverse of the
                // direction used for named links.
                if (trackedObject.getDeserializedAdditionalData().getCloudAgreementId() != null) {
                    TrackedObject cloudAgreement = externalIdToCloudAgreement.get(trackedObject.getDeserializedAdditionalData().getCloudAgreementId());
                    if (Optional.ofNullable(cloudAgreement).isPresent()) {
                        addLinkToTrackedObject(cloudAgreement, trackedObject, processedTrackedObjectLinks, batchMode);
                    }
                }
                // The custom-mapping, pre and post iflow URLs are each matched against the
                // ProcessDirect sender URLs; a URL with no iflow creates no link.
                if (trackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks, existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
                if (trackedObject.getDeserializedAdditionalData().getPreIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getPreIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks, existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
                if (trackedObject.getDeserializedAdditionalData().getPostIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getPostIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks, existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
            }
        }
    }

    /**
     * Covers this case: parent P links to old child C1, and the run created C2 with previous
     * version C1. P's link still points at C1, so this method adds P to C2.
     */
    private void updateLinksBetweenChangedChildrenAndNotChangedParents(
            List<TrackedObject> allChangedTrackedObjects,
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Agent agent, boolean batchMode
    ) {
        int linksCounter = 0;
        // Integration advisory objects and objects with no previous version are left out; two
        // changed objects with the same previous version id would make this toMap throw, since no
        // merge function is given.
        Map<String, TrackedObject> previousVersionIdToChangedTrackedObjectMap = allChangedTrackedObjects.stream()
                .filter(trackedObject -> !TrackedObjectType.isIntegrationAdvisoryObject(trackedObject.getObjectType()))
                .filter(resource -> resource.getPreviousVersionId() != null)
                .collect(Collectors.toMap(TrackedObject::getPreviousVersionId, Function.identity()));
        List<String> previousVersionIds = new ArrayList<>(previousVersionIdToChangedTrackedObjectMap.keySet());

        // Links whose child is an old version; these are the links to be copied onto the new
        // versions.
        List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(previousVersionIds, batchMode);
        // Links that already point at the new versions, read so that the copy step does not insert
        // them a second time.
        List<TrackedObjectToTrackedObjectLink> linksRelatedToCurrentVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(Utils.getValuesList(allChangedTrackedObjects, TrackedObject::getId), batchMode);

        // Only parents that are still latest and not deleted receive a copied link, so links from
        // outdated or deleted parents are dropped.
        List<String> latestParentObjectIds = getLatestParentObjectIds(agent, batchMode, linksRelatedToPreviousVersions);

        // Each copied link keeps the old parent and swaps the child for the changed object whose
        // previous version was the old child.
        for (TrackedObjectToTrackedObjectLink link : linksRelatedToPreviousVersions) {
            if (!latestParentObjectIds.contains(link.getParentId())) {
                continue;
            }
            // The map lookup cannot miss, because previousVersionIds came from this map's keys and
            // the links were fetched by those ids.
            TrackedObjectToTrackedObjectLink trackedObjectToResourceLink = new TrackedObjectToTrackedObjectLink(link.getParentId(), previousVersionIdToChangedTrackedObjectMap.get(link.getChildId()).getId());
            // Skips links written earlier in this run and links already stored for the current
            // versions; the checks rely on the link type's equals and hashCode.
            if (!processedTrackedObjectLinks.contains(trackedObjectToResourceLink) && !linksRelatedToCurrentVersions.contains(trackedObjectToResourceLink)) {
                processedTrackedObjectLinks.add(trackedObjectToResourceLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToResourceLink, batchMode);
                linksCounter++;
            }
        }
        log.debug("{} links were created between changed children and not changed parents", linksCounter);
    }

    /**
     * Fetched only by organization and ids; agent, type and deletion state are not part of the
     * criteria.
     */
    private List<TrackedObject> getTrackedObjectsByIds(List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Returns the agent's non-deleted Cloud TPM objects of one type, used as the full set to
     * relink in a forced rebuild.
     */
    private List<TrackedObject> getAllTrackedObjectsByAgentIdAndType(Agent agent, TrackedObjectType trackedObjectType, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        // for CLOUD_MAG all versions are fetched, for other types only the latest ones
        trackedObjectSearchCriteria.setIsLastObjects(trackedObjectType != TrackedObjectType.CLOUD_MAG);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Keeps only the parents from the given links that are the latest, non-deleted objects of this
     * agent; the returned ids are then used as a filter.
     */
    private List<String> getLatestParentObjectIds(Agent agent, boolean batchMode, List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .trackedObjectIds(
                        Utils.getValuesList(linksRelatedToPreviousVersions, TrackedObjectToTrackedObjectLink::getParentId)
                )
                .isDeleted(false)
                .isLastObjects(true)
                .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
                .stream()
                .map(TrackedObject::getId)
                .toList();
    }

    /**
     * Reads the cloud agreement id of every B2B scenario in the list and fetches latest,
     * non-deleted objects of the agent whose external id matches.
     */
    private Map<String, TrackedObject> getExternalIdToCloudAgreementMap(List<TrackedObject> trackedObjects, Agent agent, boolean batchMode) {
        // Scenarios without an agreement contribute a null here, since toList keeps null elements.
        List<String> cloudAgreementIds = trackedObjects.stream()
                .filter(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO)
                .map(trackedObject -> trackedObject.getDeserializedAdditionalData().getCloudAgreementId())
                .toList();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .externalIds(cloudAgreementIds)
                .isLastObjects(true).isDeleted(false)
                .build();

        List<TrackedObject> cloudAgreementTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Keyed by external id because that is the value a scenario stores as its cloud agreement
        // id.
        return Utils.buildIdToObjectMap(cloudAgreementTrackedObjects, TrackedObject::getExternalId);
    }

    /**
     * Maps each ProcessDirect sender URL to the latest non-deleted iflow of the agent that exposes
     * it.
     */
    private Map<String, TrackedObject> getProcessDirectSenderUrlToIflowMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
                .isLastObjects(true)
                .isDeleted(false)
                .build();
        List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, TrackedObject> senderUrlToIflow = new HashMap<>();
        for (TrackedObject iflow : iflows) {
            // Iflows with a runtime location id are left out of the map, so scenario URLs can only
            // match iflows without one.
            if (iflow.getDeserializedAdditionalData().getRuntimeLocationId() != null) {
                continue;
            }
            for (SenderMetadata senderMetadata : iflow.getDeserializedAdditionalData().getSenderMetadataList()) {
                // Only ProcessDirect senders with a non-empty URL are keys; other sender types are
                // ignored.
                if ("ProcessDirect".equals(senderMetadata.getComponentType()) && StringUtils.isNotEmpty(senderMetadata.getUrl())) {
                    // If two iflows share a URL, the one read later replaces the earlier one, so
                    // the result follows the order the DAO returns.
                    senderUrlToIflow.put(senderMetadata.getUrl(), iflow);
                }
            }
        }
        return senderUrlToIflow;
    }

    /**
     * Writes a link only if this run has not already written the same parent and child; unlike the
     * variant below, links stored before the run are not consulted.
     */
    private void addLinkToTrackedObject(
            TrackedObject trackedObject,
            TrackedObject linkedTrackedObject,
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(
                trackedObject.getId(), linkedTrackedObject.getId()
        );
        // The set is updated only after the DAO write, so a failed insert does not mark the link
        // as processed.
        if (processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            return;
        }
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * Used for scenario-to-iflow links: skips the insert if the link was stored before this run or
     * was already written in it.
     */
    private void addLinkToTrackedObjectIfNotExist(
            TrackedObject trackedObject,
            TrackedObject linkedTrackedObject,
            Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
            Set<TrackedObjectToTrackedObjectLink> existentB2bScenarioTrackedObjectLinks, boolean batchMode
    ) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(
                trackedObject.getId(), linkedTrackedObject.getId()
        );
        if (!existentB2bScenarioTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink) &&
                !processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
            processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
        }
    }

    /**
     * Collects every linked name from all objects, duplicates included, to use as the name filter
     * of one query.
     */
    private List<String> extractLinkedTrackedObjectNames(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
                .flatMap(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream())
                .map(TrackedObject.AdditionalData.LinkToTrackedObjectByName::getName)
                .collect(Collectors.toList());
    }

    /**
     * Collects the version id of every linked entry; entries without one still add an element to
     * the list.
     */
    private List<String> extractLinkedVersionIds(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
                .flatMap(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream())
                .map(TrackedObject.AdditionalData.LinkToTrackedObjectByName::getVersionId)
                .collect(Collectors.toList());
    }

    private Map<String, TrackedObject> findTrackedObjectsExcludingIntegrationAdvisoryObjects(
            List<TrackedObject> trackedObjects,
            Agent agent
    ) {
        List<String> linkedTrackedObjectNames = extractLinkedTrackedObjectNames(trackedObjects);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(TrackedObjectType.getTpmIntegrationAdvisoryObjectTypes());
        trackedObjectSearchCriteria.setRegistryTypes(Arrays.asList(RegistryType.CLOUD_TPM, RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectNames(linkedTrackedObjectNames);
        // On duplicate names the first object returned wins, so a name shared by several types or
        // registries resolves to whichever the DAO lists first.
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria)
                .stream()
                .collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));
    }

    private Map<String, TrackedObject> findIntegrationAdvisoryLinkedTrackedObjects(
            List<TrackedObject> trackedObjects,
            Agent agent
    ) {
        // Searches across all stored versions, not only the latest, because a reference names one
        // exact version.
        List<String> linkedVersionIds = extractLinkedVersionIds(trackedObjects);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getTpmIntegrationAdvisoryObjectTypes());
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setExternalVersionIds(linkedVersionIds);
        // Uses toMap without a merge function, so two returned objects with the same external
        // version id make the collect throw.
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria)
                .stream()
                .collect(Collectors.toMap(TrackedObject::getExternalVersionId, Function.identity()));
    }

    /**
     * Builds an unsaved link; the creation date is taken from the clock at build time, not at
     * insert time.
     */
    private TrackedObjectToTrackedObjectLink createTrackedObjectToTrackedObjectLink(String parentId, String linkId) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        trackedObjectToTrackedObjectLink.setChildId(linkId);
        return trackedObjectToTrackedObjectLink;
    }
}
