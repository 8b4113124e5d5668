/*
 * Derives, from each landscape's technical name mapping rules, the name a source object takes on
 * each later system, and packages each hop as a pair of source and target name mappings. Source
 * objects come from the agent of the first landscape's source item. In the chained walk, each
 * landscape's target name and group id become the next landscape's source, so the order of
 * getLandscapes() decides the result. Mappings are built in memory only, except in
 * mapNewObjectAcrossTheBranchesOfCompositeLandscapes, which inserts them through the mapping DAO.
 * getExistentObjectsAcrossTheBranchOfCompositeLandscape prefers stored mappings and falls back to
 * rule-built ones hop by hop.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Works out the name every object of the first source system gets on each system of a landscape
 * (or of a branch of landscapes) from the technical name mapping rules.
 */
@Slf4j
@RequiredArgsConstructor
@DomainService
public class TrackedObjectNameMappingManager {

    /**
     * Supplies the source objects and, on request, the existing target object whose group id is
     * linked to a target mapping.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Reads stored mappings to detect objects already mapped and to rebuild a branch, and inserts
     * the mappings of new objects.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    private final LandscapeDao landscapeDao;

    /**
     * Loads the whole composite landscape so that a matching landscape can be checked as the head
     * of its branch.
     */
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Builds one chain of mapping groups, without storing it, for each current non-deleted source
     * object of the first landscape, and each chain looks up existing target objects. The list is
     * empty when the first landscape has no source item or that item has no agent.
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> buildObjectsAcrossTheBranchOfCompositeLandscape(CompositeLandscape compositeLandscape, boolean batchMode) {
        Landscape firstLandscape = compositeLandscape.getFirstLandscape();
        List<ObjectAcrossTheBranchOfCompositeLandscape> result = new ArrayList<>();
        for (TrackedObject sourceObject : loadSourceObjects(firstLandscape, batchMode)) {
            result.add(buildObjectAcrossTheBranch(compositeLandscape, sourceObject, batchMode));
        }
        log.debug("Built {} objects across the branch of composite landscape {}", result.size(), compositeLandscape.getId());
        return result;
    }

