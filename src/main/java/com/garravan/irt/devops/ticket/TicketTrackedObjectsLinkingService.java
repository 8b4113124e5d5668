/*
 * Links tracked objects to tickets as ticket-to-object link rows, growing a selection with the
 * objects it depends on, then filtering, validating and recording what was attached. Requests flow
 * from the public entry points into attachTrackedObjects or attachLastVersionsOfTrackedObjects.
 * These load the objects, add linked shared resources and B2B agreements, apply deny and exclusion
 * rules and license checks, then insert, reattach or detach link rows per object or per version
 * group. attachAllRelatedTrackedObjects walks each attached object's child graph and adds the
 * parties, components, systems, parents and packages the set lacks before handing the ids on. Each
 * attach also adds group ids to the ticket's source group set in its serialized additional data
 * and asks the ticket linking service to link the tickets that delivered the current source state.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.ExclusionRulesFilteringService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static com.garravan.irt.common.model.TrackedObject.getCommunicationComponentIDFromName;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ALTERNATIVE_PARTNER;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CHANNEL;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_COMPANY_PROFILE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.COMPONENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PARTY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SYSTEM;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getChildObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getChildTransportObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiSharedResourceTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getCpiTypesAllowedForTransport;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getFileTransportObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getParentObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getPartnerDirectoryObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.getTransportObjectTypes;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isIntegrationAdvisoryObject;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isTpmObject;

/**
 * Holds no mutable state of its own: Lombok's RequiredArgsConstructor builds a constructor from
 * the final collaborator fields below, and each method keeps its working maps and lists in local
 * variables.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsLinkingService {

    private final TicketDao ticketDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Supplies the per-ticket object lists used here: the latest versions attached to a ticket,
     * all objects of a ticket, or the attached target non-IRT objects of a previous ticket.
     */
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final ExclusionRulesFilteringService exclusionRulesFilteringService;
    /**
     * Called after each attach with ids of source objects, so that tickets which delivered their
     * current state get linked to this ticket.
     */
    private final TicketLinkingService ticketLinkingService;
    /**
     * Checks licenses for the objects about to be linked, given the ticket type, main landscape id
     * and organization; it runs only when the caller asks for license validation.
     */
    private final TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator;

    /**
     * Batch entry point: the latest tracked objects of each ticket are loaded, keyed by ticket id
     * and expanded with everything they depend on, with configuration scenarios resolved to all
     * levels because the flag is passed as false. Tickets sharing an id collapse into one map
     * entry, the later one winning. No status check is made on this path, since the inner attach
     * runs with validateTicketStatus false, and tickets whose expansion finds nothing related add
     * no result to the merge.
     */
    @Transactional
    public AttachTrackedObjectsResult attachAllRelatedTrackedObjects(List<Ticket> tickets,
                                                                     String organizationId,
                                                                     boolean batchMode) {
        log.debug("#attachAllRelatedTrackedObjects(List<Ticket> tickets, String organizationId, boolean batchMode): {}, {}, {}", tickets, organizationId, batchMode);
        Map<String, List<TrackedObject>> ticketIdToTrackedObjects = new HashMap<>();
        Map<String, Ticket> idToTicketMap = new HashMap<>();
        for (Ticket ticket : tickets) {
            ticketIdToTrackedObjects.put(ticket.getId(), ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), organizationId, batchMode));
            idToTicketMap.put(ticket.getId(), ticket);
        }
        return AttachTrackedObjectsResult.merge(attachAllRelatedTrackedObjects(
                ticketIdToTrackedObjects,
                idToTicketMap,
                false,
                organizationId,
                batchMode
        ).values());
    }

    @Transactional
    public AttachTrackedObjectsResult attachAllRelatedTrackedObjectsForSelectedTrackedObjects(String ticketId, Set<String> selectedTrackedObjectIds,
                                                                                              boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                                                                                              String organizationId, boolean batchMode) {
        // Fails unless the ticket exists and is PREPARED or IN_DEVELOPMENT; the loaded ticket is
        // handed to the Ticket overload so it is not fetched again.
        Ticket ticket = validateTicketExistenceAndStatus(ticketId, organizationId, true, batchMode);
        return attachAllRelatedTrackedObjectsForSelectedTrackedObjects(ticket, selectedTrackedObjectIds, resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, organizationId, batchMode);
    }

    /**
     * Restricts expansion to a chosen subset: the ticket's latest tracked objects are filtered in
     * place to those whose id is in selectedTrackedObjectIds, so selected ids that are not among
     * the ticket's latest objects are ignored. With
     * resolveOnlyDirectlyLinkedObjectsForConfigurationScenario true, a selected SCENARIO
     * contributes only its first level of children. No status check happens here; an empty match
     * gives an empty collection to merge.
     */
    public AttachTrackedObjectsResult attachAllRelatedTrackedObjectsForSelectedTrackedObjects(Ticket ticket, Set<String> selectedTrackedObjectIds,
                                                                                              boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                                                                                              String organizationId, boolean batchMode) {
        log.debug(
                "#attachAllRelatedTrackedObjectsForSelectedTrackedObjects(Ticket ticket, Set<String> selectedTrackedObjectIds, " +
                        "boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
                ticket, selectedTrackedObjectIds, resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, organizationId, batchMode
        );
        String ticketId = ticket.getId();
        List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode);
        CollectionUtils.filter(
                trackedObjects,
                trackedObject -> selectedTrackedObjectIds.contains(trackedObject.getId())
        );
        Map<String, List<TrackedObject>> ticketIdToTrackedObjects = new HashMap<>();
        ticketIdToTrackedObjects.put(ticketId, trackedObjects);
        Map<String, Ticket> idToTicketMap = new HashMap<>();
        idToTicketMap.put(ticketId, ticket);
        return AttachTrackedObjectsResult.merge(attachAllRelatedTrackedObjects(
                ticketIdToTrackedObjects,
                idToTicketMap,
                resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                organizationId,
                batchMode
        ).values());
    }

    /**
     * Copies a ticket's content to a new ticket. From the old ticket's latest objects it keeps
     * those whose attached flag is exactly TRUE, that are not integration advisory objects and
     * whose group is one of the old ticket's source groups. Integration advisory objects are
     * gathered separately under the same conditions. All ids are then attached to the new ticket
     * with latest versions, followed by dependent TPM objects when the old ticket's main landscape
     * enables them.
     */
    @Transactional
    public void attachTrackedObjectsFromOldTicket(String oldTicketId, Ticket newTicket, boolean validateLicense, String organizationId, boolean batchMode) {
        Ticket oldTicket = ticketDao.getByIdAndOrganizationId(oldTicketId, organizationId, batchMode);
        // The old ticket's landscape, not the new ticket's, decides below whether dependent TPM
        // objects are attached; resolveLandscape throws when the old ticket's type has no main
        // landscape.
        Landscape mainLandscape = resolveLandscape(oldTicket, organizationId, batchMode);

        List<TrackedObject> trackedObjectsAttachedToOldTicket = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(oldTicketId, organizationId, batchMode);
        List<String> trackedObjectIds = trackedObjectsAttachedToOldTicket.stream()
                .filter(trackedObject ->
                        Boolean.TRUE.equals(trackedObject.getAttachedToTicket()) &&
                        !isIntegrationAdvisoryObject(trackedObject.getObjectType()) &&
                        oldTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId())
                )
                .map(TrackedObject::getId)
                .toList();

        // Integration advisory objects come from a separate query over all objects of the old
        // ticket rather than from the latest-version list used above.
        List<String> integrationAdvisoryTrackedObjectIds = findAllAttachedIntegrationAdvisoryTrackedObjects(
                oldTicket,
                organizationId,
                batchMode
        );

        List<String> allTrackedObjectIds = new ArrayList<>(trackedObjectIds);
        allTrackedObjectIds.addAll(integrationAdvisoryTrackedObjectIds);

        // With nothing attached and in scope on the old ticket, nothing is copied, the new ticket
        // is not updated and no TPM expansion runs.
        if (CollectionUtils.isEmpty(allTrackedObjectIds)) {
            return;
        }

        // Calls the Ticket overload directly, so the request's source groups are the old ticket's
        // and decide which processed objects go to ticket linking.
        // addSourceTrackedObjectGroupIdsToTicket set to true makes the processed objects' group
        // ids get recorded on the new ticket.
        AttachTrackedObjectsResult attachTrackedObjectsResult = attachLastVersionsOfTrackedObjects(newTicket, AttachTrackedObjectsRequest.builder()
                .organizationId(organizationId)
                .ticketId(newTicket.getId())
                .trackedObjectIds(allTrackedObjectIds)
                .sourceTrackedObjectGroupIds(oldTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds())
                .validateObjectLicense(validateLicense)
                .useLatestVersions(true)
                .addSourceTrackedObjectGroupIdsToTicket(true)
                .build(), batchMode);

        // Uses the TPM ids the attach reported, which are ids of processed objects of TPM types;
        // with the landscape flag off or no TPM ids it only logs.
        attachAllDependentTpmForSelectedTrackedObjectsIfRequired(
                newTicket,
                mainLandscape.getDeserializedAdditionalData().isAttachDependentObjectsForB2B(),
                attachTrackedObjectsResult.getFilteredTpmTrackedObjectIds(),
                organizationId,
                batchMode
        );
    }

    /**
     * Applies the same attached, source-group test as the caller but keeps only integration
     * advisory objects, reading the old ticket's source group set through its deserialized
     * additional data.
     */
    private List<String> findAllAttachedIntegrationAdvisoryTrackedObjects(Ticket oldTicket, String organizationId, boolean batchMode) {
        List<TrackedObject> allTrackedObjectsForOldTicket = ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(oldTicket.getId(), false, organizationId, batchMode);
        return allTrackedObjectsForOldTicket.stream()
                .filter(trackedObject ->
                        Boolean.TRUE.equals(trackedObject.getAttachedToTicket()) &&
                        isIntegrationAdvisoryObject(trackedObject.getObjectType()) &&
                        oldTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId())
                )
                .map(TrackedObject::getId)
                .toList();
    }

    /**
     * Attaches by explicit ids or, when the list is null or empty and previousTicketId is
     * non-empty, by the attached target non-IRT objects of that previous ticket. Example: empty
     * ids and a previous ticket holding three such objects attaches those three; empty ids with an
     * empty previousTicketId, or a previous ticket holding none, fails with an
     * ApplicationException. Null ticket or organization ids fail the asserts; existence is always
     * checked and status only when validateTicketStatus is true.
     */
    @Transactional
    public AttachTrackedObjectsResult attachTrackedObjects(String ticketId, List<String> trackedObjectIds, String previousTicketId,
                                                           boolean validateTicketStatus, boolean validateObjectLicense,
                                                           String organizationId, boolean batchMode) {
        log.debug(
                "#attachTrackedObjects(String ticketId, List<String> trackedObjectIds, String previousTicketId, " +
                        "boolean validateTicketStatus, boolean validateObjectLicense, String organizationId, boolean batchMode): {}, {}, {}, {}, {}, {}, {}",
                ticketId, trackedObjectIds, previousTicketId, validateTicketStatus, validateObjectLicense, organizationId, batchMode
        );
        Assert.notNull(ticketId, "Ticket Id cannot be null");
        Assert.notNull(organizationId, "Organization Id cannot be null");
        validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (CollectionUtils.isEmpty(trackedObjectIds) && StringUtils.isNotEmpty(previousTicketId)) {
            List<TrackedObject> attachedTargetNonIrtTrackedObjectsFromPreviousTicket =
                    ticketTrackedObjectsSearchService.findAttachedTargetNonIrtTrackedObjectsByTicketId(previousTicketId, organizationId, batchMode);
            trackedObjectIds = Utils.getValuesList(attachedTargetNonIrtTrackedObjectsFromPreviousTicket, AbstractEntity::getId);
        }
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            throw new ApplicationException(String.format("trackedObjectIds is empty and nothing can be found by previousTicketId %s", previousTicketId));
        }
        return attachTrackedObjects(ticket, trackedObjectIds, validateObjectLicense, organizationId, batchMode);
    }

    /**
     * Attaches exactly the given versions, with no switch to latest versions. The loaded objects
     * grow by linked shared-resource objects and by agreements over B2B scenarios, get their tags
     * and pass the denying rules for the main landscape; denied objects go back to the caller in
     * the result. If the list is empty after filtering the call fails. Each remaining object is
     * checked against the landscape's transport mode and linked by id, iFlow configurations are
     * linked afterwards, and TPM ids feed the dependent-object expansion.
     */
    @Transactional
    public AttachTrackedObjectsResult attachTrackedObjects(Ticket ticket, List<String> trackedObjectIds, boolean validateObjectLicense, String organizationId, boolean batchMode) {
        String ticketId = ticket.getId();
        Landscape mainLandscape = resolveLandscape(ticket, organizationId, batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        // Ids that match no object of the organization simply do not appear in the result, so they
        // are dropped without error.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Both helpers append to trackedObjects in place and skip ids that were already requested,
        // so filtering, license checks and linking below include these extra objects.
        addTrackedObjectsWhichAreLinkedToSharedResources(trackedObjectIds, trackedObjects, organizationId, batchMode);
        addAgreementsWhichAreLinkedToB2BScenarios(trackedObjectIds, trackedObjects, organizationId, batchMode);
        trackedObjectModelInitializationService.initTags(trackedObjects, organizationId, batchMode);

        // The union covers groups already recorded as sources on the ticket together with the
        // groups of the objects now being attached.
        Set<String> trackedObjectGroupIdsThatShouldBeFiltered = mergeTrackedObjectGroupIdsThatShouldBeFiltered(ticket, trackedObjects);
        List<TrackedObject> filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                trackedObjects,
                trackedObjectGroupIdsThatShouldBeFiltered,
                mainLandscape,
                batchMode
        );
        // Also reached when none of the requested ids matched an object, since the list is then
        // empty from the start.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException("Transport is denied for all selected objects, no objects are attached to the ticket");
        }

        // License validation runs after the denying rules, on the list as it stands then, using
        // the ticket's type, main landscape id and organization.
        if (validateObjectLicense) {
            ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(
                    trackedObjects,
                    ticket.getTicketType(),
                    ticket.getMainLandscapeId(),
                    ticket.getOrganizationId(),
                    batchMode
            );
        }

        // Existing links are keyed by tracked object id, so insertLinkToTrackedObject can tell a
        // version never linked from one linked and later detached.
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Map<String, TicketToTrackedObjectLink> trackedObjectIdToTicketToTrackedObjectLinkMap = buildIdToObjectMap(
                ticketToTrackedObjectLinks,
                TicketToTrackedObjectLink::getTrackedObjectId
        );

        List<String> processedTrackedObjectIds = new ArrayList<>();
        List<TrackedObject> sourceTrackedObjects = new ArrayList<>();
        Set<String> tpmTrackedObjectIds = new HashSet<>();
        List<TrackedObject> cpiIFlows = new ArrayList<>();
        // Validation happens per object inside the loop, so an object of a forbidden type throws
        // after earlier objects in the list have already been linked in this call.
        for (TrackedObject trackedObject : trackedObjects) {
            validateTransportTrackedObjects(mainLandscape, trackedObject);
            insertLinkToTrackedObject(ticketId, trackedObjectIdToTicketToTrackedObjectLinkMap, trackedObject, batchMode);
            processedTrackedObjectIds.add(trackedObject.getId());
            sourceTrackedObjects.add(trackedObject);
            if (CPI_IFLOW.equals(trackedObject.getObjectType())) {
                cpiIFlows.add(trackedObject);
            }
            if (isTpmObject(trackedObject.getObjectType())) {
                tpmTrackedObjectIds.add(trackedObject.getId());
            }
        }

        // iFlow configurations are handled after the main loop, with processedTrackedObjectIds as
        // the visited list, so a configuration already linked as a selected object is not linked
        // twice. A configuration linked here counts as a source object but is not checked by
        // validateTransportTrackedObjects, the license validator or the TPM test.
        for (TrackedObject cpiIFlow : cpiIFlows) {
            TrackedObject trackedObjectIFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(cpiIFlow, batchMode);
            if (trackedObjectIFlowConfiguration != null && !processedTrackedObjectIds.contains(trackedObjectIFlowConfiguration.getId())) {
                insertLinkToTrackedObject(ticketId, trackedObjectIdToTicketToTrackedObjectLinkMap, trackedObjectIFlowConfiguration, batchMode);
                processedTrackedObjectIds.add(trackedObjectIFlowConfiguration.getId());
                sourceTrackedObjects.add(trackedObjectIFlowConfiguration);
            }
        }

        // The group ids of every linked object, including added shared resources, agreements and
        // iFlow configurations, become source groups of the ticket, which is then serialized and
        // updated.
        addSourceTrackedObjectGroupIdsToTicket(ticket, sourceTrackedObjects, batchMode);
        // All linked ids go to the ticket linking service here, whereas
        // attachLastVersionsOfTrackedObjects passes only objects whose group is among the
        // request's source groups.
        ticketLinkingService.lookupAndLinkTicketsThatDeliveredCurrentSourceState(ticketId, sourceTrackedObjects.stream().map(TrackedObject::getId).collect(Collectors.toList()), batchMode);
        // TPM expansion runs only when the main landscape's additional data enables dependent B2B
        // objects and at least one linked object has a TPM type.
        attachAllDependentTpmForSelectedTrackedObjectsIfRequired(ticket, mainLandscape.getDeserializedAdditionalData().isAttachDependentObjectsForB2B(),
                tpmTrackedObjectIds, organizationId, batchMode);

        // This result reports only denied objects, with no TPM ids and no excluded objects. Each
        // denied object is reduced to a short info record holding its id, name, displayed name,
        // agent, type, software component name, group, version and deleted flag.
        return AttachTrackedObjectsResult.builder()
                .filteredObjectsWhoseTransportIsDenied(filteredObjectsDeniedForTransport.stream()
                        .map(trackedObject -> new TrackedObjectShortInfo(
                                trackedObject.getId(),
                                trackedObject.getName(),
                                trackedObject.getDisplayedName(),
                                trackedObject.getAgentId(),
                                trackedObject.getObjectType(),
                                trackedObject.getSwcName(),
                                trackedObject.getGroupId(),
                                trackedObject.getVersionIfVersionedFlagIsTrue(),
                                trackedObject.isDeleted()
                        ))
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Form taking a ticket id: it loads the ticket, overwrites the request's source group ids with
     * the ticket's current source groups and delegates to the Ticket overload. Only when the
     * request asks for related TPM objects does it then expand the reported TPM ids, and only if
     * the main landscape enables dependent B2B objects. The Ticket overload never starts TPM
     * expansion itself, so it happens only where a caller asks for it.
     */
    @Transactional
    public AttachTrackedObjectsResult attachLastVersionsOfTrackedObjects(AttachTrackedObjectsRequest attachTrackedObjectsRequest,
                                                            boolean batchMode) {
        Assert.notNull(attachTrackedObjectsRequest.getTicketId(), "Ticket Id cannot be null");
        String organizationId = attachTrackedObjectsRequest.getOrganizationId();

        Ticket ticket = ticketDao.getByIdAndOrganizationId(attachTrackedObjectsRequest.getTicketId(), organizationId, batchMode);
        // Resolving the landscape before delegating makes the call fail before any linking when
        // the ticket type has no main landscape.
        Landscape mainLandscape = resolveLandscape(ticket, organizationId, batchMode);
        attachTrackedObjectsRequest.setSourceTrackedObjectGroupIds(ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds());
        AttachTrackedObjectsResult attachTrackedObjectsResult = attachLastVersionsOfTrackedObjects(ticket, attachTrackedObjectsRequest, batchMode);

        if (attachTrackedObjectsRequest.isAddAllRelatedTpmTrackedObjectsIfRequired()) {
            attachAllDependentTpmForSelectedTrackedObjectsIfRequired(
                    ticket,
                    mainLandscape.getDeserializedAdditionalData().isAttachDependentObjectsForB2B(),
                    attachTrackedObjectsResult.getFilteredTpmTrackedObjectIds(),
                    organizationId,
                    batchMode
            );
        }
        return attachTrackedObjectsResult;
    }

    /**
     * Core versioned attach. Objects are loaded by id and grown by shared resources and B2B
     * agreements; with useLatestVersions they are replaced by the latest object of each group.
     * They then pass denying and exclusion rules and license checks and are linked so that older
     * versions in a group are detached, except for integration advisory objects kept as given.
     * Processed groups can be recorded on the ticket, and processed objects in the request's
     * source groups go to ticket linking.
     */
    @Transactional
    public AttachTrackedObjectsResult attachLastVersionsOfTrackedObjects(Ticket ticket,
                                                            AttachTrackedObjectsRequest attachTrackedObjectsRequest,
                                                            boolean batchMode) {
        Assert.notNull(ticket, "Ticket cannot be null");
        log.debug("#attachLastVersionsOfTrackedObjects: attachTrackedObjectsRequest={}, ticket={}, batchMode={}", attachTrackedObjectsRequest, ticket.getTechnicalTicketId(), batchMode);
        String organizationId = attachTrackedObjectsRequest.getOrganizationId();
        List<String> trackedObjectIds = attachTrackedObjectsRequest.getTrackedObjectIds();
        boolean validateTicketStatus = attachTrackedObjectsRequest.isValidateTicketStatus();
        boolean validateObjectLicense = attachTrackedObjectsRequest.isValidateObjectLicense();
        boolean useLatestVersions = attachTrackedObjectsRequest.isUseLatestVersions();
        boolean useLatestVersionsForIntegrationAdvisoryObjects = attachTrackedObjectsRequest.isUseLatestVersionsForIntegrationAdvisoryObjects();
        boolean addSourceTrackedObjectGroupIdsToTicket = attachTrackedObjectsRequest.isAddSourceTrackedObjectGroupIdsToTicket();

        // An empty or null id list fails here, before the ticket check; that check covers status
        // only when the request sets validateTicketStatus.
        Assert.notEmpty(trackedObjectIds, "Tracked Object Ids cannot be empty");
        Assert.notNull(organizationId, "Organization Id cannot be null");

        String ticketId = ticket.getId();
        validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        addTrackedObjectsWhichAreLinkedToSharedResources(trackedObjectIds, trackedObjects, organizationId, batchMode);
        addAgreementsWhichAreLinkedToB2BScenarios(trackedObjectIds, trackedObjects, organizationId, batchMode);

        // Two views of the ticket's existing links: by object id for exact-version linking and by
        // group id for version switching. Both are built once before the loop and are not
        // refreshed by the inserts made below.
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Map<String, TicketToTrackedObjectLink> idToTicketToTrackedObjectLinksMap = buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        Map<String, List<TicketToTrackedObjectLink>> groupIdIdToTicketToTrackedObjectLinksMap = buildMultiValueMapFromList(
                ticketToTrackedObjectLinks,
                TicketToTrackedObjectLink::getGroupId,
                TicketToTrackedObjectLink::getSelf
        );
        // Version switching. With useLatestVersionsForIntegrationAdvisoryObjects every loaded
        // object is replaced by the latest object of its group; otherwise integration advisory
        // objects stay at the loaded version and only the other groups are queried again. Example:
        // loaded iFlow v1 of group G1 and integration advisory object X of group G2 give [X,
        // latest of G1] with the flag off, and the latest of G1 and of G2 with it on.
        if (useLatestVersions) {
            if (useLatestVersionsForIntegrationAdvisoryObjects) {
                Set<String> groupIds = getValuesSet(trackedObjects, TrackedObject::getGroupId);
                trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setIsLastObjects(true);
                trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
                trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            } else {
                List<String> nonIntegrationAdvisoryObjectGroupIds = new ArrayList<>();
                List<TrackedObject> latestTrackedObjectsAndAnyIntegrationAdvisoryObjects = new ArrayList<>();

                for (TrackedObject trackedObject : trackedObjects) {
                    if (isIntegrationAdvisoryObject(trackedObject.getObjectType())) {
                        latestTrackedObjectsAndAnyIntegrationAdvisoryObjects.add(trackedObject);
                    } else {
                        nonIntegrationAdvisoryObjectGroupIds.add(trackedObject.getGroupId());
                    }
                }

                trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setIsLastObjects(true);
                trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(nonIntegrationAdvisoryObjectGroupIds));
                List<TrackedObject> nonIntegrationAdvisoryTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

                latestTrackedObjectsAndAnyIntegrationAdvisoryObjects.addAll(nonIntegrationAdvisoryTrackedObjects);
                trackedObjects = latestTrackedObjectsAndAnyIntegrationAdvisoryObjects;
            }
        }

        Set<String> filteredTpmTrackedObjectIds = new HashSet<>();
        List<TrackedObject> filteredObjectsDeniedForTransport = new ArrayList<>();
        List<TrackedObject> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();
        // Objects taken from target transport items skip tag loading and both rule filters, so no
        // denied or excluded objects are reported for them. Otherwise denying rules use the target
        // landscape id for DEVELOPMENT tickets and the migration landscape id for any other type,
        // while exclusion rules use the ticket's main landscape id.
        if (!attachTrackedObjectsRequest.isObjectsToAttachAreFromTargetTransportItems()) {
            trackedObjectModelInitializationService.initTags(trackedObjects, ticket.getOrganizationId(), batchMode);
            Set<String> trackedObjectGroupIdsThatShouldBeFiltered = mergeTrackedObjectGroupIdsThatShouldBeFiltered(ticket, trackedObjects);
            filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                    trackedObjects,
                    trackedObjectGroupIdsThatShouldBeFiltered,
                    (ticket.getTicketType() == TicketType.DEVELOPMENT)
                            ? ticket.getTargetLandscapeId()
                            : ticket.getMigrationLandscapeId(),
                    ticket.getOrganizationId(),
                    batchMode
            );
            filteredObjectsThatWereExcludedFromTransport = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
                    trackedObjects,
                    trackedObjectGroupIdsThatShouldBeFiltered,
                    ticket.getMainLandscapeId(),
                    batchMode
            );
        }
        // Reached whenever the list is empty at this point, whatever emptied it, so no link is
        // written.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException("Transport is denied for all selected objects, latest versions won't be attached to the ticket");
        }

        if (validateObjectLicense) {
            ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(
                    trackedObjects,
                    ticket.getTicketType(),
                    ticket.getMainLandscapeId(),
                    ticket.getOrganizationId(),
                    batchMode
            );
        }
        // processedTrackedObjects doubles as the visited list, compared with TrackedObject
        // equality, so an iFlow configuration linked while handling its iFlow is skipped if it
        // appears again later in the list.
        List<TrackedObject> processedTrackedObjects = new ArrayList<>();
        List<String> processedSourceTrackedObjectIds = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (processedTrackedObjects.contains(trackedObject)) {
                continue;
            }
            // Integration advisory objects kept at their loaded version are linked by exact id,
            // leaving other linked versions of their group untouched; all other objects, and
            // integration advisory objects that were refreshed, go through group-based linking
            // that detaches older versions.
            if (isIntegrationAdvisoryObject(trackedObject.getObjectType()) && !useLatestVersionsForIntegrationAdvisoryObjects) {
                insertLinkToTrackedObject(ticketId, idToTicketToTrackedObjectLinksMap, trackedObject, batchMode);
            } else {
                insertLinkToTrackedObjectDetachingPreviousVersions(ticketId, groupIdIdToTicketToTrackedObjectLinksMap, trackedObject, batchMode);
            }
            processedTrackedObjects.add(trackedObject);
            // Only objects whose group is among the request's source groups are sent to ticket
            // linking. Through the ticket-id overload that set is the ticket's current source
            // groups; from attachAllRelatedTrackedObjects it is those plus every related object's
            // group.
            if (attachTrackedObjectsRequest.getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId())) {
                processedSourceTrackedObjectIds.add(trackedObject.getId());
            }
            // For each iFlow the latest configuration object is linked with version switching
            // right away, inside the loop. It counts as a source object when either its own group
            // or the iFlow's group is a source group.
            if (CPI_IFLOW.equals(trackedObject.getObjectType())) {
                TrackedObject trackedObjectIFlowConfigurationLastVersion =
                        trackedObjectSearchService.getIFlowConfigurationTrackedObject(trackedObject, batchMode);
                if (trackedObjectIFlowConfigurationLastVersion != null && !processedTrackedObjects.contains(trackedObjectIFlowConfigurationLastVersion)) {
                    insertLinkToTrackedObjectDetachingPreviousVersions(
                            ticketId,
                            groupIdIdToTicketToTrackedObjectLinksMap,
                            trackedObjectIFlowConfigurationLastVersion,
                            batchMode
                    );
                    processedTrackedObjects.add(trackedObjectIFlowConfigurationLastVersion);
                    if (CollectionUtils.containsAny(
                            attachTrackedObjectsRequest.getSourceTrackedObjectGroupIds(),
                            trackedObjectIFlowConfigurationLastVersion.getGroupId(),
                            trackedObject.getGroupId()
                    )) {
                        processedSourceTrackedObjectIds.add(trackedObjectIFlowConfigurationLastVersion.getId());
                    }
                }
            }
            // TPM ids are taken from objects actually linked in this loop, after version switching
            // and filtering; callers use them for the dependent B2B expansion.
            if (isTpmObject(trackedObject.getObjectType())) {
                filteredTpmTrackedObjectIds.add(trackedObject.getId());
            }
        }
        // The flag decides whether the processed objects' group ids, iFlow configurations
        // included, join the ticket's source groups; attachAllRelatedTrackedObjects does not set
        // it and records groups itself afterwards.
        if (addSourceTrackedObjectGroupIdsToTicket) {
            addSourceTrackedObjectGroupIdsToTicket(ticket, processedTrackedObjects, batchMode);
        }
        ticketLinkingService.lookupAndLinkTicketsThatDeliveredCurrentSourceState(ticket.getId(), processedSourceTrackedObjectIds, batchMode);
        // Unlike attachTrackedObjects, this result also carries the TPM ids and the objects
        // removed by exclusion rules, mapped to the same short info form as denied objects.
        return AttachTrackedObjectsResult.builder()
                .filteredTpmTrackedObjectIds(filteredTpmTrackedObjectIds)
                .filteredObjectsWhoseTransportIsDenied(filteredObjectsDeniedForTransport.stream()
                        .map(trackedObject -> new TrackedObjectShortInfo(
                                trackedObject.getId(),
                                trackedObject.getName(),
                                trackedObject.getDisplayedName(),
                                trackedObject.getAgentId(),
                                trackedObject.getObjectType(),
                                trackedObject.getSwcName(),
                                trackedObject.getGroupId(),
                                trackedObject.getVersionIfVersionedFlagIsTrue(),
                                trackedObject.isDeleted()
                        ))
                        .collect(Collectors.toList()))
                .filteredObjectsThatWereExcludedFromTransport(filteredObjectsThatWereExcludedFromTransport.stream()
                        .map(trackedObject -> new TrackedObjectShortInfo(
                                trackedObject.getId(),
                                trackedObject.getName(),
                                trackedObject.getDisplayedName(),
                                trackedObject.getAgentId(),
                                trackedObject.getObjectType(),
                                trackedObject.getSwcName(),
                                trackedObject.getGroupId(),
                                trackedObject.getVersionIfVersionedFlagIsTrue(),
                                trackedObject.isDeleted()
                        ))
                        .collect(Collectors.toList()))
                .build();
    }

    /**
     * Default detach form: the ticket must exist and be PREPARED or IN_DEVELOPMENT.
     */
    @Transactional
    public void detachTrackedObjects(String ticketId, List<String> trackedObjectIds,
                                     String organizationId, boolean batchMode) {
        detachTrackedObjects(ticketId, trackedObjectIds, organizationId, true, batchMode);
    }

    /**
     * Detaching keeps the link rows and only marks them not attached, so a later exact-version
     * attach of the same object reattaches the row instead of inserting a new one. The ids are
     * first passed through a search scoped to the organization, so only ids of existing objects of
     * that organization reach the update.
     */
    @Transactional
    public void detachTrackedObjects(String ticketId, List<String> trackedObjectIds,
                                     String organizationId, boolean validateTicketStatus,
                                     boolean batchMode) {
        log.debug("#detachTrackedObjects(String id, List<String> trackedObjectIds, String organizationId, boolean batchMode): {}, {}, {}, {}", ticketId, trackedObjectIds, organizationId, batchMode);
        validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        trackedObjectIds = getValuesList(trackedObjects, AbstractEntity::getId);
        ticketDao.setAttachedFalseByTicketIdAndTrackedObjectIds(ticketId, trackedObjectIds, batchMode);
    }

    /**
     * Unlike detaching, this removes link rows, always outside batch mode and only for PREPARED or
     * IN_DEVELOPMENT tickets. The ticket's objects are read before the deletion, and the deleted
     * ids are then removed from that list to get the groups still present. A group stops being a
     * source group only when no remaining object of the ticket belongs to it. Example: with v1 and
     * v2 of group G linked, deleting v1 keeps G, while deleting both drops G.
     */
    @Transactional
    public void deleteLinksToTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId) {
        log.debug("#deleteLinksToTrackedObjects: ticketId = {}, trackedObjectIds = {}, organizationId = {}", ticketId, trackedObjectIds, organizationId);
        final boolean batchMode = false;

        final Ticket ticket = validateTicketExistenceAndStatus(ticketId, organizationId, true, batchMode);

        final List<TrackedObject> trackedObjectsAttachedToTicket =
                ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(ticketId, false, organizationId, batchMode);

        ticketDao.deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticketId, trackedObjectIds, batchMode);

        trackedObjectsAttachedToTicket.removeIf(trackedObject -> trackedObjectIds.contains(trackedObject.getId()));
        final Set<String> groupIdsAttachToTicketAfterRemoval = getValuesSet(trackedObjectsAttachedToTicket, TrackedObject::getGroupId);

        final TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        // Only link rows were deleted, so the objects can still be loaded here to read their group
        // ids.
        final List<TrackedObject> trackedObjectsToDelete = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        for (TrackedObject trackedObject : trackedObjectsToDelete) {
            if (!groupIdsAttachToTicketAfterRemoval.contains(trackedObject.getGroupId())) {
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().remove(trackedObject.getGroupId());
            }
        }

        // The removals were made on the deserialized additional data, so it is serialized again
        // before the ticket is updated.
        ticket.serializeAdditionalData();
        ticketDao.update(ticket, false);
    }

    /**
     * Expansion worker behind the public related-object entry points. For each ticket it expands
     * every attached, non-deleted object once, loading it with its linked objects and collecting
     * its descendants, then adds the parties, components, systems, parent objects and packages the
     * set still lacks. The whole set is attached through attachLastVersionsOfTrackedObjects.
     * Landscapes are cached per call, so tickets sharing a main landscape load it once; one result
     * is returned per ticket that had anything related.
     */
    private Map<String, AttachTrackedObjectsResult> attachAllRelatedTrackedObjects(Map<String, List<TrackedObject>> ticketIdToTrackedObjectsMap, Map<String, Ticket> ticketsMap,
                                                                                   boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, String organizationId, boolean batchMode) {
        log.debug(
                "#attachAllRelatedTrackedObjects(Map<String, List<TrackedObject>> ticketIdToTrackedObjectsMap, Map<String, Ticket> ticketsMap, " +
                        "boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
                ticketIdToTrackedObjectsMap, ticketsMap, resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, organizationId, batchMode
        );
        Map<String, AttachTrackedObjectsResult> ticketIdToAttachTrackedObjectsResult = new HashMap<>();
        Map<String, Landscape> landscapeIdToLandscapeMap = new HashMap<>();
        for (Map.Entry<String, List<TrackedObject>> ticketIdToTrackedObjectsEntry : ticketIdToTrackedObjectsMap.entrySet()) {
            String ticketId = ticketIdToTrackedObjectsEntry.getKey();
            List<TrackedObject> trackedObjects = ticketIdToTrackedObjectsEntry.getValue();
            Ticket ticket = ticketsMap.get(ticketId);
            // Every ticket id in the object map must have a ticket; a missing one throws after any
            // tickets processed earlier in this call have already been linked.
            if (ticket == null) {
                throw new ApplicationException(String.format("Ticket with id %s is not found", ticketId));
            }
            Landscape mainLandscape = defineMainLandscape(ticket, landscapeIdToLandscapeMap, organizationId, batchMode);
            Set<String> alreadyAttachedTrackedObjectIds = new HashSet<>();
            Set<TrackedObject> relatedTrackedObjects = new HashSet<>();
            for (TrackedObject trackedObject : trackedObjects) {
                // An object is expanded only if it is attached, not deleted and not yet seen for
                // this ticket, so an id listed twice is loaded once.
                if (trackedObject.getAttachedToTicket() &&
                        !trackedObject.isDeleted() &&
                        !alreadyAttachedTrackedObjectIds.contains(trackedObject.getId())
                ) {
                    alreadyAttachedTrackedObjectIds.add(trackedObject.getId());
                    // Only a SCENARIO, and only when the directly-linked flag is set, is loaded
                    // with initOnlyFirstLevelOfChilds; every other object is loaded without that
                    // limit.
                    TrackedObject trackedObjectWithLinks = trackedObjectSearchService.getObjectByIdWithLinkedObjects(
                            trackedObject.getId(),
                            organizationId,
                            TrackedObjectInitializationParameters.builder()
                                    .initOnlyFirstLevelOfChilds(trackedObject.getObjectType().equals(SCENARIO) && resolveOnlyDirectlyLinkedObjectsForConfigurationScenario)
                                    .build(),
                            batchMode
                    );
                    List<TrackedObjectType> trackedObjectTypesToSkip = new ArrayList<>();
                    // For objects from the CLOUD_TPM registry, partner directory object types are
                    // skipped at every level while descendants are collected.
                    if (trackedObjectWithLinks.getRegistryType() == RegistryType.CLOUD_TPM) {
                        trackedObjectTypesToSkip.addAll(getPartnerDirectoryObjectTypes());
                    }
                    addChildIdsToSet(
                            trackedObjectWithLinks,
                            resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                            trackedObjectTypesToSkip,
                            relatedTrackedObjects
                    );
                    // The expanded object itself is added too, so it is attached alongside its
                    // descendants.
                    relatedTrackedObjects.add(trackedObjectWithLinks);
                }
            }
            // The three helpers run in this order over the growing set, each querying the current
            // ids, so objects added by one step are seen by the next; parents added for child
            // types, for example, are then checked for their packages.
            addMissingPartiesComponentsAndSystems(relatedTrackedObjects, organizationId, batchMode);
            addMissingParentIdsRelatedToChildObjectsWithoutTheirOwnPayload(relatedTrackedObjects, organizationId, batchMode);
            addMissingPackages(relatedTrackedObjects, organizationId, batchMode);
            if (CollectionUtils.isNotEmpty(relatedTrackedObjects)) {
                // Decides whether related objects switch to latest versions. Example: a PRO
                // landscape with integrated transport management gives true and without it false;
                // on any other platform, a composite landscape with the locked version workflow
                // gives false and any other landscape true.
                boolean useLatestVersions = mainLandscape.getPlatform() == Platform.PRO
                        ? mainLandscape.isUseIntegratedTransportManagement()
                        : !mainLandscape.isCompositeWithLockedVersionWorkflow();
                // Status validation is off on this path and license validation on. The request's
                // source groups are the ticket's groups plus all related objects' groups, so each
                // processed related object also goes to ticket linking.
                AttachTrackedObjectsResult attachTrackedObjectsResult = attachLastVersionsOfTrackedObjects(
                        ticket,
                        AttachTrackedObjectsRequest.builder()
                                .organizationId(organizationId)
                                .trackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
                                .sourceTrackedObjectGroupIds(SetUtils.union(ticket.getDeserializedAdditionalData()
                                        .getSourceTrackedObjectGroupIds(), relatedTrackedObjects.stream().map(TrackedObject::getGroupId).collect(Collectors.toSet())))
                                .validateTicketStatus(false)
                                .validateObjectLicense(true)
                                .useLatestVersions(useLatestVersions)
                                .build(),
                        batchMode
                );
                ticketIdToAttachTrackedObjectsResult.put(ticketId, attachTrackedObjectsResult);
                // After attaching, the groups of related objects are recorded on the ticket,
                // except for objects the result reports as filtered. The ids are reloaded by
                // search, so groups come from the related versions, which share their groups with
                // any latest versions attached.
                addSourceTrackedObjectGroupIdsToTicket(
                        ticket,
                        SetUtils.difference(
                                relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toSet()),
                                attachTrackedObjectsResult.getFilteredObjectIds()
                        ),
                        organizationId,
                        batchMode
                );
            }
        }
        return ticketIdToAttachTrackedObjectsResult;
    }

    /**
     * Returns the ticket loaded by id and organization. Existence is always enforced; with
     * validateTicketStatus the ticket must be PREPARED or IN_DEVELOPMENT, so a ticket in any other
     * status fails with a message naming its technical id and current status.
     */
    private Ticket validateTicketExistenceAndStatus(String ticketId, String organizationId,
                                                    boolean validateTicketStatus, boolean batchMode) {
        Ticket existingTicket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (existingTicket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with ticketId %s", ticketId));
        }
        if (validateTicketStatus && !Arrays.asList(TicketStatus.PREPARED, TicketStatus.IN_DEVELOPMENT).contains(existingTicket.getStatus())) {
            throw new ApplicationException(String.format(
                    "This operation is available only for Tickets in PREPARED or IN_DEVELOPMENT status but Ticket %s is in %s status",
                    existingTicket.getTechnicalTicketId(), existingTicket.getStatus()
            ));
        }
        return existingTicket;
    }

    /**
     * The two transport modes forbid opposite type sets: without integrated transport management,
     * child transport object types are rejected; with it, transport object types are rejected. The
     * message names the whole forbidden set rather than the offending object, and a null landscape
     * skips both checks.
     */
    private void validateTransportTrackedObjects(Landscape mainLandscape, TrackedObject trackedObject) {
        if (mainLandscape == null) {
            return;
        }
        if (!mainLandscape.isUseIntegratedTransportManagement() && getChildTransportObjectTypes().contains(trackedObject.getObjectType())) {
            throw new ApplicationException(
                    String.format("Ticket with external transport management can't be created with %s objects", StringUtils.join(getChildTransportObjectTypes(), ", "))
            );
        }
        if (mainLandscape.isUseIntegratedTransportManagement() && getTransportObjectTypes().contains(trackedObject.getObjectType())) {
            throw new ApplicationException(
                    String.format("Ticket with integrated transport management can't be created with %s objects", StringUtils.join(getTransportObjectTypes(), ", "))
            );
        }
    }

    /**
     * Each loaded object of a CPI shared resource type contributes the ids of all its child links;
     * ids already requested are removed before loading. The loaded objects are appended to the
     * caller's list, which changes in place, and each linked id is loaded once even when several
     * resources share it, because the ids are gathered in a set.
     */
    private void addTrackedObjectsWhichAreLinkedToSharedResources(List<String> trackedObjectIds,
                                                                  List<TrackedObject> trackedObjects,
                                                                  String organizationId, boolean batchMode) {
        // collect ids of objects linked to CPI shared resources
        Set<String> linkedResourcesIds = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            TrackedObjectType trackedObjectType = trackedObject.getObjectType();
            if (getCpiSharedResourceTypes().contains(trackedObjectType)) {
                linkedResourcesIds.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
            }
        }
        CollectionUtils.filter(linkedResourcesIds, linkedResourcesId -> !trackedObjectIds.contains(linkedResourcesId));
        // add linked objects which are not among the requested ones
        TrackedObjectSearchCriteria linkedResourcesSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        linkedResourcesSearchCriteria.setTrackedObjectIds(new ArrayList<>(linkedResourcesIds));
        List<TrackedObject> linkedResources = trackedObjectDao.searchByCriteria(linkedResourcesSearchCriteria, batchMode);
        trackedObjects.addAll(linkedResources);
    }

    /**
     * For each CLOUD_B2B_SCENARIO in the list, its parents of type CLOUD_AGREEMENT are found; ids
     * already requested are dropped and the rest are loaded and appended to the caller's list.
     * With no B2B scenarios, or when every agreement was already requested, no object query is
     * made.
     */
    private void addAgreementsWhichAreLinkedToB2BScenarios(List<String> trackedObjectIds,
                                                           List<TrackedObject> trackedObjects,
                                                           String organizationId, boolean batchMode) {
        List<TrackedObject> b2bScenarios = trackedObjects.stream().filter(trackedObject -> trackedObject.getObjectType().equals(CLOUD_B2B_SCENARIO)).toList();
        if (CollectionUtils.isEmpty(b2bScenarios)) {
            return;
        }
        // collect agreements which are parents of the B2B scenarios
        List<String> agreementIds = trackedObjectSearchService.getChildIdToParentsMap(
                getValuesList(b2bScenarios, AbstractEntity::getId),
                Collections.singletonList(CLOUD_AGREEMENT),
                true
        ).values().stream()
                .flatMap(Collection::stream)
                .map(GeneralShortInfo::getId)
                .filter(agreementId -> !trackedObjectIds.contains(agreementId))
                .toList();
        if (CollectionUtils.isEmpty(agreementIds)) {
            return;
        }
        TrackedObjectSearchCriteria agreementsSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        agreementsSearchCriteria.setTrackedObjectIds(agreementIds);
        List<TrackedObject> agreements = trackedObjectDao.searchByCriteria(agreementsSearchCriteria, batchMode);
        trackedObjects.addAll(agreements);
    }

    /**
     * Exact-version linking by object id. With no link yet, a new row is inserted, attached unless
     * the object is deleted; a detached link is reattached with a fresh attachedAt; an attached
     * link stays as it is, so repeating the call changes nothing.
     */
    private void insertLinkToTrackedObject(String ticketId, Map<String, TicketToTrackedObjectLink> trackedObjectIdToTicketToTrackedObjectLinkMap,
                                           TrackedObject trackedObject, boolean batchMode) {
        TicketToTrackedObjectLink ticketToTrackedObjectLink = trackedObjectIdToTicketToTrackedObjectLinkMap.get(trackedObject.getId());
        if (ticketToTrackedObjectLink == null) {
            ticketToTrackedObjectLink = createTicketToTrackedObjectLink(
                    ticketId,
                    trackedObject,
                    trackedObject.getGroupId()
            );
            ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
        } else if (!ticketToTrackedObjectLink.isAttached()) {
            ticketToTrackedObjectLink.setAttached(true);
            ticketToTrackedObjectLink.setAttachedAt(new Date());
            ticketDao.updateTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
        }
    }

    /**
     * Version switching by group. Example for group G: with no link for G a row is inserted for
     * the latest version; with v1 and v2 linked and latest v3 unlinked, v1 and v2 are marked
     * detached and v3 inserted; with v3 linked but detached and not deleted it is reattached; with
     * v3 linked, attached and deleted it is detached. v3 linked, attached and not deleted needs no
     * change.
     */
    private void insertLinkToTrackedObjectDetachingPreviousVersions(String ticketId,
                                                                    Map<String, List<TicketToTrackedObjectLink>> groupIdIdToTicketToTrackedObjectLinkMap,
                                                                    TrackedObject trackedObjectLatestVersion, boolean batchMode) {
        List<TicketToTrackedObjectLink> foundTicketToTrackedObjectLinks = groupIdIdToTicketToTrackedObjectLinkMap.get(trackedObjectLatestVersion.getGroupId());
        if (CollectionUtils.isEmpty(foundTicketToTrackedObjectLinks)) {
            TicketToTrackedObjectLink ticketToTrackedObjectLink = createTicketToTrackedObjectLink(
                    ticketId,
                    trackedObjectLatestVersion,
                    trackedObjectLatestVersion.getGroupId()
            );
            ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
            return;
        }
        // The group's links are keyed by object id so the latest version can be looked up among
        // them.
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkMap = buildMapFromList(
                foundTicketToTrackedObjectLinks,
                TicketToTrackedObjectLink::getTrackedObjectId,
                TicketToTrackedObjectLink::getSelf
        );
        // The detach covers every version of the group already linked to the ticket, attached or
        // not, in one update before the new row is inserted.
        if (!trackedObjectVersionIdToLinkMap.containsKey(trackedObjectLatestVersion.getId())) {
            // if latest version of tracked object wasn't attached before, detach previous versions
            ticketDao.setAttachedFalseByTicketIdAndTrackedObjectIds(
                    ticketId,
                    new ArrayList<>(trackedObjectVersionIdToLinkMap.keySet()),
                    batchMode
            );
            TicketToTrackedObjectLink ticketToTrackedObjectLink = createTicketToTrackedObjectLink(
                    ticketId,
                    trackedObjectLatestVersion,
                    trackedObjectLatestVersion.getGroupId()
            );
            ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
            return;
        }
        TicketToTrackedObjectLink foundTicketToTrackedObjectLink = trackedObjectVersionIdToLinkMap.get(trackedObjectLatestVersion.getId());
        if (!foundTicketToTrackedObjectLink.isAttached() && !trackedObjectLatestVersion.isDeleted()) {
            // if latest version of tracked object was attached before as inactive object, reattach it
            foundTicketToTrackedObjectLink.setAttached(true);
            foundTicketToTrackedObjectLink.setAttachedAt(new Date());
            ticketDao.updateTicketToTrackedObjectLink(foundTicketToTrackedObjectLink, batchMode);
        } else if (foundTicketToTrackedObjectLink.isAttached() && trackedObjectLatestVersion.isDeleted()) {
            // if latest version of tracked object is deleted, detach it
            foundTicketToTrackedObjectLink.setAttached(false);
            ticketDao.updateTicketToTrackedObjectLink(foundTicketToTrackedObjectLink, batchMode);
        }
    }

    /**
     * A new link starts attached unless the object is deleted, and attachedAt is set in both
     * cases; each caller here passes the object's own group id.
     */
    private TicketToTrackedObjectLink createTicketToTrackedObjectLink(String ticketId, TrackedObject trackedObject, String groupId) {
        TicketToTrackedObjectLink ticketToTrackedObjectLink = new TicketToTrackedObjectLink();
        ticketToTrackedObjectLink.setTicketId(ticketId);
        ticketToTrackedObjectLink.setTrackedObjectId(trackedObject.getId());
        ticketToTrackedObjectLink.setGroupId(groupId);
        ticketToTrackedObjectLink.setAttached(!trackedObject.isDeleted());
        ticketToTrackedObjectLink.setAttachedAt(new Date());
        return ticketToTrackedObjectLink;
    }

    /**
     * SetUtils.union returns an unmodifiable view over both sets rather than a new set, so later
     * changes to the ticket's source groups show through it.
     */
    private Set<String> mergeTrackedObjectGroupIdsThatShouldBeFiltered(Ticket ticket, List<TrackedObject> trackedObjects) {
        return SetUtils.union(ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(), getValuesSet(trackedObjects, TrackedObject::getGroupId));
    }

    /**
     * Reloads the related objects by id before recording their groups, because only ids remain
     * after the set difference in attachAllRelatedTrackedObjects.
     */
    private void addSourceTrackedObjectGroupIdsToTicket(Ticket ticket, Set<String> relatedTrackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(relatedTrackedObjectIds));
        List<TrackedObject> relatedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        addSourceTrackedObjectGroupIdsToTicket(ticket, relatedTrackedObjects, batchMode);
    }

    /**
     * Adds group ids to the ticket's source group set, creating the set when the additional data
     * has none, then writes the additional data back and updates the ticket at once, so each call
     * costs one ticket update. A group already present stays once, because the target is a set.
     */
    private void addSourceTrackedObjectGroupIdsToTicket(Ticket ticket, List<TrackedObject> trackedObjects, boolean batchMode) {
        Set<String> sourceTrackedObjectGroupIds = ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds();
        if (sourceTrackedObjectGroupIds == null) {
            sourceTrackedObjectGroupIds = new HashSet<>();
        }
        sourceTrackedObjectGroupIds.addAll(getValuesList(trackedObjects, TrackedObject::getGroupId));
        ticket.getDeserializedAdditionalData().setSourceTrackedObjectGroupIds(sourceTrackedObjectGroupIds);
        ticket.serializeAdditionalData();
        ticketDao.update(ticket, batchMode);
    }

    /**
     * Looks up the main landscape in this order: the per-call cache keyed by main landscape id,
     * the landscape the ticket already holds, then the DAO; a miss in all three throws. The found
     * landscape is cached, so later tickets on the same landscape skip both lookups.
     */
    private Landscape defineMainLandscape(Ticket ticket, Map<String, Landscape> landscapeIdToLandscapeMap,
                                          String organizationId, boolean batchMode) {
        Landscape mainLandscape = landscapeIdToLandscapeMap.get(ticket.getMainLandscapeId());
        if (mainLandscape == null) {
            mainLandscape = ticket.getMainLandscape();
            if (mainLandscape == null) {
                mainLandscape = landscapeDao.getByIdAndOrganizationId(ticket.getMainLandscapeId(), organizationId, batchMode);
                if (mainLandscape == null) {
                    throw new ApplicationException(String.format("Cannot find landscape by id %s", ticket.getMainLandscapeId()));
                }
            }
            landscapeIdToLandscapeMap.put(ticket.getMainLandscapeId(), mainLandscape);
        }
        return mainLandscape;
    }

    /**
     * Collects descendants into relatedTrackedObjects. Components, systems, parties and cloud
     * company profiles are leaves: their children are not collected. Otherwise the child list is
     * filtered in place, so the loaded object also loses deleted children, alternative partners
     * and skipped types; the rest are added and, unless the parent is a file transport type or a
     * scenario limited to direct links, walked recursively. Example: scenario S with child A,
     * which has child B, gives {A, B}, or only {A} with the flag set.
     */
    private void addChildIdsToSet(
            TrackedObject trackedObjectWithLinks,
            boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
            List<TrackedObjectType> trackedObjectTypesToSkip,
            Set<TrackedObject> relatedTrackedObjects
    ) {
        if (Arrays.asList(COMPONENT, SYSTEM, PARTY, CLOUD_COMPANY_PROFILE).contains(trackedObjectWithLinks.getObjectType())) {
            return;
        }
        CollectionUtils.filter(
                trackedObjectWithLinks.getChildObjects(),
                childObject -> !childObject.isDeleted() &&
                        !childObject.getObjectType().equals(ALTERNATIVE_PARTNER) &&
                        !trackedObjectTypesToSkip.contains(childObject.getObjectType())
        );
        if (CollectionUtils.isEmpty(trackedObjectWithLinks.getChildObjects())) {
            return;
        }
        List<TrackedObject> childObjectsToCheck = new ArrayList<>();
        for (TrackedObject childObject : trackedObjectWithLinks.getChildObjects()) {
            childObjectsToCheck.add(childObject);
            relatedTrackedObjects.add(childObject);
        }
        if (getFileTransportObjectTypes().contains(trackedObjectWithLinks.getObjectType())) {
            // Do not resolve the children further for file transport objects
            return;
        }
        if (SCENARIO.equals(trackedObjectWithLinks.getObjectType()) && resolveOnlyDirectlyLinkedObjectsForConfigurationScenario) {
            // Only directly linked objects of the scenario are resolved
            return;
        }
        for (TrackedObject childObjectToCheck : childObjectsToCheck) {
            addChildIdsToSet(
                    childObjectToCheck,
                    resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                    trackedObjectTypesToSkip,
                    relatedTrackedObjects
            );
        }
    }

    /**
     * Completes the partner side. Channels among the related objects bring in their component or
     * system parents; those, plus the components and systems already related, are all added, and
     * for each the PARTY parents are added too. The party lookup is skipped for a component or
     * system whose party was already added, so components of one party cost one parent query.
     */
    private void addMissingPartiesComponentsAndSystems(Set<TrackedObject> relatedTrackedObjects, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(CHANNEL, COMPONENT, SYSTEM));
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        List<TrackedObject> channelTrackedObjects = ListUtils.select(
                foundTrackedObjects,
                trackedObject -> CHANNEL.equals(trackedObject.getObjectType())
        );
        Set<TrackedObject> componentOrSystemTrackedObjects = new HashSet<>(ListUtils.select(
                foundTrackedObjects,
                trackedObject -> Arrays.asList(COMPONENT, SYSTEM).contains(trackedObject.getObjectType())
        ));
        for (TrackedObject channelTrackedObject : channelTrackedObjects) {
            List<TrackedObject> channelParents = trackedObjectSearchService.getAllParentObjects(
                    Collections.singletonList(channelTrackedObject.getId()), organizationId, batchMode
            );
            for (TrackedObject channelParent : channelParents) {
                if (COMPONENT.equals(channelParent.getObjectType()) || SYSTEM.equals(channelParent.getObjectType())) {
                    componentOrSystemTrackedObjects.add(channelParent);
                }
            }
        }
        Set<String> processedParties = new HashSet<>();
        for (TrackedObject componentOrSystemTrackedObject : componentOrSystemTrackedObjects) {
            relatedTrackedObjects.add(componentOrSystemTrackedObject);
            // Example: a component of agent a1 whose name yields party ID P gives token a1|P; once
            // a party named P of agent a1 has been added, its parent lookup is skipped.
            String partyToken = componentOrSystemTrackedObject.getAgentId() + "|" + getCommunicationComponentIDFromName(componentOrSystemTrackedObject.getName()).getPartyID();
            if (processedParties.contains(partyToken)) {
                continue;
            }
            List<TrackedObject> componentOrSystemParents = trackedObjectSearchService.getAllParentObjects(Collections.singletonList(componentOrSystemTrackedObject.getId()), organizationId, batchMode);
            for (TrackedObject componentOrSystemParent : componentOrSystemParents) {
                if (PARTY.equals(componentOrSystemParent.getObjectType())) {
                    processedParties.add(componentOrSystemParent.getAgentId() + "|" + componentOrSystemParent.getName());
                    relatedTrackedObjects.add(componentOrSystemParent);
                }
            }
        }
    }


    /**
     * Related objects of child object types pull in each parent whose type is a parent object
     * type, so such parents are attached alongside the child.
     */
    private void addMissingParentIdsRelatedToChildObjectsWithoutTheirOwnPayload(
            Set<TrackedObject> relatedTrackedObjects,
            String organizationId,
            boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        trackedObjectSearchCriteria.setObjectTypes(getChildObjectTypes());
        List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject childTrackedObject : childTrackedObjects) {
            List<TrackedObject> parentTrackedObjects = trackedObjectSearchService.getAllParentObjects(Collections.singletonList(childTrackedObject.getId()), organizationId, batchMode);
            for (TrackedObject parentTrackedObject : parentTrackedObjects) {
                if (getParentObjectTypes().contains(parentTrackedObject.getObjectType())) {
                    relatedTrackedObjects.add(parentTrackedObject);
                }
            }
        }
    }

    /**
     * Each related CPI object of a type allowed for transport that is not itself a package pulls
     * in its parent packages; packages already in the set need no lookup.
     */
    private void addMissingPackages(Set<TrackedObject> relatedTrackedObjects, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        trackedObjectSearchCriteria.setObjectTypes(getCpiTypesAllowedForTransport());
        List<TrackedObject> cpiTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject cpiTrackedObject : cpiTrackedObjects) {
            if (PACKAGE.equals(cpiTrackedObject.getObjectType())) {
                continue;
            }
            List<TrackedObject> parents = trackedObjectSearchService.getAllParentObjects(
                    Collections.singletonList(cpiTrackedObject.getId()), organizationId, batchMode
            );
            for (TrackedObject parent : parents) {
                if (PACKAGE.equals(parent.getObjectType())) {
                    relatedTrackedObjects.add(parent);
                }
            }
        }
    }

    /**
     * Second round for TPM objects. With the flag on and TPM ids present, the ids act as a
     * selection on this ticket and are fully expanded, with scenarios resolved to all levels. Only
     * ids among the ticket's latest tracked objects take part, since the selection is filtered
     * against them. The inner attach path never calls back here, so the expansion runs once per
     * call.
     */
    public void attachAllDependentTpmForSelectedTrackedObjectsIfRequired(
            Ticket ticket,
            boolean isAttachDependentObjectsForB2B,
            Set<String> tpmTrackedObjectIds,
            String organizationId,
            boolean batchMode)
    {
        if (!isAttachDependentObjectsForB2B) {
            log.debug("Skipping attachment of dependent TPM tracked objects for ticket {}: attachDependentObjectsForB2B flag is disabled.", ticket);
            return;
        }

        if (tpmTrackedObjectIds.isEmpty()) {
            log.debug("Skipping attachment of dependent TPM tracked objects for ticket {}: no TPM-related tracked objects found among the provided identifiers.", ticket);
            return;
        }

        attachAllRelatedTrackedObjectsForSelectedTrackedObjects(
                ticket,
                tpmTrackedObjectIds,
                false,
                organizationId,
                batchMode
        );

        log.debug("All dependent TPM-related tracked objects attached to the ticket {}", ticket);
    }

    /**
     * Picks the landscape the ticket transports into: the target landscape for DEVELOPMENT tickets
     * and the migration landscape for MIGRATION tickets. Any other ticket type, or an id the
     * search service cannot find, leaves it null, and the call fails with the ticket's technical
     * id in the message, so callers always get a non-null landscape.
     */
    private Landscape resolveLandscape(Ticket ticket, String organizationId, boolean batchMode) {
        Landscape mainLandscape = null;
        if (ticket.getTicketType() == TicketType.DEVELOPMENT) {
            mainLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode);
        } else if (ticket.getTicketType() == TicketType.MIGRATION) {
            mainLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMigrationLandscapeId(), organizationId, batchMode);
        }
        if (mainLandscape == null) {
            log.error("mainLandscape is null for ticket {}", ticket);
            throw new ApplicationException("Main landscape is null for ticket " + ticket.getTechnicalTicketId());
        }
        return mainLandscape;
    }
}
