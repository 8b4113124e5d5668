/*
 * Manages landscapes within one organization: it creates them from a prepared command, archives
 * them, updates their settings and approval rules, returns default parameter mapping rules, and
 * links landscapes into predecessor/successor chains. Create and update both refuse binary
 * landscapes unless the platform is PRO. Update checks the request, applies it to the loaded
 * landscape and its items, and refuses an approval change while matching transports exist. It then
 * saves everything and publishes events; the audit event is built from the differences between the
 * request and the stored values. Adding links inserts every link first, then climbs to the chain
 * roots and walks down each chain to reject loops.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.events.LandscapeUpdatedEvent;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.event.AbstractEvent;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.CreateLandscapeCommand;
import com.garravan.irt.devops.landscape.domain.LandscapeManager;
import com.garravan.irt.devops.landscape.domain.LandscapeValidator;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.DeleteBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public operation that writes data runs under a Spring transaction. All landscape lookups
 * are scoped by organization id, so a landscape id from another organization is reported as not
 * found.
 */
@Slf4j
@Service
public class LandscapeService {

    private final TransportDao transportDao;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeManager landscapeManager;
    private final LandscapeValidator landscapeValidator;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Taken from the property irt.ctt.api-mgmt.virtual-object-prefix, or "Z_" when the property is
     * unset. Only the API management entries in getDefaultParameterMappingRules use it.
     */
    private final String apiManagementVirtualObjectPrefix;