    /**
     * An object made on the first source system of a composite landscape after its creation takes
     * its place across the branch as the objects present at creation did. Returns the stored
     * mappings.
     */
    public List<TrackedObjectNameMapping> mapNewObjectAcrossTheBranchesOfCompositeLandscapes(TrackedObject trackedObject, boolean batchMode) {
        List<TrackedObjectNameMapping> storedMappings = new ArrayList<>();
        // Only landscapes whose source system runs on the object's agent can take this object as a
        // source.
        LandscapeSearchCriteria criteria = LandscapeSearchCriteria.builder(trackedObject.getOrganizationId()).sourceAgentId(trackedObject.getAgentId()).build();
        for (Landscape landscape : landscapeDao.searchByCriteria(criteria, batchMode)) {
            String sourceItemId = landscape.getSourceLandscapeItemId();
            // Three cases are skipped. The first is a landscape outside any composite. The second
            // is a landscape whose platform limits transportable types to a list without this
            // object's type; other platforms have no list and pass. The third is an object that
            // already has a stored entry for this name on the source item, so a repeated call adds
            // no duplicates.
            if (landscape.getCompositeLandscapeId() == null
                || (objectTypesOf(landscape.getPlatform()) != null && !objectTypesOf(landscape.getPlatform()).contains(trackedObject.getObjectType()))
                || trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                    trackedObject.getOrganizationId(), sourceItemId, trackedObject.getObjectType(), trackedObject.getName(), sourceItemId, batchMode) != null) {
                continue;
            }
            // The composite is loaded to check the landscape's position: an object is mapped only
            // from the landscape at the head of the branch, because later landscapes get their
            // names through the chain.
            CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
                landscape.getCompositeLandscapeId(), trackedObject.getOrganizationId(), batchMode);
            if (!compositeLandscape.getFirstLandscape().getId().equals(landscape.getId())) {
                continue;
            }
            // Each hop gives two rows, source then target, which are inserted and returned in that
            // order. A branch of three landscapes therefore stores six mappings per new object.
            for (TrackedObjectNameMappingGroup group : buildObjectAcrossTheBranch(compositeLandscape, trackedObject, batchMode).getObjectNameMappingGroups()) {
                for (TrackedObjectNameMapping mapping : List.of(group.getSourceMapping(), group.getTargetMapping())) {
                    trackedObjectNameMappingDao.insert(mapping, batchMode);
                    storedMappings.add(mapping);
                }
            }
        }
        return storedMappings;
    }

    /**
     * Walks the landscapes in order and looks up the existing target object on every hop. For
     * example, if landscape one's rule turns Order into Order_Q, landscape two maps from Order_Q,
     * using the group id of the object found as Order_Q on the first target.
     */
    private ObjectAcrossTheBranchOfCompositeLandscape buildObjectAcrossTheBranch(CompositeLandscape compositeLandscape, TrackedObject sourceObject, boolean batchMode) {
        ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranch = new ObjectAcrossTheBranchOfCompositeLandscape();
        String sourceName = sourceObject.getName();
        String sourceGroupId = sourceObject.getGroupId();
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            TrackedObjectNameMappingGroup group = buildGroup(landscape, sourceObject.getObjectType(), sourceName, sourceGroupId, true, batchMode);
            objectAcrossTheBranch.getObjectNameMappingGroups().add(group);
            // The next landscape of the chain starts from the name on this landscape's target.
            sourceName = group.getTargetMapping().getObjectName();
            // A null group id, meaning no object was found on the target, passes on as null, so
            // the next hop's source mapping is unlinked too.
            sourceGroupId = group.getTargetMapping().getTrackedObjectGroupId();
        }
        return objectAcrossTheBranch;
    }

    /**
     * Rebuilds the mappings from the names stored for the branch: each object is followed from
     * the first source system over the stored target names.
     */
    public List<ObjectAcrossTheBranchOfCompositeLandscape> getExistentObjectsAcrossTheBranchOfCompositeLandscape(
        CompositeLandscape compositeLandscape, String organizationId, boolean batchMode
    ) {
        // Uses the same source objects as the build method, but each hop is keyed by the chained
        // source name and the landscape's source item id.
        Landscape firstLandscape = compositeLandscape.getFirstLandscape();
        List<ObjectAcrossTheBranchOfCompositeLandscape> result = new ArrayList<>();
        for (TrackedObject sourceObject : loadSourceObjects(firstLandscape, batchMode)) {
            ObjectAcrossTheBranchOfCompositeLandscape objectAcrossTheBranch = new ObjectAcrossTheBranchOfCompositeLandscape();
            String sourceName = sourceObject.getName();
            String sourceGroupId = sourceObject.getGroupId();
            for (Landscape landscape : compositeLandscape.getLandscapes()) {
                LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
                LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
                // Both lookups pass the chained source name and the source item id. The first
                // names the source item as the item whose entry is wanted, the second names the
                // target item.
                TrackedObjectNameMapping sourceMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                    organizationId, sourceItem.getId(), sourceObject.getObjectType(), sourceName, sourceItem.getId(), batchMode);
                TrackedObjectNameMapping targetMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                    organizationId, targetItem.getId(), sourceObject.getObjectType(), sourceName, sourceItem.getId(), batchMode);
                // Stored rows are used only when both halves exist. Otherwise the hop is rebuilt
                // from the rules with new ids and is not stored here, so a missing row on one hop
                // does not stop the later hops.
                TrackedObjectNameMappingGroup group = sourceMapping != null && targetMapping != null
                    ? new TrackedObjectNameMappingGroup(sourceMapping, targetMapping)
                    : buildGroup(landscape, sourceObject.getObjectType(), sourceName, sourceGroupId, true, batchMode);
                objectAcrossTheBranch.getObjectNameMappingGroups().add(group);
                // The next hop starts from the stored target name when there is one, so a stored
                // name that differs from the rules carries on down the chain.
                sourceName = group.getTargetMapping().getObjectName();
                sourceGroupId = group.getTargetMapping().getTrackedObjectGroupId();
            }
            result.add(objectAcrossTheBranch);
        }
        return result;
    }

    /**
     * One mapping group for each object of the landscape's source system; with lookupTargetObjects
     * the target mapping is linked to the object that already exists under the mapped name.
     */
    public List<TrackedObjectNameMappingGroup> prepareTrackedObjectNameMappingsForTheLandscape(Landscape landscape, boolean lookupTargetObjects, boolean batchMode) {
        // Unlike the branch methods, this does not chain: every group starts from the object's own
        // name on this landscape's source. Without lookupTargetObjects, every target mapping gets
        // a null group id.
        List<TrackedObjectNameMappingGroup> groups = new ArrayList<>();
        for (TrackedObject sourceObject : loadSourceObjects(landscape, batchMode)) {
            groups.add(buildGroup(landscape, sourceObject.getObjectType(), sourceObject.getName(), sourceObject.getGroupId(), lookupTargetObjects, batchMode));
        }
        return groups;
    }

    /**
     * When there is no source item, or the item has no agent, the empty list makes callers build
     * nothing. Otherwise it asks for the current versions of non-deleted objects of the platform's
     * transportable types on the source agent.
     */
    private List<TrackedObject> loadSourceObjects(Landscape landscape, boolean batchMode) {
        LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
        if (sourceItem == null || sourceItem.getAgentId() == null) {
            return List.of();
        }
        return trackedObjectSearchService.searchByCriteria(
            TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                .agentId(sourceItem.getAgentId())
                .objectTypes(objectTypesOf(landscape.getPlatform()))
                .isDeleted(false)
                .isLastObjects(true)
                .build(),
            false,
            batchMode
        );
    }

    private TrackedObjectNameMappingGroup buildGroup(
        Landscape landscape, TrackedObjectType objectType, String sourceName, String sourceGroupId, boolean lookupTargetObject, boolean batchMode
    ) {
        // Either item may be null. A missing target item gives a target mapping with a null item
        // id and skips the target lookup.
        LandscapeItem sourceItem = landscape.getSourceLandscapeItem();
        LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
        String targetName = mapName(landscape, objectType, sourceName);

        TrackedObjectNameMapping sourceMapping = newMapping(landscape, sourceItem, objectType, sourceName, sourceGroupId);
        String targetGroupId = null;
        // The target object is searched under the mapped name, so the target mapping links to the
        // group of whichever object already has that name on the target agent, or to no group.
        if (lookupTargetObject && targetItem != null && targetItem.getAgentId() != null) {
            TrackedObject targetObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
                targetName, objectType, targetItem.getAgentId(), landscape.getOrganizationId(), true, batchMode);
            targetGroupId = targetObject != null ? targetObject.getGroupId() : null;
        }
        TrackedObjectNameMapping targetMapping = newMapping(landscape, targetItem, objectType, targetName, targetGroupId);
        return new TrackedObjectNameMappingGroup(sourceMapping, targetMapping);
    }

    /**
     * Takes the rule for this object type from the landscape's common object name rules. With no
     * rules, or no rule for the type, the name is kept, so Order stays Order.
     */
    private String mapName(Landscape landscape, TrackedObjectType objectType, String sourceName) {
        ParameterMappingRules rules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        ParameterMappingRule rule = rules != null ? rules.getObjectTypeToTechnicalNameMappingRuleMap().get(objectType) : null;
        return rule != null ? rule.apply(sourceName, null) : sourceName;
    }

    private TrackedObjectNameMapping newMapping(Landscape landscape, LandscapeItem landscapeItem, TrackedObjectType objectType, String name, String groupId) {
        TrackedObjectNameMapping mapping = new TrackedObjectNameMapping();
        // Every call draws a fresh random id, so rebuilding the same object gives mappings with
        // new ids each time.
        mapping.setId(UUID.randomUUID().toString());
        mapping.setLandscapeItemId(landscapeItem != null ? landscapeItem.getId() : null);
        mapping.setObjectType(objectType);
        mapping.setObjectName(name);
        mapping.setTrackedObjectGroupId(groupId);
        mapping.setOrganizationId(landscape.getOrganizationId());
        return mapping;
    }

    /**
     * Lists the transportable object types of the two platforms handled here. For any other
     * platform it returns null, which the new-object check treats as no restriction on type.
     */
    private List<TrackedObjectType> objectTypesOf(Platform platform) {
        if (Platform.API_MANAGEMENT.equals(platform)) {
            return TrackedObjectType.getApiManagementTypesAllowedForTransport();
        }
        if (Platform.CPI.equals(platform)) {
            return TrackedObjectType.getCpiTypesAllowedForTransport();
        }
        return null;
    }
}
