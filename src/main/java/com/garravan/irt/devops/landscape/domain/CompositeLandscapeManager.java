/*
 * Turns requests to create or update a composite landscape, which is a chain of two-system
 * landscapes, into command objects that callers then persist. Creation validates the request,
 * loads the agents once, builds and numbers each binary landscape, links each landscape to the
 * next, and then derives technical tags, tag-to-group links and transport denying rules from the
 * tracked object name mappings. Update loads the stored composite, checks it, and copies the
 * editable settings into it. It rebuilds the name mappings and technical tags only when forced or
 * when a landscape's technical name mapping rules changed. Landscapes are changed in place through
 * their deserialized additional data, which must be serialized back after each edit.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless domain service that delegates to injected DAOs, validators and managers. Both public
 * flows return commands rather than saving anything, so the landscapes they change in place stay
 * unsaved until the caller persists those commands.
 */
@Slf4j
@RequiredArgsConstructor
@DomainService
public class CompositeLandscapeManager {

    private final AgentDao agentDao;

    private final TagDao tagDao;

    /**
     * Validates and builds each binary landscape on its own; this class then numbers the
     * landscapes and chains them together.
     */
    private final LandscapeManager landscapeManager;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    private final CompositeLandscapeValidator compositeLandscapeValidator;

    /**
     * Builds new name mappings, or loads the stored ones, for the objects that travel along the
     * composite's chain of landscapes.
     */
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    /**
     * Runs the checks first, then builds the landscapes, links, composite, mappings and tags in a
     * fixed order, because each later step reads fields that earlier steps set on the same
     * landscape objects.
     */
    public CreateCompositeLandscapeCommand prepareAndValidateCompositeLandscapeForCreation(CreateCompositeLandscapeRequest request, boolean batchMode) {
        log.debug("#prepareAndValidateCompositeLandscapeForCreation: request={}, batchMode={}", request, batchMode);
        request.validate();

        // Fails when a composite with the new id already exists in the organization, before any
        // agent lookup or model building is done.
        compositeLandscapeValidator.requireThatCompositeLandscapeNotExists(
            request.getNewCompositeLandscapeId(),
            request.getOrganizationId(),
            batchMode
        );
        compositeLandscapeValidator.requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(request);
        compositeLandscapeValidator.requireThatTransportReviewerIsAlsoLandscapeDeveloper(request);
        compositeLandscapeValidator.requireThatTransportExecutorIsAlsoLandscapeDeveloper(request);

        // Agents are fetched in one search for all binary requests, keyed by id. The same map
        // feeds the uniqueness check and every per-landscape preparation, so no binary request
        // triggers its own lookup.
        Map<String, Agent> agents = loadAgentsRelatedToRequest(request, batchMode);
        compositeLandscapeValidator.requireLandscapeItemDefinitionUniqueness(request, agents, batchMode);

        List<CreateLandscapeCommand> createLandscapeCommands = prepareBinaryLandscapesForCreation(
            request,
            agents,
            batchMode
        );

        // Fills each landscape's predecessors and successors before the composite is built from
        // those same landscape objects, so the composite sees a chained order.
        List<AddBinaryLandscapeLinkRequest> binaryLandscapeLinksToCreate = prepareLinksForBinaryLandscapesAndEnrichWithPredecessorsAndSuccessors(
            createLandscapeCommands.stream()
                .map(CreateLandscapeCommand::getLandscapeToCreate)
                .collect(Collectors.toList())
        );

        // The composite is built from the landscapes in request order, which is also the order of
        // their order numbers (1, 2, 3, ...).
        CompositeLandscape compositeLandscape = CompositeLandscape.createFromLandscapes(
            createLandscapeCommands.stream()
                .map(CreateLandscapeCommand::getLandscapeToCreate)
                .collect(Collectors.toList())
        );

        // The mappings must exist before the tags, because the tag-to-group links are derived from
        // the tracked object group ids inside these mappings.
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape =
            trackedObjectNameMappingManager.buildObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, batchMode);

        TechnicalTagsInitializationResult technicalTagsInitializationResult = initializeTechnicalTagsForLandscapeItems(
            compositeLandscape,
            objectsAcrossTheBranchOfCompositeLandscape
        );
        // Tag ids are written onto the items before the denying rules are set up, and both steps
        // use the same item-id-to-tag map, so items and rules refer to the same tags.
        enrichLandscapeItemsWithTechnicalTagIds(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());
        initTransportDenyingRulesForBinaryLandscapes(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());

        CreateCompositeLandscapeCommand createCompositeLandscapeCommand = CreateCompositeLandscapeCommand.builder()
            .compositeLandscapeToCreate(compositeLandscape)
            .objectsAcrossTheBranchOfCompositeLandscape(objectsAcrossTheBranchOfCompositeLandscape)
            .binaryLandscapeLinksToCreate(binaryLandscapeLinksToCreate)
            .technicalTagsToCreate(technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap().values().stream().distinct().toList())
            .technicalTagLinksToCreate(technicalTagsInitializationResult.getTagToTrackedObjectGroupLinks())
            .build();