    public LandscapeService(
        TransportDao transportDao,
        TicketStatusTransitionService ticketStatusTransitionService,
        LandscapeDao landscapeDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        LandscapeSearchService landscapeSearchService,
        LandscapeManager landscapeManager,
        LandscapeValidator landscapeValidator,
        ApplicationEventPublisher eventPublisher,
        @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix) {
        this.transportDao = transportDao;
        this.ticketStatusTransitionService = ticketStatusTransitionService;
        this.landscapeDao = landscapeDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.landscapeSearchService = landscapeSearchService;
        this.landscapeManager = landscapeManager;
        this.landscapeValidator = landscapeValidator;
        this.eventPublisher = eventPublisher;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * Writes the landscape row, then each of its items, then the source and target name mapping of
     * every mapping group, and finally publishes the events the command collected. All of these
     * come from the command that landscapeManager prepared and validated. The returned entity is
     * the one that was inserted.
     */
    @Transactional
    public Landscape createLandscape(CreateLandscapeRequest createLandscapeRequest) {
        log.debug("#createLandscape(CreateLandscapeRequest createLandscapeRequest): {}", createLandscapeRequest);
        boolean batchMode = true;
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "");
        // The criteria pass only when the platform is PRO or the request is not binary. A binary
        // request on any other platform fails with the message below.
        requestValidator.requireObjectMatchesCriteria(
            createLandscapeRequest,
            request -> request.getPlatform().equals(Platform.PRO) || !request.isBinary(),
            "Creation of CPI/API mgmt binary landscapes is not allowed out of composite landscape management functionality. " +
                "Use composite landscape creation instead."
        );
        // Validation and the building of everything to persist happen inside landscapeManager.
        // This method only stores the command's contents in order, so the landscape row goes in
        // before the items and mappings that belong to it.
        CreateLandscapeCommand createLandscapeCommand = landscapeManager.prepareAndValidateLandscapeForCreation(createLandscapeRequest, true);
        Landscape landscapeToCreate = createLandscapeCommand.getLandscapeToCreate();
        landscapeDao.insert(landscapeToCreate, true);
        for (LandscapeItem landscapeItem : landscapeToCreate.getLandscapeItems()) {
            landscapeDao.addLandscapeItem(landscapeItem, true);
        }
        // Each group holds two rows, a source mapping and a target mapping. Both are inserted for
        // every group.
        for (TrackedObjectNameMappingGroup trackedObjectNameMappingGroup : createLandscapeCommand.getObjectNameMappingGroupsToCreate()) {
            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getSourceMapping(), true);
            trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getTargetMapping(), true);
        }
        // Events are published only after all inserts have been issued, so listeners run after the
        // writes were sent to the DAO.
        for (AbstractEvent event : createLandscapeCommand.getEventsToSend()) {
            eventPublisher.publishEvent(event);
        }
        return landscapeToCreate;
    }

    /**
     * Cancels the landscape's active tickets first, then loads the landscape in the organization
     * and marks it archived with the current time. The row is updated, not deleted. A missing
     * landscape raises ApplicationException after the ticket cancellation call.
     */
    @Transactional
    public void archiveLandscape(String id, String currentUserName, String currentUserEmail, String organizationId, boolean batchMode) {
        log.debug("#archiveLandscape: id={}", id);
        ticketStatusTransitionService.cancelActiveTicketsForLandscape(id, currentUserName, currentUserEmail, organizationId, batchMode);
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", id));
        }
        landscape.setArchived(true);
        landscape.setArchivedDate(new Date());
        landscapeDao.update(landscape, batchMode);
    }

    /**
     * Always returns four entries in this order: CPI non-binary, CPI binary, API management
     * non-binary, API management binary. Only the API management entries receive the configured
     * virtual object prefix; the CPI entries get null.
     */
    public List<DefaultParameterMappingRules> getDefaultParameterMappingRules() {
        log.debug("#getDefaultParameterMappingRules()");
        List<DefaultParameterMappingRules> defaultParameterMappingRulesList = new ArrayList<>();
        addDefaultMappingRules(Platform.CPI, null, false, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.CPI, null, true, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.API_MANAGEMENT, apiManagementVirtualObjectPrefix, false, defaultParameterMappingRulesList);
        addDefaultMappingRules(Platform.API_MANAGEMENT, apiManagementVirtualObjectPrefix, true, defaultParameterMappingRulesList);
        return defaultParameterMappingRulesList;
    }

    /**
     * The sequence is load, validate, apply the item changes, check the approval ordering and open
     * transports, build the audit event, then apply the landscape fields, save, and publish. Every
     * check runs before anything is written. Any failure raises an exception before the DAO update
     * calls.
     */
    @Transactional
    public void updateLandscape(UpdateLandscapeRequest updateLandscapeRequest, String organizationId, String requestedBy) {
        log.debug("#updateLandscape(UpdateLandscapeRequest updateLandscapeRequest, String organizationId, String requestedBy): {}, {}, {}", updateLandscapeRequest, organizationId, requestedBy);

        // Every DAO call in this method runs with batchMode false.
        boolean batchMode = false;
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(updateLandscapeRequest.getLandscapeId(), organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", updateLandscapeRequest.getLandscapeId()));
        }
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");
        // This is the same rule as on creation, but it is checked against the stored landscape
        // rather than the request. A binary CPI or API management landscape therefore cannot be
        // changed here at all.
        operationValidator.requireObjectMatchesCriteria(
            landscape,
            landscapeToCheck -> landscapeToCheck.getPlatform().equals(Platform.PRO) || !landscapeToCheck.isBinary(),
            "Update of CPI/API mgmt binary landscapes is not allowed out of the composite landscape management functionality"
        );

        landscapeValidator.validateReplicationOption(
            updateLandscapeRequest.isEnableReplication(),
            landscape.getPlatform(),
            landscape.isBinary(),
            landscape.getLandscapeItems().stream().map(LandscapeItem::getAgentId).toList()
        );

        // Uses the first item's system description. This expects the landscape to have at least
        // one item; an empty item list would fail on get(0).
        landscapeValidator.validateReplacementStrategyParameters(updateLandscapeRequest.getReplacementRules(), landscape.getLandscapeItems().get(0).getSystemDescription());
        landscapeValidator.validateTransportDenyingRules(updateLandscapeRequest.getTransportDenyingRules());
        landscapeValidator.validateTransportReviewers(
            updateLandscapeRequest.isRestrictAccess(),
            updateLandscapeRequest.isRequireTransportApproval(),
            updateLandscapeRequest.getTransportReviewerEmails(),
            updateLandscapeRequest.getLandscapeDevelopers()
        );
        landscapeValidator.validateTransportExecutors(
            updateLandscapeRequest.isRestrictAccess(),
            updateLandscapeRequest.isRestrictExecution(),
            updateLandscapeRequest.getTransportExecutorEmails(),
            updateLandscapeRequest.getLandscapeDevelopers()
        );
        ParameterMappingRules parameterMappingRules = updateLandscapeRequest.getParameterMappingRules();
        // Mapping rules are validated and stored only for binary CPI or API management landscapes,
        // and only when the request supplies them. For any other landscape, or when the rules are
        // null, the existing rules stay untouched.
        if (landscape.isBinary() &&
            (landscape.getPlatform().equals(Platform.CPI) || landscape.getPlatform().equals(Platform.API_MANAGEMENT)) &&
            parameterMappingRules != null) {
            landscapeValidator.validateTrackedObjectNameMappingRules(parameterMappingRules, organizationId, landscape.getSourceLandscapeItem().getAgentSystemId(), false);
            landscape.getDeserializedAdditionalData().setCommonObjectNameMappingRules(parameterMappingRules);
        }
        // Starts as true when the landscape-level approval flag changes. The item loop below can
        // also set it when any item's own approval flag changes.
        boolean needToCheckTransports = !Objects.equals(landscape.isRequireTransportApproval(), updateLandscapeRequest.isRequireTransportApproval());
        // The map holds the same LandscapeItem objects as the landscape. Edits made through it
        // change the landscape's items in place, and the ordering check further down therefore
        // sees the new values.
        Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), AbstractEntity::getId);
        List<LandscapeItem> landscapeItemsForUpdate = new ArrayList<>();
        List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList = new ArrayList<>();
        // Only items named in the request are changed and written back. Items the request leaves
        // out keep their values but still take part in the ordering check. An id that does not
        // belong to this landscape aborts the whole update.
        for (UpdateLandscapeRequest.UpdateLandscapeItemRequest updateLandscapeItemRequest : updateLandscapeRequest.getLandscapeItems()) {
            LandscapeItem landscapeItem = landscapeItemMap.get(updateLandscapeItemRequest.getId());
            if (landscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find Landscape Item with id %s", updateLandscapeItemRequest.getId()));
            }
            if (Platform.CPI.equals(landscape.getPlatform())) {
                // This must run before the setters below, because it compares the request with the
                // item's current approval flag, deploy flag and reviewers. For CPI, the item-level
                // reviewers are also validated against the item's own approval flag.
                createAndAddToListCpiLandscapeItemDataIfLandscapeItemUpdated(cpiLandscapeItemDataList, updateLandscapeItemRequest, landscapeItem);
                landscapeValidator.validateTransportReviewers(
                    updateLandscapeRequest.isRestrictAccess(),
                    updateLandscapeItemRequest.isRequireApproval(),
                    updateLandscapeItemRequest.getReviewerEmails(),
                    updateLandscapeRequest.getLandscapeDevelopers()
                );
            }
            // For example, an item switching requireApproval from false to true forces the
            // open-transport check even when the landscape-level flag is unchanged.
            if (!Objects.equals(landscapeItem.isRequireApproval(), updateLandscapeItemRequest.isRequireApproval())) {
                needToCheckTransports = true;
            }
            // The setters change the deserialized additional data. serializeAdditionalData then
            // writes those edits back into the item before it is queued for update.
            landscapeItem.setRequireApproval(updateLandscapeItemRequest.isRequireApproval());
            landscapeItem.getDeserializedAdditionalData().setReviewerEmails(updateLandscapeItemRequest.getReviewerEmails());
            landscapeItem.getDeserializedAdditionalData().setDeployAfterTransport(updateLandscapeItemRequest.isDeployAfterTransport());

            landscapeItem.serializeAdditionalData();
            landscapeItemsForUpdate.add(landscapeItem);
        }

        // Sorting by orderNum puts the items in chain order. Once one item requires approval,
        // every later item must also require it. With orderNum 1,2,3: approvals false,true,true
        // pass; false,true,false fail on item 3; false,false,false pass.
        List<LandscapeItem> landscapeItems = new ArrayList<>(landscapeItemMap.values());
        landscapeItems.sort(Comparator.comparing(LandscapeItem::getOrderNum));
        boolean foundLandscapeItemWithApprovalRequirement = false;
        for (LandscapeItem landscapeItem : landscapeItems) {
            foundLandscapeItemWithApprovalRequirement |= landscapeItem.isRequireApproval();
            if (foundLandscapeItemWithApprovalRequirement) {
                if (!landscapeItem.isRequireApproval()) {
                    throw new ApplicationException("All landscape items after landscape item with approval requirement should be with approval requirement");
                }
            }
        }

        // A change to either the landscape-level or an item-level approval flag is refused while
        // any transport of this landscape is WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED. The
        // error lists their technical ids joined by ", ".
        if (needToCheckTransports) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setLandscapeId(updateLandscapeRequest.getLandscapeId());
            transportSearchCriteria.setTransportStatuses(
                new HashSet<>(
                    Arrays.asList(
                        TransportStatus.WAITING_FOR_APPROVAL,
                        TransportStatus.IN_PROGRESS,
                        TransportStatus.CREATED
                    )
                )
            );
            List<Transport> transports = transportDao.searchByCriteriaWithoutLandscapes(transportSearchCriteria);
            if (CollectionUtils.isNotEmpty(transports)) {
                throw new ApplicationException(
                    String.format(
                        "It is not possible to change transport approval value because the following transports are in " +
                            "WAITING_FOR_APPROVAL, IN_PROGRESS or CREATED state:\n%s",
                        StringUtils.join(
                            Utils.getValuesList(transports, Transport::getTechnicalTransportId), ", "
                        )
                    )
                );
            }
        }

        // The audit event has to be built here, before the setters below. It compares request
        // values with the stored ones, and once the landscape is overwritten both sides would be
        // equal and no change would be recorded.
        LandscapeUpdatedEvent landscapeUpdatedEvent = createLandscapeUpdatedEvent(updateLandscapeRequest, landscape, cpiLandscapeItemDataList, organizationId, requestedBy);
        landscape.setRequireTransportApproval(updateLandscapeRequest.isRequireTransportApproval());
        landscape.setLookupTransportsAutomatically(updateLandscapeRequest.isLookupTransportsAutomatically());
        landscape.setEnableNamingValidation(updateLandscapeRequest.isEnableNamingValidation());
        landscape.setEnableReplication(updateLandscapeRequest.isEnableReplication());
        landscape.setScheduledTransportsExecutionTime(updateLandscapeRequest.getScheduledTransportsExecutionTime());
        landscape.setFetchExternalTicketsSendMessageRequestId(updateLandscapeRequest.getFetchExternalTicketsSendMessageRequestId());

        // These values are written into the deserialized additional data, so they only reach the
        // entity when serializeAdditionalData runs below.
        landscape.getDeserializedAdditionalData().setTicketPrefix(updateLandscapeRequest.getTicketPrefix());
        landscape.getDeserializedAdditionalData().setTransportPrefix(updateLandscapeRequest.getTransportPrefix());
        landscape.getDeserializedAdditionalData().setTransportReviewerEmails(updateLandscapeRequest.getTransportReviewerEmails());
        landscape.getDeserializedAdditionalData().setTransportValidationTags(updateLandscapeRequest.getTransportValidationTags());
        landscape.getDeserializedAdditionalData().setTransportExecutorEmails(updateLandscapeRequest.getTransportExecutorEmails());
        landscape.getDeserializedAdditionalData().setRestrictAccess(updateLandscapeRequest.isRestrictAccess());
        landscape.getDeserializedAdditionalData().setLandscapeDevelopers(updateLandscapeRequest.getLandscapeDevelopers());
        landscape.getDeserializedAdditionalData().setReplacementRules(updateLandscapeRequest.getReplacementRules());
        landscape.getDeserializedAdditionalData().setTransportDenyingRules(updateLandscapeRequest.getTransportDenyingRules());
        landscape.getDeserializedAdditionalData().setWebhookIntegrations(updateLandscapeRequest.getWebhookIntegrations());
        landscape.getDeserializedAdditionalData().setEmailNotificationConfig(updateLandscapeRequest.getEmailNotificationConfig());
        landscape.getDeserializedAdditionalData().setRestrictExecution(updateLandscapeRequest.isRestrictExecution());
        landscape.getDeserializedAdditionalData().setSaveTransportConfigurationBeforeApproval(updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        landscape.getDeserializedAdditionalData().setAllowTransportOfOlderVersions(updateLandscapeRequest.isAllowTransportOfOlderVersions());
        landscape.getDeserializedAdditionalData().setUseInheritFromSourceByDefaultForExistingObjects(updateLandscapeRequest.isUseInheritFromSourceByDefaultForExistingObjects());

        // Serializing after the last setter keeps every edit above in the data passed to update.
        // The landscape row is written before its changed items.
        landscape.serializeAdditionalData();
        landscapeDao.update(landscape, batchMode);
        for (LandscapeItem landscapeItem : landscapeItemsForUpdate) {
            landscapeDao.updateLandscapeItem(landscapeItem, batchMode);
        }
        // Published only when the built event shows at least one relevant change. The next event
        // is always published, whether or not anything changed.
        publishLandscapeUpdatedEvent(landscapeUpdatedEvent, landscape.getPlatform());
        eventPublisher.publishEvent(new com.garravan.irt.common.model.event.LandscapeUpdatedEvent(requestedBy, new Date(), landscape, batchMode));
    }

    /**
     * Each request is checked and its link is inserted at once. The chain check runs only after
     * all links of the call exist, so loops formed by several new links together are caught.
     */
    @Transactional
    public void addBinaryLandscapeLinks(List<AddBinaryLandscapeLinkRequest> addBinaryLandscapeLinkRequests, String organizationId, boolean batchMode) {
        log.debug("#addBinaryLandscapeLink(AddBinaryLandscapeLinkRequest addBinaryLandscapeLinkRequests, String organizationId, boolean batchMode): {}, {}, {}",
            addBinaryLandscapeLinkRequests, organizationId, batchMode);
        Set<String> predecessorIds = new HashSet<>();
        for (AddBinaryLandscapeLinkRequest addBinaryLandscapeLinkRequest : addBinaryLandscapeLinkRequests) {
            // A link from a landscape to itself is refused before any lookup. Both ends must then
            // exist in the organization.
            if (addBinaryLandscapeLinkRequest.getPredecessorLandscapeId().equals(addBinaryLandscapeLinkRequest.getSuccessorLandscapeId())) {
                throw new ApplicationException("It is not possible to add a link to the same landscape");
            }
            requireLandscapeInOrganization(addBinaryLandscapeLinkRequest.getPredecessorLandscapeId(), organizationId, batchMode);
            requireLandscapeInOrganization(addBinaryLandscapeLinkRequest.getSuccessorLandscapeId(), organizationId, batchMode);

            // Only predecessor ids are gathered. The root search climbs upward from them, and the
            // walk down from each root also reaches the successors.
            predecessorIds.add(addBinaryLandscapeLinkRequest.getPredecessorLandscapeId());

            // The link is inserted before the chain is validated. A loop found later throws an
            // exception after these inserts were issued.
            landscapeDao.addBinaryLandscapeLink(
                addBinaryLandscapeLinkRequest.getPredecessorLandscapeId(),
                addBinaryLandscapeLinkRequest.getSuccessorLandscapeId(),
                batchMode
            );
        }

        // walk every chain from its root landscape and reject chains where a target agent appears twice (a loop)
        validateBinaryLandscapesChain(predecessorIds, organizationId, batchMode);
    }

    /**
     * Checks that both landscapes are in the organization and removes the link. No chain check
     * follows, because removing a link cannot create a loop.
     */
    @Transactional
    public void deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest, String organizationId, boolean batchMode) {
        log.debug("#deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest, String organizationId): {}, {}, {}",
            deleteBinaryLandscapeLinkRequest, organizationId, batchMode);
        requireLandscapeInOrganization(deleteBinaryLandscapeLinkRequest.getPredecessorLandscapeId(), organizationId, batchMode);
        requireLandscapeInOrganization(deleteBinaryLandscapeLinkRequest.getSuccessorLandscapeId(), organizationId, batchMode);
        landscapeDao.deleteBinaryLandscapeLink(
            deleteBinaryLandscapeLinkRequest.getPredecessorLandscapeId(),
            deleteBinaryLandscapeLinkRequest.getSuccessorLandscapeId(),
            batchMode
        );
    }

    /**
     * Used for both ends of a link. The lookup is scoped by organization, so an id from another
     * organization fails with the same not-found message.
     */
    private void requireLandscapeInOrganization(String landscapeId, String organizationId, boolean batchMode) {
        if (landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode) == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", landscapeId));
        }
    }

    /**
     * Builds the audit event from differences between the request and the stored landscape. Most
     * fields are set only when the value differs; the list fields carry sets of added and removed
     * entries. The landscape must still hold its old values when this runs.
     */
    private LandscapeUpdatedEvent createLandscapeUpdatedEvent(UpdateLandscapeRequest updateLandscapeRequest,
                                                              Landscape landscape,
                                                              List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList,
                                                              String organizationId, String requestedBy) {
        LandscapeUpdatedEvent landscapeUpdatedEvent =
            new LandscapeUpdatedEvent(this, requestedBy, organizationId)
                .withLandscapeName(landscape.getName())
                .withPlatform(landscape.getPlatform());
        // CPI events record the per-item changes and a replication change. Other platforms instead
        // record approval, auto-lookup and landscape-level reviewer changes. Executors and the
        // later flags are recorded for every platform.
        if (Platform.CPI.equals(landscape.getPlatform())) {
            landscapeUpdatedEvent.withCpiLandscapeItemDataList(cpiLandscapeItemDataList);
            if (updateLandscapeRequest.isEnableReplication() != landscape.isEnableReplication()) {
                landscapeUpdatedEvent.withEnableReplicationNewValue(updateLandscapeRequest.isEnableReplication());
            }
        } else {
            if (updateLandscapeRequest.isRequireTransportApproval() != landscape.isRequireTransportApproval()) {
                landscapeUpdatedEvent.withTransportApprovalRequiredNewValue(updateLandscapeRequest.isRequireTransportApproval());
            }
            if (updateLandscapeRequest.isLookupTransportsAutomatically() != landscape.isLookupTransportsAutomatically()) {
                landscapeUpdatedEvent.withLookupTransportAutomaticallyNewValue(updateLandscapeRequest.isLookupTransportsAutomatically());
            }
            // Stored reviewers are diffed against requested ones, and a null request list counts
            // as empty. For example, old {a,b} and new {b,c} give added {c} and deleted {a}. The
            // stored list itself must not be null.
            Set<String> oldReviewersSet = new HashSet<>(landscape.getDeserializedAdditionalData().getTransportReviewerEmails());
            Set<String> newReviewersSet = updateLandscapeRequest.getTransportReviewerEmails() != null ? new HashSet<>(updateLandscapeRequest.getTransportReviewerEmails()) : new HashSet<>();
            Set<String> addedReviewers = SetUtils.difference(newReviewersSet, oldReviewersSet);
            Set<String> deletedReviewers = SetUtils.difference(oldReviewersSet, newReviewersSet);
            landscapeUpdatedEvent.withAddedReviewers(addedReviewers).withDeletedReviewers(deletedReviewers);
        }
        // Executors are diffed the same way for all platforms. A null request list means every
        // stored executor is reported as deleted.
        Set<String> oldExecutorsSet = new HashSet<>(landscape.getDeserializedAdditionalData().getTransportExecutorEmails());
        Set<String> newExecutorsSet = updateLandscapeRequest.getTransportExecutorEmails() != null ? new HashSet<>(updateLandscapeRequest.getTransportExecutorEmails()) : new HashSet<>();
        Set<String> addedExecutors = SetUtils.difference(newExecutorsSet, oldExecutorsSet);
        Set<String> deletedExecutors = SetUtils.difference(oldExecutorsSet, newExecutorsSet);
        landscapeUpdatedEvent.withAddedExecutors(addedExecutors).withDeletedExecutors(deletedExecutors);
        if (updateLandscapeRequest.isRestrictExecution() != landscape.getDeserializedAdditionalData().isRestrictExecution()) {
            landscapeUpdatedEvent.withRestrictExecutionNewValue(updateLandscapeRequest.isRestrictExecution());
        }
        if (updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval() != landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval()) {
            landscapeUpdatedEvent.withSaveTransportConfigurationBeforeApprovalNewValue(updateLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        }
        if (updateLandscapeRequest.isAllowTransportOfOlderVersions() != landscape.getDeserializedAdditionalData().isAllowTransportOfOlderVersions()) {
            landscapeUpdatedEvent.withAllowTransportOfOlderVersionsNewValue(updateLandscapeRequest.isAllowTransportOfOlderVersions());
        }
        if (updateLandscapeRequest.isUseInheritFromSourceByDefaultForExistingObjects() != landscape.getDeserializedAdditionalData().isUseInheritFromSourceByDefaultForExistingObjects()) {
            landscapeUpdatedEvent.withUseInheritFromSourceByDefaultForExistingObjectsNewValue(updateLandscapeRequest.isUseInheritFromSourceByDefaultForExistingObjects());
        }
        return landscapeUpdatedEvent;
    }

    /**
     * Decides whether the audit event carries any change worth sending. The fields checked depend
     * on the platform. The save-configuration and restrict-execution changes count for every
     * platform.
     */
    private void publishLandscapeUpdatedEvent(LandscapeUpdatedEvent landscapeUpdatedEvent, Platform platform) {
        boolean isLandscapeUpdated;
        if (Platform.CPI.equals(platform)) {
            isLandscapeUpdated = !landscapeUpdatedEvent.getCpiLandscapeItemDataList().isEmpty() ||
                !landscapeUpdatedEvent.getAddedExecutors().isEmpty() ||
                !landscapeUpdatedEvent.getDeletedExecutors().isEmpty();
        } else {
            isLandscapeUpdated = landscapeUpdatedEvent.getTransportApprovalRequiredNewValue() != null ||
                landscapeUpdatedEvent.getTransportAutoLookupEnabledNewValue() != null ||
                !landscapeUpdatedEvent.getAddedReviewers().isEmpty() ||
                !landscapeUpdatedEvent.getDeletedReviewers().isEmpty() ||
                !landscapeUpdatedEvent.getAddedExecutors().isEmpty() ||
                !landscapeUpdatedEvent.getDeletedExecutors().isEmpty();
        }
        // These two new values are set only when the flag changed, so a non-null value means a
        // real change.
        isLandscapeUpdated |= landscapeUpdatedEvent.getSaveTransportConfigurationBeforeApprovalNewValue() != null ||
            landscapeUpdatedEvent.getRestrictExecutionNewValue() != null;
        if (isLandscapeUpdated) {
            eventPublisher.publishEvent(landscapeUpdatedEvent);
        }
    }

    /**
     * Records one item's approval flag, deploy-after-transport flag and reviewer changes, labelled
     * by the item's system description. The record is added to the list only if at least one of
     * these differs. For example, only a reviewer swap from {a} to {b} adds a record with added
     * {b} and deleted {a}, and no flag values set.
     */
    private void createAndAddToListCpiLandscapeItemDataIfLandscapeItemUpdated(List<LandscapeUpdatedEvent.CpiLandscapeItemData> cpiLandscapeItemDataList,
                                                                              UpdateLandscapeRequest.UpdateLandscapeItemRequest updateLandscapeItemRequest,
                                                                              LandscapeItem landscapeItem) {
        boolean isLandscapeItemUpdated = false; //to generate event only if something has been changed
        LandscapeUpdatedEvent.CpiLandscapeItemData cpiLandscapeItemData = new LandscapeUpdatedEvent.CpiLandscapeItemData();
        cpiLandscapeItemData.setTransportItemDescription(landscapeItem.getSystemDescription());
        if (updateLandscapeItemRequest.isRequireApproval() != landscapeItem.isRequireApproval()) {
            cpiLandscapeItemData.setApprovalRequiredNewValue(updateLandscapeItemRequest.isRequireApproval());
            isLandscapeItemUpdated = true;
        }
        if (updateLandscapeItemRequest.isDeployAfterTransport() != landscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
            cpiLandscapeItemData.setDeployedAfterTransportNewValue(updateLandscapeItemRequest.isDeployAfterTransport());
            isLandscapeItemUpdated = true;
        }
        // A null reviewer list in the request counts as empty, so every stored reviewer is
        // reported as deleted. The stored list must not be null.
        Set<String> oldReviewersSet = new HashSet<>(landscapeItem.getDeserializedAdditionalData().getReviewerEmails());
        Set<String> newReviewersSet = updateLandscapeItemRequest.getReviewerEmails() != null ? new HashSet<>(updateLandscapeItemRequest.getReviewerEmails()) : new HashSet<>();
        Set<String> addedReviewers = SetUtils.difference(newReviewersSet, oldReviewersSet);
        Set<String> deletedReviewers = SetUtils.difference(oldReviewersSet, newReviewersSet);
        cpiLandscapeItemData.getAddedReviewers().addAll(addedReviewers);
        cpiLandscapeItemData.getDeletedReviewers().addAll(deletedReviewers);
        isLandscapeItemUpdated |= !addedReviewers.isEmpty() || !deletedReviewers.isEmpty();
        if (isLandscapeItemUpdated) {
            cpiLandscapeItemDataList.add(cpiLandscapeItemData);
        }
    }

    /**
     * Collects the distinct roots reachable by climbing from the given predecessors, then walks
     * down from each root with a fresh set of seen agents.
     */
    private void validateBinaryLandscapesChain(Set<String> predecessorIds, String organizationId, boolean batchMode) {
        Set<String> rootLandscapeIds = new HashSet<>();
        findRootLandscapeIds(rootLandscapeIds, predecessorIds, batchMode);
        for (String rootLandscapeId : rootLandscapeIds) {
            validateBinaryLandscapesChain(rootLandscapeId, organizationId, new HashSet<>(), batchMode);
        }
    }

    /**
     * Climbs predecessor links from each id until it reaches landscapes with no predecessor. Those
     * landscapes become the starting points for the loop check. If the stored links already form a
     * cycle, it is reported as a loop in the chain.
     */
    private void findRootLandscapeIds(Set<String> rootLandscapeIds, Set<String> predecessorIds, boolean batchMode) {
        // Starts the climb with an empty path set, which the recursion shares.
        findRootLandscapeIds(rootLandscapeIds, predecessorIds, new HashSet<>(), batchMode);
    }

    /**
     * Depth-first climb up the predecessor links. pathIds holds only the landscapes on the current
     * path. Reaching an id already on the path means the stored links form a cycle.
     */
    private void findRootLandscapeIds(Set<String> rootLandscapeIds, Set<String> predecessorIds, Set<String> pathIds, boolean batchMode) {
        for (String predecessorId : predecessorIds) {
            // Set.add returns false for an id already on the path, which marks a cycle such as A
            // preceded by B and B preceded by A.
            if (!pathIds.add(predecessorId)) {
                throw new ApplicationException(String.format("A loop is identified in the binary landscapes chain for landscape %s", predecessorId));
            }
            Set<String> newPredecessorIds = landscapeDao.selectPredecessorIds(predecessorId, batchMode);
            if (CollectionUtils.isEmpty(newPredecessorIds)) {
                rootLandscapeIds.add(predecessorId);
            } else {
                findRootLandscapeIds(rootLandscapeIds, newPredecessorIds, pathIds, batchMode);
            }
            // Removing the id after its branch lets diamond shapes pass. If D has predecessors B
            // and C and both have predecessor R, the climb visits D,B,R and then D,C,R. R is found
            // twice without a loop error, and the root set keeps it once.
            pathIds.remove(predecessorId);
        }
    }

    /**
     * Walks down from a landscape through its successors and carries the agent ids already seen on
     * this path. It expects every landscape to have at least two items: index 0 is the predecessor
     * agent and index 1 the target agent.
     */
    private void validateBinaryLandscapesChain(String landscapeId, String organizationId, Set<String> processedAgentIds, boolean batchMode) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(landscapeId, organizationId, false, batchMode);
        //predecessor agent
        processedAgentIds.add(landscape.getLandscapeItems().get(0).getAgentId());
        //successor agent
        processedAgentIds.add(landscape.getLandscapeItems().get(1).getAgentId());

        // Each successor's target agent, item 1, is checked against the agents seen so far. A
        // non-idempotent successor that targets an agent already on the path is reported as a
        // loop. Idempotent successors skip the check and are still walked.
        for (Landscape successor : landscape.getSuccessors()) {
            LandscapeItem targetLandscapeItem = successor.getLandscapeItems().get(1);
            String targetAgentId = targetLandscapeItem.getAgentId();
            if (!successor.isIdempotent() && processedAgentIds.contains(targetAgentId)) {
                throw new ApplicationException(String.format("A loop is identified in the binary landscapes chain for agent %s", targetLandscapeItem.getAgentSystemId()));
            } else {
                // Each successor gets its own copy of the seen agents, so sibling branches do not
                // see each other's agents. For example, root agents {X,Y} with successors
                // targeting Z and W pass. A further successor under Z that targets X would fail.
                Set<String> processedAgentIdsForTheCurrentSuccessor = new HashSet<>(processedAgentIds);
                processedAgentIdsForTheCurrentSuccessor.add(targetAgentId);
                validateBinaryLandscapesChain(successor.getId(), organizationId, processedAgentIdsForTheCurrentSuccessor, batchMode);
            }
        }
    }

    /**
     * Appends one entry built from the platform's default rules for the given binary flag. The
     * prefix argument is null for CPI.
     */
    private void addDefaultMappingRules(Platform platform,
                                        String apiManagementVirtualObjectPrefix,
                                        boolean binary,
                                        List<DefaultParameterMappingRules> defaultParameterMappingRulesList) {
        defaultParameterMappingRulesList.add(
            new DefaultParameterMappingRules(
                platform,
                binary,
                ParameterMappingRules.createDefaultParameterMappingRules(platform, apiManagementVirtualObjectPrefix, binary)
            )
        );
    }
}
