/*
 * Links partner directory objects (binary parameters, string parameters and alternative partners)
 * to iFlows and to partner directory partners after a synchronization run. The public entry method
 * picks one of two paths. A forced rebuild reloads every latest object of each type and first
 * deletes the links that the aggregator selects. The normal path reloads only the objects whose
 * ids were reported as created or updated. Both paths then call linkTrackedObjects, which first
 * matches iFlow sender URLs against parameters and then links parameters to partners whose PID
 * equals theirs. One set of processed links is shared across all object types in a call, so a
 * parent/child pair is persisted at most once per call.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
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
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ALTERNATIVE_PARTNER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.BINARY_PARAMETER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.STRING_PARAMETER;

/**
 * Lombok makes every field private and final and generates the constructor that Spring uses to
 * inject them, so each collaborator is set once per bean.
 */
@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class PartnerDirectoryTrackedObjectsLinkingService {

    TrackedObjectDao trackedObjectDao;
    BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Used only on the forced-rebuild path, to choose which existing links to delete before
     * relinking.
     */
    TrackedObjectLinksAggregator trackedObjectLinksAggregator;
    /**
     * Does the per-iFlow matching of sender URLs against parameter objects and bumps the shared
     * counter passed to it.
     */
    CpiExternalResourcesLinker cpiExternalResourcesLinker;
    /**
     * Supplies the sender URLs of an iFlow with their parameters already resolved; an iFlow for
     * which it returns an empty list takes part in no linking.
     */
    IFlowParameterResolverService iFlowParameterResolverService;

    /**
     * When called through the Spring proxy, the deletes and inserts of one linking pass share a
     * single transaction.
     */
    @Transactional
    public void buildLinksBetweenPartnerDirectoryTrackedObjects(
        CttSynchronizationResult synchronizationResult,
        List<TrackedObject> iflowTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        Agent agent
    ) {
        log.debug("#buildLinksBetweenPartnerDirectoryTrackedObjects: start linking pd objects, agent={}", agent);
        // Fixed to true and passed unchanged to every DAO and collaborator call below, so both
        // paths use the same batch behaviour.
        boolean batchMode = true;
        // The set of already processed iFlow-to-additional-object links is read only on the forced
        // path, where the aggregator uses it to choose links to delete.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(synchronizationResult, processedIFlowToAdditionalObjectLinks, agent, iflowTrackedObjects, batchMode);
        } else {
            updateChangedTrackedObjectsLinks(synchronizationResult, agent, iflowTrackedObjects, batchMode);
        }
    }

    private void updateLinksBetweenAllLatestObjects(
        CttSynchronizationResult synchronizationResult,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        Agent agent,
        List<TrackedObject> iflowTrackedObjects,
        boolean batchMode
    ) {
        // Shared by every type in the loop, so a link written while handling one type is not
        // written again by a later type and is visible to the aggregator on later iterations.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        // The map key serves only for logging; the item's own object type decides filtering and
        // searches.
        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Only the three partner directory parameter kinds are relinked; every other
            // synchronized type is skipped.
            if (!resultItem.getObjectType().equals(BINARY_PARAMETER) && !resultItem.getObjectType().equals(STRING_PARAMETER) && !resultItem.getObjectType().equals(
                ALTERNATIVE_PARTNER)) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            // Unlike the incremental path, this loads every latest non-deleted object of the type
            // for the agent, not just the changed ones.
            List<TrackedObject> latestTrackedObjects = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(resultItem.getObjectType(), agent), batchMode);
            Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinksToDelete = trackedObjectLinksAggregator.aggregateLinksToDelete(
                latestTrackedObjects,
                processedIFlowToAdditionalObjectLinks,
                processedTrackedObjectLinks,
                agent,
                batchMode
            );
            // The delete call is made only when the aggregator returned something, so an empty
            // result costs no DAO call.
            if (CollectionUtils.isNotEmpty(trackedObjectToTrackedObjectLinksToDelete)) {
                log.debug("proceed to delete {} links", trackedObjectToTrackedObjectLinksToDelete.size());
                trackedObjectDao.deleteTrackedObjectLinksUsingCompositeKey(trackedObjectToTrackedObjectLinksToDelete, batchMode);
            }
            // Runs after the deletes, so links removed above can be recreated if they still match.
            linkTrackedObjects(processedTrackedObjectLinks, iflowTrackedObjects, latestTrackedObjects, resultItem.getObjectType(), agent, batchMode);
        }
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    private void updateChangedTrackedObjectsLinks(
        CttSynchronizationResult synchronizationResult,
        Agent agent,
        List<TrackedObject> iflowTrackedObjects,
        boolean batchMode
    ) {
        // A fresh set for this call, shared by all types so duplicate pairs are skipped across
        // them.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Skips non-parameter types and items that report neither created nor updated ids.
            if (shouldSkipPdParameterLinking(resultItem)) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            // Copying into a new list keeps the addAll below from changing the result item's own
            // list.
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            // Only the right element of each updated pair is used as a tracked object id.
            trackedObjectIds.addAll(Utils.getValuesList(resultItem.getUpdatedObjectIds(), Pair::getRight));
            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);
            // Restricted to the collected ids, the item's type, the partner directory registry,
            // latest versions only and non-deleted objects.
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(
                createTrackedObjectSearchCriteria(trackedObjectIds, resultItem.getObjectType(), agent),
                batchMode
            );
            if (CollectionUtils.isEmpty(changedTrackedObjects)) {
                log.debug("no changed partnerDirectory objects were fetched, agent={}", agent);
                // Skips only this iteration, so later entries of the map are still linked.
                continue;
            }
            linkTrackedObjects(processedTrackedObjectLinks, iflowTrackedObjects, changedTrackedObjects, resultItem.getObjectType(), agent, batchMode);
        }
        log.debug("linked objects ={}", processedTrackedObjectLinks.size());
    }

    private void linkTrackedObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<TrackedObject> iflowTrackedObjects,
        List<TrackedObject> changedTrackedObjects,
        TrackedObjectType objectType,
        Agent agent,
        boolean batchMode
    ) {
        // The iFlow links are handled before the partner hierarchy, and both steps add to the same
        // processed set.
        synchronizeIFlowsWithPartnerDirectoryDependencies(processedTrackedObjectLinks, iflowTrackedObjects, changedTrackedObjects, objectType, agent, batchMode);
        createPartnerDirectoryHierarchy(changedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);
    }

    private void synchronizeIFlowsWithPartnerDirectoryDependencies(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<TrackedObject> iflowTrackedObjects,
        List<TrackedObject> changedPartnerDirectoryObjects,
        TrackedObjectType objectType,
        Agent agent,
        boolean batchMode
    ) {
        // Alternative partners take part only in the partner hierarchy, so they return here
        // without any iFlow linking.
        if (!objectType.equals(BINARY_PARAMETER) && !objectType.equals(STRING_PARAMETER)) {
            return;
        }
        List<String> changedPartnerDirectoryIds = changedPartnerDirectoryObjects
            .stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
        // Existing links whose children are the changed objects are loaded once and passed to the
        // linker together with every iFlow.
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(changedPartnerDirectoryIds, batchMode)
        );
        // Binary parameters are matched as interface and receiver determination objects, string
        // parameters through their blob store values.
        if (objectType.equals(BINARY_PARAMETER)) {
            processIFlowAndInterfacesLinking(processedTrackedObjectLinks, changedPartnerDirectoryObjects, iflowTrackedObjects, existentTrackedObjectLinks, batchMode);
        } else {
            processIFlowAndStringParameterLinking(processedTrackedObjectLinks, changedPartnerDirectoryObjects, iflowTrackedObjects, existentTrackedObjectLinks, agent, batchMode);
        }
    }

    private void processIFlowAndStringParameterLinking(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<TrackedObject> changedParentDirectoryParams,
        List<TrackedObject> iFlows,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        Agent agent,
        boolean batchMode
    ) {
        // Only the string parameters accepted by the shared partner directory criteria are linked;
        // if none pass, no blob lookup is made.
        List<TrackedObject> stringParameters = changedParentDirectoryParams
            .stream()
            .filter(PartnerDirectoryUtils.createLinkingCriteriaForStringParameters())
            .toList();
        if (CollectionUtils.isEmpty(stringParameters)) {
            log.debug("not found eligible string parameters for linking, agent: {}", agent.getSystemId());
            return;
        }
        // Collectors.toMap throws IllegalStateException when two eligible parameters share a
        // payload id, which aborts the whole pass.
        Map<String, TrackedObject> payloadIdToStringParameter = stringParameters
            .stream()
            .collect(Collectors.toMap(TrackedObject::getPayloadId, Function.identity()));

        // One blob store query fetches the values for all eligible parameters at once rather than
        // one query per iFlow.
        List<BlobStoreEntry> stringParameterValues = fetchBlobStoreEntriesByPayloadIds(payloadIdToStringParameter.keySet(), agent, batchMode);
        // A single counter accumulates across all iFlows and is only logged at the end.
        MutableInt newLinksCounter = new MutableInt();
        // Every iFlow passed in by the caller is checked against the changed parameters, not just
        // iFlows that changed themselves.
        for (TrackedObject iFlow : iFlows) {
            // Sender URLs are resolved again for each iFlow; an iFlow with none is skipped.
            List<String> senderUrlsWithResolvedParams = iFlowParameterResolverService.retrieveSenderUrlsWithResolvedParamsFromIFlow(iFlow, batchMode);
            if (CollectionUtils.isEmpty(senderUrlsWithResolvedParams)) {
                log.debug("#processIFlowAndInboundConversionEndpointLinking, senderUrlsWithResolvedParams list of iflow {} is empty", iFlow.getName());
                continue;
            }
            cpiExternalResourcesLinker.processStringParameters(
                processedTrackedObjectLinks,
                null,
                senderUrlsWithResolvedParams,
                stringParameterValues,
                payloadIdToStringParameter,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
            );
        }
        log.debug("inboundConversionEndpoint newLinksCounter ={}", newLinksCounter.getValue());
    }

    private void processIFlowAndInterfacesLinking(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<TrackedObject> binaryParameters,
        List<TrackedObject> iFlows,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        boolean batchMode
    ) {
        log.debug("#processIFlowAndInterfaceDeterminationLinking: binaryParamTrackedObjects count ={}", binaryParameters);
        // Binary parameters count as interface determination objects when the name check in
        // PartnerDirectoryUtils accepts them.
        List<TrackedObject> interfaceDeterminationObjects = binaryParameters
            .stream()
            .filter(trackedObject -> PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingName(trackedObject.getName()))
            .toList();

        // A subset of the list above: the same name check plus non-empty embedded interface
        // determination URLs in the deserialized additional data.
        List<TrackedObject> embeddedInterfaceDeterminationObjects = binaryParameters
            .stream()
            .filter(trackedObject -> PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingName(trackedObject.getName()))
            .filter(trackedObject -> CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()))
            .toList();

        // Because the second list is a subset of the first, this returns early exactly when no
        // binary parameter passes the name check.
        if (CollectionUtils.isEmpty(interfaceDeterminationObjects) && CollectionUtils.isEmpty(embeddedInterfaceDeterminationObjects)) {
            log.debug("not found interfaceDeterminationParamTrackedObjects or embeddedInterfaceDeterminationObjects");
            return;
        }
        MutableInt newLinksCounter = new MutableInt();
        for (TrackedObject iFlow : iFlows) {
            List<String> senderUrlsWithResolvedParams = iFlowParameterResolverService.retrieveSenderUrlsWithResolvedParamsFromIFlow(iFlow, batchMode);
            if (CollectionUtils.isEmpty(senderUrlsWithResolvedParams)) {
                log.debug("#processIFlowAndInterfaceDeterminationLinking, senderUrlsWithResolvedParams list of iflow {} is empty", iFlow.getName());
                continue;
            }
            // All interface determination objects are matched against the iFlow's sender URLs
            // here.
            cpiExternalResourcesLinker.processInterfaceDeterminationObjects(
                processedTrackedObjectLinks,
                null,
                senderUrlsWithResolvedParams,
                interfaceDeterminationObjects,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
            );
            // The same URLs are then matched against only the objects that carry embedded URLs,
            // through the receiver determination handler.
            cpiExternalResourcesLinker.processReceiverDeterminationObjects(
                processedTrackedObjectLinks,
                null,
                senderUrlsWithResolvedParams,
                embeddedInterfaceDeterminationObjects,
                iFlow,
                existentTrackedObjectLinks,
                newLinksCounter,
                batchMode
            );
        }
        log.debug("interfaces newLinksCounter ={}", newLinksCounter.getValue());
    }

    private List<BlobStoreEntry> fetchBlobStoreEntriesByPayloadIds(Set<String> payloadIds, Agent agent, boolean batchMode) {
        // Scoped to the agent's organization; the payload ids of the parameters serve directly as
        // the blob store entry ids to fetch.
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(agent.getOrganizationId());
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(new ArrayList<>(payloadIds));
        return blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
    }

    private void createPartnerDirectoryHierarchy(
        List<TrackedObject> changedPartnerDirectoryParams,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Agent agent,
        boolean batchMode
    ) {
        log.debug(
            "proceed to createPartnerDirectoryHierarchy of {} objects, already processedTrackedObjectLinks count={}",
            changedPartnerDirectoryParams.size(),
            processedTrackedObjectLinks.size()
        );
        List<String> changedPartnerDirectoryParamObjectIds = changedPartnerDirectoryParams
            .stream()
            .map(AbstractEntity::getId)
            .toList();

        // Existing links where a changed object is the parent, grouped as parent id to child ids.
        // Example: links (P1,C1) and (P1,C2) give {P1:[C1,C2]}.
        Map<String, List<String>> existingChangedPDParamIdToChildrenForParent = trackedObjectDao
            .getTrackedObjectToTrackedObjectLinksByParentIds(new ArrayList<>(changedPartnerDirectoryParamObjectIds), batchMode)
            .stream()
            .collect(Collectors.groupingBy(TrackedObjectToTrackedObjectLink::getParentId, Collectors.mapping(TrackedObjectToTrackedObjectLink::getChildId, Collectors.toList())));

        // Existing links where a changed object is the child, still keyed by parent id, so a
        // partner id maps to the changed parameters already linked under it.
        Map<String, List<String>> existingChangedPDParamIdToChildrenForChildren = trackedObjectDao
            .getTrackedObjectToTrackedObjectLinksByChildIds(new ArrayList<>(changedPartnerDirectoryParamObjectIds), batchMode)
            .stream()
            .collect(Collectors.groupingBy(TrackedObjectToTrackedObjectLink::getParentId, Collectors.mapping(TrackedObjectToTrackedObjectLink::getChildId, Collectors.toList())));

        // All latest partners are loaded once and reused for every changed parameter in the loop.
        List<TrackedObject> partners = trackedObjectDao.searchByCriteria(createPartnerSearchCriteria(agent), batchMode);
        // Partners link downward to parameters; any other object links upward to matching
        // partners, and each branch gets the map keyed by the partner side.
        for (TrackedObject changedPartnerDirectoryParam : changedPartnerDirectoryParams) {
            if (TrackedObjectType.PD_PARTNER.equals(changedPartnerDirectoryParam.getObjectType())) {
                executeLinkingAsPartner(changedPartnerDirectoryParam, existingChangedPDParamIdToChildrenForParent, processedTrackedObjectLinks, agent, batchMode);
            } else {
                executeLinkingAsPartnerDirectoryParamObject(changedPartnerDirectoryParam, existingChangedPDParamIdToChildrenForChildren, processedTrackedObjectLinks, partners, batchMode);
            }
        }
    }

    private void executeLinkingAsPartnerDirectoryParamObject(
        TrackedObject partnerDirectoryParamObject,
        Map<String, List<String>> existingChangedPDParamIdToChildrenForChildren,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        List<TrackedObject> partners,
        boolean batchMode
    ) {
        log.debug("#executeLinkingAsPartnerDirectoryParamObject: partnerDirectoryParamObject={}", partnerDirectoryParamObject);
        // The PID of the changed parameter comes from additional data for alternative partners and
        // from the name otherwise.
        String changedPartnerDirectoryPid = retrievePid(partnerDirectoryParamObject);
        partners
            .stream()
            .filter(partnerTrackedObject -> {
                // A partner's name is used as its PID; partners with a blank name are never
                // linked.
                String partnerPid = partnerTrackedObject.getName();
                if (StringUtils.isBlank(partnerPid)) {
                    return false;
                }
                // The partner id is used as the lookup key in the map of existing links.
                return matchConditions(partnerTrackedObject, partnerDirectoryParamObject, changedPartnerDirectoryPid, partnerPid, existingChangedPDParamIdToChildrenForChildren);
            })
            .toList()
            .forEach(
                partnerTrackedObject ->
                    addLinkToTrackedObject(partnerTrackedObject.getId(), partnerDirectoryParamObject.getId(), processedTrackedObjectLinks, batchMode)
            );
    }

    /**
     * Alternative partners keep their partner id in deserialized additional data; every other type
     * has it derived from its name.
     */
    private String retrievePid(TrackedObject trackedObject) {
        if (trackedObject.getObjectType().equals(ALTERNATIVE_PARTNER)) {

            return trackedObject.getDeserializedAdditionalData().getPartnerId();
        } else {

            return PartnerDirectoryUtils.retrievePidFromName(trackedObject.getName());
        }
    }

    private void executeLinkingAsPartner(
        TrackedObject partner,
        Map<String, List<String>> existingChangedPDParamIdToChildrenForParent,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Agent agent,
        boolean batchMode
    ) {
        log.debug("#executeLinkingAsPartner: partner={}", partner);
        String partnerPid = partner.getName();
        // All latest parameter objects of the three kinds are queried again on each call, once per
        // changed partner.
        List<TrackedObject> allPartnerDirectoryParams = trackedObjectDao.searchByCriteria(createPartnerDirectoryObjectsSearchCriteria(agent), batchMode);
        allPartnerDirectoryParams
            .stream()
            .filter(partnerDirectoryParamToExclude -> !partnerDirectoryParamToExclude.getId().equals(partner.getId()))
            .filter(partnerDirectoryParamToMatch -> {
                String partnerDirectoryPid = retrievePid(partnerDirectoryParamToMatch);
                // Parameters whose PID cannot be found are skipped before matchConditions, which
                // needs a PID to compare.
                if (StringUtils.isBlank(partnerDirectoryPid)) {
                    return false;
                }
                return matchConditions(partner, partnerDirectoryParamToMatch, partnerDirectoryPid, partnerPid, existingChangedPDParamIdToChildrenForParent);
            })
            .toList()
            .forEach(
                partnerDirectoryParamToMatch -> addLinkToTrackedObject(partner.getId(), partnerDirectoryParamToMatch.getId(), processedTrackedObjectLinks, batchMode)
            );
    }

    private boolean matchConditions(
        TrackedObject partner,
        TrackedObject partnerDirectoryParamToMatch,
        String partnerDirectoryParamPid,
        String partnerPid,
        Map<String, List<String>> existingChangedPDParamIdToChildrenForParent
    ) {
        // Looked up by the partner's id in both branches, because both maps are keyed by parent id
        // and the partner is always the parent.
        List<String> existingParentIdLinks = existingChangedPDParamIdToChildrenForParent.get(partner.getId());
        // The equals call is on partnerPid, so that value must be non-null. Example: partner P1
        // named "ABC" and a parameter whose PID is "ABC" match.
        boolean equalityOfPid = partnerPid.equals(partnerDirectoryParamPid);
        // A partner with no entry in the map counts as unlinked. Example: with {P1:[X]}, parameter
        // Y returns true but parameter X returns false.
        boolean notAlreadyLinked = CollectionUtils.isEmpty(existingParentIdLinks) || !existingParentIdLinks.contains(partnerDirectoryParamToMatch.getId());
        return equalityOfPid && notAlreadyLinked;
    }

    private void addLinkToTrackedObject(
        String parentId,
        String childId,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        boolean batchMode
    ) {
        // The new link carries the current time as its creation date; whether a repeat pair is
        // found in the set depends on how the link class defines equality.
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(parentId, childId);
        if (processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            log.debug("trackedObjectToTrackedObjectLink {} is already processed", trackedObjectToTrackedObjectLink);
            return;
        }

        // The pair is recorded only after the DAO call returns, so if the call throws, the pair
        // stays unrecorded.
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        log.debug("persisted trackedObjectToTrackedObjectLink={}", trackedObjectToTrackedObjectLink);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * The second argument is stored as the child id.
     */
    private TrackedObjectToTrackedObjectLink createTrackedObjectToTrackedObjectLink(String parentId, String linkId) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        trackedObjectToTrackedObjectLink.setChildId(linkId);
        return trackedObjectToTrackedObjectLink;
    }

    /**
     * True for any type other than the three parameter kinds, and for an item with neither created
     * nor updated ids.
     */
    private boolean shouldSkipPdParameterLinking(CttSynchronizationResultItem resultItem) {
        if (!resultItem.getObjectType().equals(BINARY_PARAMETER) && !resultItem.getObjectType().equals(STRING_PARAMETER) && !resultItem.getObjectType().equals(ALTERNATIVE_PARTNER)) {
            return true;
        }
        // Both lists must be empty to skip; a single created or updated id is enough to relink the
        // type.
        return CollectionUtils.isEmpty(resultItem.getCreatedObjectIds()) && CollectionUtils.isEmpty(resultItem.getUpdatedObjectIds());
    }

    /**
     * This overload limits the search to the given ids, so only changed objects are returned.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(
        List<String> trackedObjectIds,
        TrackedObjectType trackedObjectType,
        Agent agent
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectSearchCriteria;
    }

    /**
     * Without ids this returns every latest non-deleted object of the type, which the forced
     * rebuild relies on.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        return trackedObjectSearchCriteria;
    }

    /**
     * Covers the three parameter kinds that partners may link to; partners themselves are
     * excluded.
     */
    private TrackedObjectSearchCriteria createPartnerDirectoryObjectsSearchCriteria(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));

        trackedObjectSearchCriteria.setObjectTypes(
            Arrays.asList(
                TrackedObjectType.BINARY_PARAMETER,
                TrackedObjectType.STRING_PARAMETER,
                TrackedObjectType.ALTERNATIVE_PARTNER
            )
        );
        return trackedObjectSearchCriteria;
    }

    /**
     * Selects only partner directory partners, the candidate parents for parameter links.
     */
    private TrackedObjectSearchCriteria createPartnerSearchCriteria(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = initTrackedObjectSearchCriteria(agent);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PD_PARTNER));
        return trackedObjectSearchCriteria;
    }

    /**
     * Base for every search here: the agent's organization and id, latest versions only, deleted
     * objects excluded.
     */
    private TrackedObjectSearchCriteria initTrackedObjectSearchCriteria(Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectSearchCriteria;
    }
}