        log.trace("Prepared createCompositeLandscapeCommand: {}", createCompositeLandscapeCommand);
        return createCompositeLandscapeCommand;
    }

    /**
     * Validates the update against the stored composite, applies the editable settings to it, and
     * either keeps the existing name mappings or rebuilds mappings and technical tags.
     */
    public UpdateCompositeLandscapeCommand prepareAndValidateCompositeLandscapeForUpdate(UpdateCompositeLandscapeRequest updateRequest, boolean batchMode) {
        log.debug("#prepareAndValidateCompositeLandscapeForUpdate: updateRequest={}, batchMode={}", updateRequest, batchMode);
        updateRequest.validate();

        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            updateRequest.getCompositeLandscapeId(),
            updateRequest.getOrganizationId(),
            batchMode
        );

        // Ensures every landscape id in the request belongs to this composite. The lookups by
        // landscape id further down depend on this.
        compositeLandscapeValidator.requireThatLandscapeIdsInUpdateRequestMatchLandscapeIdsInCompositeLandscape(
            updateRequest,
            compositeLandscape
        );
        compositeLandscapeValidator.requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(updateRequest);

        compositeLandscapeValidator.requireThatLandscapeDoesntHaveTransportsDependentOnApprove(
            updateRequest,
            compositeLandscape,
            batchMode
        );

        UpdateCompositeLandscapeCommand.UpdateCompositeLandscapeCommandBuilder updateCompositeLandscapeCommandBuilder =
            UpdateCompositeLandscapeCommand.builder()
                .compositeLandscapeToUpdate(compositeLandscape);

        // Must run before updateCompositeLandscapeModelParametersThatCanBeUpdated, because that
        // call overwrites the stored mapping rules this comparison reads.
        List<Landscape> existingLandscapesWhichParameterMappingRulesAreChanged = getExistingLandscapesWhichParameterMappingRulesAreChanged(
            updateRequest,
            compositeLandscape
        );
        // Landscapes whose technical name rules changed must not carry approved transports, since
        // the rebuild further down replaces their mappings and tags.
        compositeLandscapeValidator.requireThatLandscapesDoesntHaveApprovedTransports(
            existingLandscapesWhichParameterMappingRulesAreChanged,
            batchMode
        );
        compositeLandscapeValidator.requireThatAllParameterValuesOfSourceSystemAreNotEmpty(updateRequest, compositeLandscape);
        compositeLandscapeValidator.requireThatTransportReviewerIsAlsoLandscapeDeveloper(updateRequest);
        compositeLandscapeValidator.requireThatTransportExecutorIsAlsoLandscapeDeveloper(updateRequest);

        // From here on, the loaded composite holds the request's values; the changes live in the
        // deserialized additional data and are serialized per landscape.
        updateCompositeLandscapeModelParametersThatCanBeUpdated(compositeLandscape, updateRequest);
        // Called for its effect of refreshing predecessors and successors on the stored
        // landscapes; the link requests it returns are not collected on the update path.
        prepareLinksForBinaryLandscapesAndEnrichWithPredecessorsAndSuccessors(compositeLandscape.getLandscapes());

        // Existing mappings are kept only when the caller did not force reconfiguration and no
        // landscape's technical name rules changed. Otherwise the command carries deletions of the
        // old technical tags and their replacements.
        if (
            !updateRequest.isReconfigureForcibly() && !CollectionUtils.isNotEmpty(existingLandscapesWhichParameterMappingRulesAreChanged)
        ) {
            // Loads the stored name mappings so the command can carry them unchanged; no tags are
            // created or deleted on this path.
            List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape =
                trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(
                    compositeLandscape,
                    updateRequest.getOrganizationId(),
                    batchMode
                );
            updateCompositeLandscapeCommandBuilder
                .existentObjectsAcrossTheBranchOfCompositeLandscape(existentObjectsAcrossTheBranchOfCompositeLandscape);
        } else {
            reconfigureParameters(updateCompositeLandscapeCommandBuilder, compositeLandscape, updateRequest.getOrganizationId(), batchMode);
        }

        UpdateCompositeLandscapeCommand updateCompositeLandscapeCommand = updateCompositeLandscapeCommandBuilder.build();
        log.trace("Prepared updateCompositeLandscapeCommand: {}", updateCompositeLandscapeCommand);
        return updateCompositeLandscapeCommand;
    }

    /**
     * Rebuilds name mappings and technical tags for a composite that already exists, writing the
     * results into the caller's builder and setting both reinitialization flags. It also changes
     * the composite's items and denying rules in place.
     */
    public void reconfigureParameters(UpdateCompositeLandscapeCommand.UpdateCompositeLandscapeCommandBuilder updateCompositeLandscapeCommandBuilder,
                                      CompositeLandscape compositeLandscape,
                                      String organizationId,
                                      boolean batchMode) {
        List<ObjectAcrossTheBranchOfCompositeLandscape> newObjectsAcrossTheBranchOfCompositeLandscape =
            trackedObjectNameMappingManager.buildObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, batchMode);

        // The old tag ids are collected before enrichLandscapeItemsWithTechnicalTagIds overwrites
        // each item's tagId. Running it afterwards would collect the new ids and schedule the
        // fresh tags for deletion.
        List<String> technicalTagIdsToDelete = compositeLandscape.getLandscapes().stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .map(LandscapeItem::getTagId)
            .distinct()
            .collect(Collectors.toList());

        // Old tag names are removed from the denying rules before the new source tag names are
        // added, so a new tag whose name equals an old one is not stripped again.
        removeLandscapeItemTechnicalTagsFromDenyingRules(
            compositeLandscape,
            technicalTagIdsToDelete,
            organizationId,
            batchMode
        );

        TechnicalTagsInitializationResult technicalTagsInitializationResult = initializeTechnicalTagsForLandscapeItems(
            compositeLandscape,
            newObjectsAcrossTheBranchOfCompositeLandscape
        );

        enrichLandscapeItemsWithTechnicalTagIds(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());
        initTransportDenyingRulesForBinaryLandscapes(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());

        // Both reinitialization flags are set together, so the command carries the deletions and
        // the new mappings, tags and links as one set.
        updateCompositeLandscapeCommandBuilder
            .requiresObjectNameMappingReinitialization(true)
            .newObjectsAcrossTheBranchOfCompositeLandscape(newObjectsAcrossTheBranchOfCompositeLandscape)
            .requiresTechnicalTagsReinitialization(true)
            .technicalTagIdsToDelete(technicalTagIdsToDelete)
            .technicalTagsToCreate(technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap().values().stream().distinct().toList())
            .technicalTagLinksToCreate(technicalTagsInitializationResult.getTagToTrackedObjectGroupLinks());
    }

    /**
     * Maps each binary request to a generic landscape creation request, runs the per-landscape
     * validation and preparation, and then stamps composite-wide values and order numbers onto the
     * results.
     */
    private List<CreateLandscapeCommand> prepareBinaryLandscapesForCreation(
        CreateCompositeLandscapeRequest createCompositeLandscapeRequest,
        Map<String, Agent> agents,
        boolean batchMode
    ) {
        // Every binary request inherits the requester and organization of the composite request,
        // and all of them share the one agent map.
        List<CreateLandscapeCommand> createLandscapeCommands = createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests().stream()
            .map(request -> mapCreateBinaryLandscapeRequestToCreateLandscapeRequest(
                request,
                createCompositeLandscapeRequest.getRequestedBy(),
                createCompositeLandscapeRequest.getOrganizationId()
            ))
            .map(request -> landscapeManager.prepareAndValidateLandscapeForCreation(request, agents, batchMode))
            .peek(createLandscapeCommand -> {
                createLandscapeCommand.getLandscapeToCreate().setCompositeLandscapeId(createCompositeLandscapeRequest.getNewCompositeLandscapeId());
                createLandscapeCommand.getLandscapeToCreate().setTransportWorkflow(createCompositeLandscapeRequest.getTransportWorkflow());
            })
            .collect(Collectors.toList());

        // Order numbers are 1-based and follow request order; three binary requests get 1, 2 and
        // 3.
        for (int landscapeIndex = 0; landscapeIndex < createLandscapeCommands.size(); landscapeIndex++) {
            createLandscapeCommands.get(landscapeIndex).getLandscapeToCreate().setOrderNumber(landscapeIndex + 1);
        }

        return createLandscapeCommands;
    }

    /**
     * Walks the landscapes in list order, pairing each one with the next. Every pair gets one link
     * request and mutual successor/predecessor entries, so n landscapes produce n - 1 links.
     */
    private List<AddBinaryLandscapeLinkRequest> prepareLinksForBinaryLandscapesAndEnrichWithPredecessorsAndSuccessors(List<Landscape> binaryLandscapes) {
        List<AddBinaryLandscapeLinkRequest> linksToCreate = new ArrayList<>();

        // A single landscape has no neighbour, so it gets no links and no predecessor or successor
        // entries.
        if (binaryLandscapes.size() == 1) {
            return linksToCreate;
        }

        Landscape previousLandscape = binaryLandscapes.get(0);

        for (int ind = 1; ind < binaryLandscapes.size(); ind++) {
            Landscape currentLandscape = binaryLandscapes.get(ind);
            // Each neighbour is added as a toBuilder() rebuild, a separate instance, rather than
            // as the same landscape object held in the list.
            previousLandscape.getSuccessors().add(currentLandscape.toBuilder().build());
            currentLandscape.getPredecessors().add(previousLandscape.toBuilder().build());

            // Links point from the earlier landscape to the later one; for landscapes A, B, C this
            // yields A→B and B→C.
            linksToCreate.add(new AddBinaryLandscapeLinkRequest(previousLandscape.getId(), currentLandscape.getId()));

            previousLandscape = currentLandscape;
        }

        return linksToCreate;
    }

    /**
     * Creates one technical tag per source item and per first target item, then links each tag to
     * the tracked object groups mapped for its item. It returns the map and the links together,
     * because callers use both.
     */
    protected TechnicalTagsInitializationResult initializeTechnicalTagsForLandscapeItems(
        CompositeLandscape compositeLandscape,
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape
    ) {
        Map<String, Tag> landscapeItemIdToTechnicalTagMap = prepareLandscapeItemTechnicalTags(
            compositeLandscape
        );

        // Groups tracked object group ids by landscape item id, taking both the source and the
        // target side of every mapping group and skipping sides without a group id. A group with
        // source item S (group g1) and target item T (no group) contributes only S→[g1].
        Map<String, List<String>> landscapeItemIdToRelatedTrackedObjectGroupIds = objectsAcrossTheBranchOfCompositeLandscape.stream()
            .flatMap(objectAcrossTheBranchOfCompositeLandscape -> objectAcrossTheBranchOfCompositeLandscape.getObjectNameMappingGroups().stream())
            .flatMap(objectNameMappingGroup -> Stream.of(
                objectNameMappingGroup.getSourceMapping(),
                objectNameMappingGroup.getTargetMapping()
            ))
            .filter(objectNameMapping -> objectNameMapping.getTrackedObjectGroupId() != null)
            .collect(
                Collectors.groupingBy(
                    TrackedObjectNameMapping::getLandscapeItemId,
                    Collectors.mapping(
                        TrackedObjectNameMapping::getTrackedObjectGroupId,
                        Collectors.toList()
                    )
                )
            );

        // Only items that have both a technical tag and at least one group id produce links.
        Set<TagToTrackedObjectGroupLink> landscapeItemTechnicalTagsToTrackedObjectLinks =
            prepareLinksBetweenLandscapeItemTechnicalTagsAndTrackedObjectGroups(
                landscapeItemIdToTechnicalTagMap,
                landscapeItemIdToRelatedTrackedObjectGroupIds
            );

        return new TechnicalTagsInitializationResult(
            landscapeItemIdToTechnicalTagMap,
            new ArrayList<>(landscapeItemTechnicalTagsToTrackedObjectLinks)
        );
    }

    /**
     * Returns the stored landscapes whose technical name mapping rules differ from the ones in the
     * request. Each request entry is resolved by landscape id against the stored composite.
     */
    private List<Landscape> getExistingLandscapesWhichParameterMappingRulesAreChanged(UpdateCompositeLandscapeRequest updateRequest,
                                                                                      CompositeLandscape existingCompositeLandscape) {
        Map<String, Landscape> existingLandscapeMap = Utils.buildIdToObjectMap(existingCompositeLandscape.getLandscapes(), Landscape::getId);
        List<Landscape> existingLandscapesWhichParameterMappingRulesAreChanged = new ArrayList<>();

        for (UpdateBinaryLandscapeRequest updateBinaryLandscapeRequest: updateRequest.getUpdateBinaryLandscapeRequests()) {
            Landscape existingLandscape = existingLandscapeMap.get(updateBinaryLandscapeRequest.getLandscapeId());
            // The stored rules are read from the landscape's current deserialized additional data,
            // so this must run before the request's rules are copied in.
            ParameterMappingRules existingParameterRules = existingLandscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
            ParameterMappingRules newMappingRules = updateBinaryLandscapeRequest.getParameterMappingRules();

            boolean technicalNameRulesAreDifferent = areTechnicalNameMappingRulesChanged(existingParameterRules, newMappingRules);
            if (technicalNameRulesAreDifferent) {
                existingLandscapesWhichParameterMappingRulesAreChanged.add(existingLandscape);
            }
        }

        return existingLandscapesWhichParameterMappingRulesAreChanged;
    }

    /**
     * Pairs each stored landscape with its request entry by landscape id. Collectors.toMap throws
     * IllegalStateException if the request repeats an id.
     */
    private void updateCompositeLandscapeModelParametersThatCanBeUpdated(CompositeLandscape compositeLandscape, UpdateCompositeLandscapeRequest updateRequest) {
        Map<String, UpdateBinaryLandscapeRequest> landscapeIdToUpdateBinaryLandscapeRequestMap = updateRequest.getUpdateBinaryLandscapeRequests().stream()
            .collect(Collectors.toMap(UpdateBinaryLandscapeRequest::getLandscapeId, Function.identity()));

        for (Landscape landscape: compositeLandscape.getLandscapes()) {
            updateBinaryLandscapeModelParametersThatCanBeUpdated(landscape, landscapeIdToUpdateBinaryLandscapeRequestMap.get(landscape.getId()));
        }
    }

    /**
     * Builds the tags in landscape order, source item before target item, and keeps that order
     * through the LinkedHashMap. The last factory argument is true for source items and false for
     * target items.
     */
    private Map<String, Tag> prepareLandscapeItemTechnicalTags(CompositeLandscape compositeLandscape) {
        Map<String, Tag> landscapeItemIdToTechnicalTagMap = new LinkedHashMap<>();
        Landscape firstLandscape = compositeLandscape.getFirstLandscape();
        // The first landscape's source tag is created once up front, so every landscape that
        // reuses it shares the same Tag instance.
        Tag firstSourceLandscapeItemTechnicalTag = LandscapeItemTechnicalTagFactory.createLandscapeItemTechnicalTag(
            firstLandscape.getSourceLandscapeItem().getSystemDescription(),
            firstLandscape.getSourceLandscapeItem().getAgentSystemId(),
            firstLandscape.getOrganizationId(),
            true
        );

        compositeLandscape.getLandscapes().forEach(landscape -> {
            Tag sourceLandscapeItemTechnicalTag;
            // Under LOCKED_VERSION, every landscape's source item reuses the first source tag;
            // otherwise only the first landscape does. For landscapes A, B, C, the locked workflow
            // gives one source tag and the other workflows give three.
            if (compositeLandscape.getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION || landscape.getId().equals(firstLandscape.getId())) {
                sourceLandscapeItemTechnicalTag = firstSourceLandscapeItemTechnicalTag;
            } else {
                sourceLandscapeItemTechnicalTag = LandscapeItemTechnicalTagFactory.createLandscapeItemTechnicalTag(
                    landscape.getSourceLandscapeItem().getSystemDescription(),
                    landscape.getSourceLandscapeItem().getAgentSystemId(),
                    landscape.getOrganizationId(),
                    true
                );
            }
            // Keyed by item id; an item id seen again would replace the earlier entry.
            landscapeItemIdToTechnicalTagMap.put(landscape.getSourceLandscapeItemId(), sourceLandscapeItemTechnicalTag);

            // Each landscape's first target item always gets its own new tag, whatever the
            // workflow.
            Tag targetLandscapeItemTechnicalTag = LandscapeItemTechnicalTagFactory.createLandscapeItemTechnicalTag(
                landscape.getFirstTargetLandscapeItem().getSystemDescription(),
                landscape.getFirstTargetLandscapeItem().getAgentSystemId(),
                landscape.getOrganizationId(),
                false
            );
            landscapeItemIdToTechnicalTagMap.put(landscape.getFirstTargetLandscapeItem().getId(), targetLandscapeItemTechnicalTag);
        });

        return landscapeItemIdToTechnicalTagMap;
    }

    /**
     * Sets each landscape item's tagId from the map entry with the same item id. The map built in
     * prepareLandscapeItemTechnicalTags has entries for source items and first target items.
     */
    private void enrichLandscapeItemsWithTechnicalTagIds(
        CompositeLandscape compositeLandscape,
        Map<String, Tag> landscapeItemIdToTechnicalTagMap
    ) {
        compositeLandscape.getLandscapes().stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .forEach(landscapeItem -> landscapeItem.setTagId(landscapeItemIdToTechnicalTagMap.get(landscapeItem.getId()).getId()));
    }

    /**
     * Removes the given tags, by name, from the object tag criteria of every landscape's denying
     * rules. It then serializes each landscape so the edits reach the stored form.
     */
    private void removeLandscapeItemTechnicalTagsFromDenyingRules(
        CompositeLandscape existingCompositeLandscape,
        List<String> idsOfTechnicalTagsToDeleteFromDenyingRules,
        String organizationId,
        boolean batchMode
    ) {
        // Nothing to remove, so the tag search is skipped as well.
        if (CollectionUtils.isEmpty(idsOfTechnicalTagsToDeleteFromDenyingRules)) {
            return;
        }

        // The denying rules hold tag names, as initTransportDenyingRules shows, so the ids are
        // first resolved to names with one tag search.
        Set<String> technicalTagsNamesToDeleteFromDenyingRules = tagDao.searchByCriteria(
                TagSearchCriteria.builder(organizationId)
                    .tagIds(idsOfTechnicalTagsToDeleteFromDenyingRules)
                    .build(),
                batchMode
            ).stream()
            .map(Tag::getName)
            .collect(Collectors.toSet());

        existingCompositeLandscape.getLandscapes().stream()
            .map(landscape -> landscape.getDeserializedAdditionalData().getTransportDenyingRules())
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(transportDenyingRules -> {
                // Names are removed from all three criteria sets, although initialization adds
                // them only to the allow-if-matches set.
                transportDenyingRules.getCommonCriteria().getObjectTags().removeAll(technicalTagsNamesToDeleteFromDenyingRules);
                transportDenyingRules.getAllowIfMatchesCriteria().getObjectTags().removeAll(technicalTagsNamesToDeleteFromDenyingRules);
                transportDenyingRules.getDenyIfObjectExistsCriteria().getObjectTags().removeAll(technicalTagsNamesToDeleteFromDenyingRules);
            });

        // The removals above changed only deserialized additional data; this writes it back for
        // every landscape, including those without denying rules.
        existingCompositeLandscape.getLandscapes().forEach(Landscape::serializeAdditionalData);
    }

    /**
     * Makes sure each landscape has denying rules, adds the name of its source item's technical
     * tag to the allow-if-matches object tags, and serializes the landscape.
     */
    private void initTransportDenyingRulesForBinaryLandscapes(
        CompositeLandscape compositeLandscape,
        Map<String, Tag> landscapeItemIdToTechnicalTagMap
    ) {
        compositeLandscape.getLandscapes().forEach(landscape -> {
            Landscape.AdditionalData landscapeAdditionalData = landscape.getDeserializedAdditionalData();
            // Landscapes without denying rules get an empty rule set, so the add below has a
            // criteria object to write into.
            if (!landscapeAdditionalData.getTransportDenyingRules().isPresent()) {
                landscapeAdditionalData.setTransportDenyingRules(new TransportDenyingRules());
            }

            TransportDenyingRules transportDenyingRules = landscapeAdditionalData.getTransportDenyingRules().get();
            // Under LOCKED_VERSION, every landscape receives the same name here, the first source
            // tag's name.
            transportDenyingRules.getAllowIfMatchesCriteria().getObjectTags().add(
                landscapeItemIdToTechnicalTagMap.get(landscape.getSourceLandscapeItemId()).getName()
            );
            // Serialized per landscape straight after its edit, so the stored additional data
            // carries the new tag name.
            landscape.serializeAdditionalData();
        });
    }

    /**
     * Produces one link per pair of an item's tag id and one of that item's group ids. The
     * LinkedHashSet drops repeated pairs as judged by the link's equals and keeps the first-seen
     * order.
     */
    private Set<TagToTrackedObjectGroupLink> prepareLinksBetweenLandscapeItemTechnicalTagsAndTrackedObjectGroups(
        Map<String, Tag> landscapeItemIdToTechnicalTagMap,
        Map<String, List<String>> landscapeItemIdToRelatedTrackedObjectGroupIds
    ) {
        Set<TagToTrackedObjectGroupLink> preparedLinks = new LinkedHashSet<>();

        landscapeItemIdToTechnicalTagMap.forEach((landscapeItemId, tag) -> {
            // Items with a tag but no mapped group produce no links.
            if (!landscapeItemIdToRelatedTrackedObjectGroupIds.containsKey(landscapeItemId)) {
                return;
            }

            preparedLinks.addAll(
                landscapeItemIdToRelatedTrackedObjectGroupIds.get(landscapeItemId).stream()
                    .map(trackedObjectGroupId -> new TagToTrackedObjectGroupLink(tag.getId(), trackedObjectGroupId))
                    .toList()
            );
        });

        return preparedLinks;
    }

    /**
     * Treats the rules as unchanged when the two maps hold the same values with the same counts,
     * ignoring keys and order. For example, {X: r1, Y: r2} against {Y: r1, X: r2} counts as
     * unchanged, and {X: r1} against {X: r1, Y: r1} counts as changed.
     */
    protected boolean areTechnicalNameMappingRulesChanged(ParameterMappingRules existingParameterRules, ParameterMappingRules newMappingRules) {
        boolean technicalNameRulesAreEqual = CollectionUtils.isEqualCollection(
            existingParameterRules.getObjectTypeToTechnicalNameMappingRuleMap().values(),
            newMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().values()
        );
        return !technicalNameRulesAreEqual;
    }

    /**
     * Fetches, in one search, every agent named as a source or target in the binary requests. It
     * then requires that each returned agent has the composite request's platform.
     */
    protected Map<String, Agent> loadAgentsRelatedToRequest(CreateCompositeLandscapeRequest createCompositeLandscapeRequest, boolean batchMode) {
        Map<String, Agent> agents = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(createCompositeLandscapeRequest.getOrganizationId())
                    .agentIds(getUniqueAgentIdsFromRequest(createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests()))
                    .build(),
                batchMode
            )
            .stream()
            .collect(Collectors.toMap(Agent::getId, Function.identity()));
        // Only the agents the search returned are checked; one agent on a different platform fails
        // the whole request with IllegalArgumentException.
        if (!agents.values().stream().allMatch(agent -> agent.getPlatform().equals(createCompositeLandscapeRequest.getPlatform()))) {
            throw new IllegalArgumentException("Not all agent ids in request have specified platform " + createCompositeLandscapeRequest.getPlatform());
        }
        return agents;
    }

    /**
     * Collects source and target agent ids into a set, so an agent used by several landscapes is
     * searched for once; the returned order is not defined.
     */
    private List<String> getUniqueAgentIdsFromRequest(List<CreateBinaryLandscapeRequest> createBinaryLandscapeRequests) {
        Set<String> agentIds = new HashSet<>();
        for (CreateBinaryLandscapeRequest createBinaryLandscapeRequest: createBinaryLandscapeRequests) {
            agentIds.add(createBinaryLandscapeRequest.getSourceAgentId());
            agentIds.add(createBinaryLandscapeRequest.getTargetAgentId());
        }
        return new ArrayList<>(agentIds);
    }

    /**
     * Builds a two-item creation request for one binary landscape. The landscape is always binary
     * and always uses integrated transport management, and the request is validated before it is
     * returned.
     */
    protected CreateLandscapeRequest mapCreateBinaryLandscapeRequestToCreateLandscapeRequest(
        CreateBinaryLandscapeRequest createBinaryLandscapeRequest,
        String requestedBy,
        String organizationId
    ) {
        CreateLandscapeRequest createLandscapeRequest = CreateLandscapeRequest.builder()
            .platform(createBinaryLandscapeRequest.getPlatform())
            .name(createBinaryLandscapeRequest.getName())
            .binary(true)
            .useIntegratedTransportManagement(true)
            .restrictExecution(createBinaryLandscapeRequest.isRestrictExecution())
            .transportExecutorEmails(createBinaryLandscapeRequest.getTransportExecutorEmails())
            .restrictAccess(createBinaryLandscapeRequest.isRestrictAccess())
            .landscapeDevelopers(createBinaryLandscapeRequest.getLandscapeDevelopers())
            .saveTransportConfigurationBeforeApproval(createBinaryLandscapeRequest.isSaveTransportConfigurationBeforeApproval())
            .allowTransportOfOlderVersions(createBinaryLandscapeRequest.isAllowTransportOfOlderVersions())
            .useInheritFromSourceByDefaultForExistingObjects(createBinaryLandscapeRequest.isUseInheritFromSourceByDefaultForExistingObjects())
            .enableNamingValidation(createBinaryLandscapeRequest.isEnableNamingValidation())
            .scheduledTransportsExecutionTime(createBinaryLandscapeRequest.getScheduledTransportsExecutionTime())
            .transportDenyingRules(createBinaryLandscapeRequest.getTransportDenyingRules())
            .parameterMappingRules(createBinaryLandscapeRequest.getParameterMappingRules())
            .webhookIntegrations(createBinaryLandscapeRequest.getWebhookIntegrations())
            .transportValidationTags(createBinaryLandscapeRequest.getTransportValidationTags())
            .emailNotificationConfig(createBinaryLandscapeRequest.getEmailNotificationConfig())
            .commentPropagationPolicy(createBinaryLandscapeRequest.getCommentPropagationPolicy())
            .replacementRules(createBinaryLandscapeRequest.getReplacementRules())
            .fetchExternalTicketsSendMessageRequestId(createBinaryLandscapeRequest.getFetchExternalTicketsSendMessageRequestId())
            .ticketPrefix(createBinaryLandscapeRequest.getTicketPrefix())
            .transportPrefix(createBinaryLandscapeRequest.getTransportPrefix())
            .requestedBy(requestedBy)
            .organizationId(organizationId)
            .build();

        // The source item is always item 1 and the target item always item 2, which is the order
        // the per-landscape preparation receives them in.
        CreateLandscapeRequest.CreateLandscapeItemRequest createSourceLandscapeItemRequest =
            CreateLandscapeRequest.CreateLandscapeItemRequest.builder()
                .orderNum(1)
                .agentId(createBinaryLandscapeRequest.getSourceAgentId())
                .systemDescription(createBinaryLandscapeRequest.getSourceItemDescription())
                .build();
        CreateLandscapeRequest.CreateLandscapeItemRequest createTargetLandscapeItemRequest =
            CreateLandscapeRequest.CreateLandscapeItemRequest.builder()
                .orderNum(2)
                .agentId(createBinaryLandscapeRequest.getTargetAgentId())
                .systemDescription(createBinaryLandscapeRequest.getTargetItemDescription())
                .build();

        // For CPI, approval, reviewers and deploy-after-transport sit on the target item, and the
        // replication and B2B flags are copied as well. Other platforms keep approval and
        // reviewers at landscape level and skip the CPI-only flags.
        if (createBinaryLandscapeRequest.getPlatform().equals(Platform.CPI)) {
            createLandscapeRequest.setEnableReplication(createBinaryLandscapeRequest.isEnableReplication());
            createLandscapeRequest.setAttachDependentObjectsForB2B(createBinaryLandscapeRequest.isAttachDependentObjectsForB2B());
            createLandscapeRequest.setAutoActivateB2bAgreements(createBinaryLandscapeRequest.isAutoActivateB2bAgreements());
            createLandscapeRequest.setSuppressWarningsForAuxiliaryB2BObjects(createBinaryLandscapeRequest.isSuppressWarningsForAuxiliaryB2BObjects());

            createTargetLandscapeItemRequest.setRequireApproval(createBinaryLandscapeRequest.isRequireTransportApproval());
            createTargetLandscapeItemRequest.setReviewerEmails(createBinaryLandscapeRequest.getTransportReviewerEmails());
            createTargetLandscapeItemRequest.setDeployAfterTransport(createBinaryLandscapeRequest.isDeployAfterTransport());
        } else {
            createLandscapeRequest.setRequireTransportApproval(createBinaryLandscapeRequest.isRequireTransportApproval());
            createLandscapeRequest.setTransportReviewerEmails(createBinaryLandscapeRequest.getTransportReviewerEmails());
        }

        // Items are added after the platform branch, so target item settings made for CPI are
        // included.
        createLandscapeRequest.getLandscapeItems().add(createSourceLandscapeItemRequest);
        createLandscapeRequest.getLandscapeItems().add(createTargetLandscapeItemRequest);
        // The prefix goes in front of any validation errors, so a failure points to this mapping
        // step.
        createLandscapeRequest.validate("Mapped request for binary landscape creation is not valid:\n");
        return createLandscapeRequest;
    }

    /**
     * Copies the editable settings from the request onto a stored binary landscape, using the same
     * CPI-versus-other split as creation. It finishes by serializing the additional data.
     */
    private void updateBinaryLandscapeModelParametersThatCanBeUpdated(
        Landscape binaryLandscape,
        UpdateBinaryLandscapeRequest updateBinaryLandscapeRequest
    ) {
        Landscape.AdditionalData binaryLandscapeAdditionalData = binaryLandscape.getDeserializedAdditionalData();
        binaryLandscapeAdditionalData.setRestrictExecution(updateBinaryLandscapeRequest.isRestrictExecution());
        binaryLandscapeAdditionalData.setTransportExecutorEmails(updateBinaryLandscapeRequest.getTransportExecutorEmails());
        binaryLandscapeAdditionalData.setRestrictAccess(updateBinaryLandscapeRequest.isRestrictAccess());
        binaryLandscapeAdditionalData.setLandscapeDevelopers(updateBinaryLandscapeRequest.getLandscapeDevelopers());
        binaryLandscapeAdditionalData.setSaveTransportConfigurationBeforeApproval(updateBinaryLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        binaryLandscapeAdditionalData.setAllowTransportOfOlderVersions(updateBinaryLandscapeRequest.isAllowTransportOfOlderVersions());
        binaryLandscapeAdditionalData.setUseInheritFromSourceByDefaultForExistingObjects(updateBinaryLandscapeRequest.isUseInheritFromSourceByDefaultForExistingObjects());
        // The request's denying rules replace the stored ones as a whole. On the reconfigure path,
        // technical tag names are then removed from and added to this replacement.
        binaryLandscapeAdditionalData.setTransportDenyingRules(updateBinaryLandscapeRequest.getTransportDenyingRules());
        binaryLandscapeAdditionalData.setWebhookIntegrations(updateBinaryLandscapeRequest.getWebhookIntegrations());
        binaryLandscapeAdditionalData.setEmailNotificationConfig(updateBinaryLandscapeRequest.getEmailNotificationConfig());

        // The stored mapping rules are overwritten here, which is why the comparison in
        // getExistingLandscapesWhichParameterMappingRulesAreChanged has to run earlier.
        binaryLandscapeAdditionalData.setCommonObjectNameMappingRules(updateBinaryLandscapeRequest.getParameterMappingRules());
        binaryLandscapeAdditionalData.setReplacementRules(updateBinaryLandscapeRequest.getReplacementRules());
        binaryLandscapeAdditionalData.setTransportValidationTags(updateBinaryLandscapeRequest.getTransportValidationTags());
        binaryLandscapeAdditionalData.setCommentPropagationPolicy(updateBinaryLandscapeRequest.getCommentPropagationPolicy());

        if (binaryLandscape.getPlatform().equals(Platform.CPI)) {
            binaryLandscape.setEnableReplication(updateBinaryLandscapeRequest.isEnableReplication());
            binaryLandscape.getFirstTargetLandscapeItem().setRequireApproval(updateBinaryLandscapeRequest.isRequireTransportApproval());

            // The target item keeps its own additional data; it is serialized separately, because
            // serializing the landscape covers only the landscape's data.
            LandscapeItem.AdditionalData targetLandscapeItemAdditionalData = binaryLandscape.getFirstTargetLandscapeItem().getDeserializedAdditionalData();
            targetLandscapeItemAdditionalData.setReviewerEmails(updateBinaryLandscapeRequest.getTransportReviewerEmails());
            targetLandscapeItemAdditionalData.setDeployAfterTransport(updateBinaryLandscapeRequest.isDeployAfterTransport());
            binaryLandscape.getFirstTargetLandscapeItem().serializeAdditionalData();

            binaryLandscapeAdditionalData.setAttachDependentObjectsForB2B(updateBinaryLandscapeRequest.isAttachDependentObjectsForB2B());
            binaryLandscapeAdditionalData.setAutoActivateB2bAgreements(updateBinaryLandscapeRequest.isAutoActivateB2bAgreements());
            binaryLandscapeAdditionalData.setSuppressWarningsForAuxiliaryB2BObjects(updateBinaryLandscapeRequest.isSuppressWarningsForAuxiliaryB2BObjects());
        } else {
            binaryLandscape.setRequireTransportApproval(updateBinaryLandscapeRequest.isRequireTransportApproval());

            binaryLandscapeAdditionalData.setTransportReviewerEmails(updateBinaryLandscapeRequest.getTransportReviewerEmails());
        }

        binaryLandscape.setEnableNamingValidation(updateBinaryLandscapeRequest.isEnableNamingValidation());
        binaryLandscape.setScheduledTransportsExecutionTime(updateBinaryLandscapeRequest.getScheduledTransportsExecutionTime());
        binaryLandscape.setFetchExternalTicketsSendMessageRequestId(updateBinaryLandscapeRequest.getFetchExternalTicketsSendMessageRequestId());
        binaryLandscape.getDeserializedAdditionalData().setTicketPrefix(updateBinaryLandscapeRequest.getTicketPrefix());
        binaryLandscape.getDeserializedAdditionalData().setTransportPrefix(updateBinaryLandscapeRequest.getTransportPrefix());
        // Runs last, so every change made to the landscape's deserialized additional data in this
        // method is written back.
        binaryLandscape.serializeAdditionalData();
    }

    /**
     * Carries the item-id-to-tag map together with the tag-to-group links from
     * initializeTechnicalTagsForLandscapeItems. Both creation and reconfiguration need the map for
     * tagging items and denying rules, and need the links for the command.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    private static class TechnicalTagsInitializationResult {

        /**
         * Insertion-ordered map from a landscape item id to its technical tag. One Tag may appear
         * under several ids when the workflow shares the first source tag.
         */
        private Map<String, Tag> landscapeItemIdToTechnicalTagMap;

        /**
         * Links without repeats, in the order they were first produced.
         */
        private List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks;

    }

}
