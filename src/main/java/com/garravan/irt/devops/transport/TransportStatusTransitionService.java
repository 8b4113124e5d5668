/*
 * Moves transports through their approval, import, revert and cancel states, and keeps the
 * approval history and stored configuration snapshots in step with those moves.
 * updateTransportStatus checks a requested change against the current status and the reviewer
 * lists, then runs per-status side actions: history entries, configuration snapshots and registry
 * validation. After that it saves the new status and publishes events. CTS root transports push a
 * change down to their children, and a saved CTS child rolls a derived status up to its root
 * through updateTransportAndItsParentStatusIfNecessary. Snapshots are compressed JSON blob entries
 * linked from transport items, and approval data is changed on the deserialized additional data
 * and written back with serializeAdditionalData.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.LandscapeApprovalConfig;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;
import com.garravan.irt.devops.transport.event.ApprovalStartedOrCompleted;
import com.garravan.irt.devops.transport.event.ReviewerAssigned;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.pi.ChangeListHolder;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.ChangeListManager;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators all arrive through the constructor. The public methods are
 * transactional, while the private helpers run inside the caller's transaction.
 */
@Slf4j
@Service
public class TransportStatusTransitionService {
    private final AgentDao agentDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    /**
     * Supplies per-organization settings; here only the transportCreatorCanApproveOwnTransports
     * flag is read.
     */
    private final PropertyDao propertyDao;
    /**
     * Holds the compressed JSON snapshots of transport configuration that transport items point to
     * through storedTransportConfigurationId.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportSearchService transportSearchService;
    private final TransportValidationService transportValidationService;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    /**
     * May be null because it is injected with required = false; its only use is guarded by a null
     * check in revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds.
     */
    private final ChangeListManager changeListManager;
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    /**
     * Turns CurrentTransportConfiguration objects into the byte payloads of blob entries.
     */
    private final ObjectMapper jsonObjectMapper;
    /**
     * Publishes approval, reviewer and webhook events; listeners live outside this class.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Plain constructor injection; changeListManager is the one optional dependency.
     */
    public TransportStatusTransitionService(AgentDao agentDao,
                                            TrackedObjectDao trackedObjectDao,
                                            TransportDao transportDao,
                                            PropertyDao propertyDao,
                                            BlobStoreEntryDao blobStoreEntryDao,
                                            TransportSearchService transportSearchService,
                                            TransportValidationService transportValidationService,
                                            TransportConfigurationSimpleService transportConfigurationSimpleService,
                                            @Autowired(required = false) ChangeListManager changeListManager,
                                            OrganizationProgressNotifierFacade organizationProgressNotifier,
                                            ObjectMapper jsonObjectMapper,
                                            ApplicationEventPublisher applicationEventPublisher) {
        this.agentDao = agentDao;
        this.trackedObjectDao = trackedObjectDao;
        this.transportDao = transportDao;
        this.propertyDao = propertyDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportSearchService = transportSearchService;
        this.transportValidationService = transportValidationService;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.changeListManager = changeListManager;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.jsonObjectMapper = jsonObjectMapper;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Returns false only when registry validation of a transport being approved fails, and true
     * once the status has been saved; disallowed transitions and unauthorized users raise
     * ApplicationException instead. In the IN_PROGRESS path, configuration snapshots and approval
     * data are written before validation runs, so a false result can follow those writes.
     */
    @Transactional
    public boolean updateTransportStatus(
        String id,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        String organizationId,
        String currentUserEmail,
        String currentUserName,
        boolean batchMode
    ) {
        log.debug(
            "#updateTransportStatus: id={}, updateTransportStatusRequest={}, organizationId={}, currentUserEmail={}, currentUserName={}, batchMode={}",
            id,
            updateTransportStatusRequest,
            organizationId,
            currentUserEmail,
            currentUserName,
            batchMode
        );
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        Landscape landscape = transport.getLandscape();
        TransportStatus transportStatus = updateTransportStatusRequest.getTransportStatus();
        LandscapeItem targetLandscapeItem = null;
        // CPI reviewer checks work per landscape item, so the item is resolved only for CPI and
        // these four targets. On a binary landscape the first target item is always used and the
        // request's landscapeItemId is ignored.
        if (
            Platform.CPI.equals(landscape.getPlatform()) &&
            (
                TransportStatus.IN_PROGRESS.equals(transportStatus) ||
                TransportStatus.DECLINED.equals(transportStatus) ||
                TransportStatus.CREATED.equals(transportStatus) ||
                TransportStatus.CANCELED.equals(transportStatus)
            )
        ) {
            Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(transport.getLandscape().getLandscapeItems(), LandscapeItem::getId);
            String targetLandscapeItemIdToCheck = landscape.isBinary() ? landscape.getFirstTargetLandscapeItemId() : updateTransportStatusRequest.getLandscapeItemId();
            targetLandscapeItem = landscapeItemMap.get(targetLandscapeItemIdToCheck);
            // On other platforms or statuses targetLandscapeItem stays null. That is safe because
            // validateTransportBeforeChangingStatus only dereferences it inside its CPI branches
            // for CREATED, IN_PROGRESS and DECLINED.
            if (targetLandscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find target landscape item by id %s", targetLandscapeItemIdToCheck));
            }
        }

        // Boolean.parseBoolean yields true only for the text "true" in any letter case, so any
        // other stored value blocks creators from approving or declining their own transports.
        boolean transportCreatorCanApproveOwnTransports = Boolean.parseBoolean(propertyDao.getByOrganizationIdAndName(
            organizationId,
            "transportCreatorCanApproveOwnTransports",
            "true",
            batchMode
        ).getValue());
        // Runs before any mutation, so a rejected transition throws with nothing changed.
        validateTransportBeforeChangingStatus(
            transport,
            landscape,
            targetLandscapeItem,
            transportStatus,
            currentUserEmail,
            transportCreatorCanApproveOwnTransports
        );

        // Adds history entries, snapshots and validation for the target status; the
        // save-before-approval flag comes from the landscape's additional data.
        boolean validatedSuccessfully = doAdditionalActionsAndValidationsBeforeUpdatingStatus(
            transport,
            updateTransportStatusRequest,
            transportStatus,
            organizationId,
            currentUserEmail,
            currentUserName,
            landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval(),
            batchMode
        );
        if (!validatedSuccessfully) {
            return false;
        }
        // For a CTS root, every child is validated and prepared in the first loop before any
        // child's status is written in the second. A throw or a false result therefore leaves all
        // child statuses untouched.
        if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            for (Transport childTransport : transport.getCtsChildTransports()) {
                // Children already at the target status skip validation, since the transition
                // rules would reject a move from a status to itself.
                if (transportStatus.equals(childTransport.getStatus())) {
                    continue;
                }
                validateTransportBeforeChangingStatus(
                    childTransport,
                    landscape,
                    targetLandscapeItem,
                    transportStatus,
                    currentUserEmail,
                    transportCreatorCanApproveOwnTransports
                );
                validatedSuccessfully = doAdditionalActionsAndValidationsBeforeUpdatingStatus(
                    childTransport,
                    updateTransportStatusRequest,
                    transportStatus,
                    organizationId,
                    currentUserEmail,
                    currentUserName,
                    landscape.getDeserializedAdditionalData().isSaveTransportConfigurationBeforeApproval(),
                    batchMode
                );
                if (!validatedSuccessfully) {
                    return false;
                }
            }

            // Writes all children, including those skipped above, and sends a webhook event for
            // each one.
            for (Transport childTransport : transport.getCtsChildTransports()) {
                childTransport.setStatus(transportStatus);
                transportDao.update(childTransport);
                sendEventsAfterStatusUpdate(childTransport, currentUserName);
            }
        }

        // Saved last; for a CTS child this call also recomputes and saves the root status.
        transport.setStatus(transportStatus);
        updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);

        // Published for every successful change, whatever the target status.
        applicationEventPublisher.publishEvent(new ApprovalStartedOrCompleted(transport));

        return true;
    }

    /**
     * Lets the current user take over as reviewer of a transport waiting for approval. The user
     * must be listed as a reviewer for the landscape, or for the given item, and must not already
     * be assigned. The change is recorded as a REVIEWER_CHANGED history entry, and
     * ReviewerAssigned is published; no webhook event is sent.
     */
    @Transactional
    public void assignReviewer(String transportId, String landscapeItemId, String currentUserEmail, String organizationId) {
        log.debug(
                "#assignReviewer: transportId={}, landscapeItemId={}, currentUserEmail={}, organizationId={}",
                transportId,
                landscapeItemId,
                currentUserEmail,
                organizationId
        );
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        if (transport.getStatus() != TransportStatus.WAITING_FOR_APPROVAL) {
            throw new IllegalArgumentException(
                    "It's not possible to change assigned reviewer for transport %s because transport is not in approval stage (current status: %s)".formatted(
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                    )
            );
        }
        // Approval settings are resolved per landscape item, so the reviewer list checked below
        // depends on landscapeItemId.
        LandscapeApprovalConfig landscapeApprovalConfig = transport.getLandscape().getLandscapeApprovalConfig(landscapeItemId);

        if (!landscapeApprovalConfig.requireApproval()) {
            throw new IllegalArgumentException(
                    "It's not possible to change assigned reviewer for transport %s because related %slandscape %s doesn't have approval enabled".formatted(
                            transport.getTechnicalTransportId(),
                            StringUtils.isNotBlank(landscapeApprovalConfig.landscapeItemLabel()) ? "system %s from ".formatted(landscapeApprovalConfig.landscapeItemLabel()) : "",
                            transport.getLandscape().getName()
                    )
            );
        }
        // Compares emails with String.equals, which is exact and case-sensitive.
        boolean currentUserIsReviewerInLandscape = landscapeApprovalConfig.reviewers()
                .stream()
                .anyMatch(userInfo -> userInfo.getEmail().equals(currentUserEmail));
        if (!currentUserIsReviewerInLandscape) {
            throw new IllegalArgumentException(
                    "It's not possible to assign current user %s as reviewer because it's not in reviewers list %slandscape %s".formatted(
                            currentUserEmail,
                            StringUtils.isNotBlank(landscapeApprovalConfig.landscapeItemLabel()) ? "for system %s from ".formatted(landscapeApprovalConfig.landscapeItemLabel()) : "of ",
                            transport.getLandscape().getName()
                    )
            );
        }
        // Reassigning the same user is a state error, unlike the argument errors above.
        if (currentUserEmail.equals(transport.getAssignedReviewer())) {
            throw new IllegalStateException(
                    "Current user %s is already assigned as a reviewer to transport %s".formatted(
                            currentUserEmail,
                            transport.getTechnicalTransportId()
                    )
            );
        }
        // Example comment: "Review is in progress by <email> for system DEV" when the item label
        // is DEV; the suffix is dropped when the label is blank.
        transport.getDeserializedAdditionalData().getTransportApprovalDataList()
                .add(
                        TransportApprovalData.builder()
                                .reviewer(currentUserEmail)
                                .reviewerComment("Review is in progress by %s%s".formatted(
                                        currentUserEmail,
                                        StringUtils.isNotBlank(landscapeApprovalConfig.landscapeItemLabel()) ? " for system %s".formatted(landscapeApprovalConfig.landscapeItemLabel()) : ""
                                ))
                                .approvalDate(new Date())
                                .transportApprovalStatus(TransportApprovalStatus.REVIEWER_CHANGED)
                                .build()
                );
        transport.setAssignedReviewer(currentUserEmail);
        // Writes the appended history entry back into the serialized form before the save.
        transport.serializeAdditionalData();
        transportDao.update(transport);
        applicationEventPublisher.publishEvent(new ReviewerAssigned(transport));
    }

    /**
     * Used after an import into one item of a non-binary landscape. It marks that item IMPORTED
     * and opens approval for the next item in landscape order. Binary landscapes return at once.
     */
    @Transactional
    public void moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(Transport transport, LandscapeItem targetLandscapeItem, String currentUserName) {
        log.trace(
            "#moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary: transport={}, targetLandscapeItem={}, currentUserName-{}",
            transport,
            targetLandscapeItem,
            currentUserName
        );
        if (transport.getLandscape().isBinary()) {
            return;
        }
        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = transport.getDeserializedAdditionalData()
            .getLandscapeItemIdToLandscapeItemApprovalData();
        // A target without approval data is simply not marked; the next item can still be
        // advanced.
        LandscapeItemApprovalData targetLandscapeItemApprovalData = landscapeItemIdToLandscapeItemApprovalData.get(targetLandscapeItem.getId());
        boolean needToUpdateTransport = false;
        if (targetLandscapeItemApprovalData != null) {
            needToUpdateTransport = true;
            targetLandscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.IMPORTED);
        }
        List<LandscapeItem> landscapeItems = transport.getLandscape().getLandscapeItems();
        // Relies on LandscapeItem equality. A target that is not part of the landscape list is
        // reported as an error.
        int indexOfTargetLandscapeItem = landscapeItems.indexOf(targetLandscapeItem);
        if (indexOfTargetLandscapeItem < 0) {
            throw new ApplicationException(String.format("Unexpected error: target landscape item %s is not found in landscape items list", targetLandscapeItem));
        }
        // Example: items [DEV, QA, PROD] with target QA (index 1) advance PROD (index 2). With
        // target PROD, index 3 equals the size, so nothing advances and the status stays as it
        // was.
        int indexOfNextLandscapeItem = indexOfTargetLandscapeItem + 1;
        if (indexOfNextLandscapeItem < landscapeItems.size()) {
            String nextLandscapeItemId = landscapeItems.get(indexOfNextLandscapeItem).getId();
            LandscapeItemApprovalData nextLandscapeItemApprovalData = landscapeItemIdToLandscapeItemApprovalData.get(nextLandscapeItemId);
            if (nextLandscapeItemApprovalData != null) {
                needToUpdateTransport = true;
                nextLandscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.WAITING_FOR_APPROVAL);
                transport.setStatus(TransportStatus.WAITING_FOR_APPROVAL);
            }
        }
        // Saves only when some approval data changed. The approval event fires only if the
        // transport moved back to WAITING_FOR_APPROVAL, not when only the target was marked
        // IMPORTED.
        if (needToUpdateTransport) {
            transport.serializeAdditionalData();
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
            if (TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                applicationEventPublisher.publishEvent(new ApprovalStartedOrCompleted(transport));
            }
        }
    }

    /**
     * Decides from fresh item statuses read through transportDao whether the transport counts as
     * imported or reverted. Source items are ignored in both completeness checks but still count
     * as evidence of a revert.
     */
    @Transactional
    public void moveTransportToImportedOrRevertedIfNecessary(Transport transport, String currentUserName, String currentUserTechnicalId) {
        log.trace(
            "#moveTransportToImportedOrRevertedIfNecessary: transport={}, currentUserName={}, currentUserTechnicalId={}",
            transport,
            currentUserName,
            currentUserTechnicalId
        );
        boolean allTransportItemsImportedSuccessfullyOrSkipped = true;
        boolean allTransportItemsRevertedSuccessfullyOrSkipped = true;
        boolean atLeastOneItemWasReverted = false;
        // Statuses that count as done for import; the revert set below adds REVERTED and
        // NOT_IMPORTED_YET to these.
        Set<TransportItemStatus> importedSuccessfullyStatuses = SetUtils.hashSet(
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
            TransportItemStatus.SKIPPED
        );
        Set<TransportItemStatus> revertedSuccessfullyStatuses = SetUtils.hashSet(
            TransportItemStatus.REVERTED,
            TransportItemStatus.IMPORTED_SUCCESSFULLY,
            TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
            TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
            TransportItemStatus.SKIPPED,
            TransportItemStatus.NOT_IMPORTED_YET
        );
        List<TransportItem> transportItems = transportDao.getByIdAndOrganizationId(transport.getId(), transport.getOrganizationId()).getTransportItems();
        // Example: two target items, IMPORTED_SUCCESSFULLY and REVERTED, give imported false,
        // reverted true and a revert seen, so REVERTED. Two IMPORTED_SUCCESSFULLY give IMPORTED
        // only. An empty list also gives IMPORTED.
        for (TransportItem transportItem : transportItems) {
            if (!transportItem.isSourceTransportItem() && !importedSuccessfullyStatuses.contains(transportItem.getStatus())) {
                allTransportItemsImportedSuccessfullyOrSkipped = false;
            }
            // Applies to source items too, unlike the two checks beside it.
            atLeastOneItemWasReverted |= TransportItemStatus.REVERTED.equals(transportItem.getStatus());
            if (!transportItem.isSourceTransportItem() && !revertedSuccessfullyStatuses.contains(transportItem.getStatus())) {
                allTransportItemsRevertedSuccessfullyOrSkipped = false;
            }
        }
        // Landscapes that require approval already took snapshots when approved, so snapshots are
        // taken here only without approval. Older tracked object versions may be replaced by the
        // latest one only on CPI, or on PRO without integrated transport management. The snapshot
        // loop walks transport.getTransportItems(), not the reloaded list.
        if (allTransportItemsImportedSuccessfullyOrSkipped) {
            Landscape landscape = transport.getLandscape();
            if (!transport.getLandscape().isRequireTransportApproval()) {
                storeCurrentTransportConfigurationForTransportItems(
                    transport,
                    Platform.CPI.equals(landscape.getPlatform()) || (Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement()),
                    currentUserName
                );
            }
            transport.setStatus(TransportStatus.IMPORTED);
            transport.setImportedBy(currentUserTechnicalId);
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        }
        // If REVERTED appears only on a source item while every other item is imported, both
        // branches run. The transport is then saved as IMPORTED and afterwards as REVERTED.
        if (allTransportItemsRevertedSuccessfullyOrSkipped && atLeastOneItemWasReverted) {
            transport.setStatus(TransportStatus.REVERTED);
            updateTransportAndItsParentStatusIfNecessary(transport, currentUserName);
        }
    }

    /**
     * Saves the transport and sends its events. For a CTS child it then derives the root status
     * from all sibling statuses with the priority CREATED, WAITING_FOR_APPROVAL, DECLINED,
     * IN_PROGRESS, IMPORTED. Example: siblings {IMPORTED, IN_PROGRESS} give IN_PROGRESS. Sets
     * holding none of these, such as only CANCELED, leave the root status unchanged, though the
     * root is still saved and its events sent.
     */
    @Transactional
    public void updateTransportAndItsParentStatusIfNecessary(Transport transport, String currentUserName) {
        log.debug("#updateTransportAndItsParentStatusIfNecessary(Transport transport, String currentUserName): {}, {}", transport, currentUserName);
        boolean batchMode = false;
        transportDao.update(transport, batchMode);
        sendEventsAfterStatusUpdate(transport, currentUserName);
        if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
            // Uses the linked root when it is loaded, and otherwise looks it up by the child id.
            Transport ctsRootTransport = transport.getRootTransport();
            if (ctsRootTransport == null) {
                ctsRootTransport = transportDao.selectCtsRootTransportByChildId(transport.getId(), batchMode);
            }
            // The sibling search runs after this child's update above.
            List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(ctsRootTransport.getId(), batchMode);
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(ctsRootTransport.getOrganizationId());
            transportSearchCriteria.setTransportIds(ctsChildTransportIds);
            List<Transport> ctsChildTransports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
            Set<TransportStatus> transportStatuses = Utils.getValuesSet(ctsChildTransports, Transport::getStatus);
            TransportStatus ctsRootTransportStatus = ctsRootTransport.getStatus();
            if (transportStatuses.contains(TransportStatus.CREATED)) {
                ctsRootTransportStatus = TransportStatus.CREATED;
            } else if (transportStatuses.contains(TransportStatus.WAITING_FOR_APPROVAL)) {
                ctsRootTransportStatus = TransportStatus.WAITING_FOR_APPROVAL;
            } else if (transportStatuses.contains(TransportStatus.DECLINED)) {
                ctsRootTransportStatus = TransportStatus.DECLINED;
            } else if (transportStatuses.contains(TransportStatus.IN_PROGRESS)) {
                ctsRootTransportStatus = TransportStatus.IN_PROGRESS;
            } else if (transportStatuses.contains(TransportStatus.IMPORTED)) {
                ctsRootTransportStatus = TransportStatus.IMPORTED;
            }
            ctsRootTransport.setStatus(ctsRootTransportStatus);
            if (TransportStatus.IMPORTED.equals(ctsRootTransportStatus)) {
                // The root takes its importer from the child that triggered the roll-up.
                ctsRootTransport.setImportedBy(transport.getImportedBy());
            }
            transportDao.update(ctsRootTransport, batchMode);
            sendEventsAfterStatusUpdate(ctsRootTransport, currentUserName);
        }
    }

    /**
     * Cancels every active transport in the list and then, recursively, its CTS children. Inactive
     * transports are skipped entirely, children included. Open statuses become CANCELED.
     * Transports with items are also snapshotted and deactivated, whatever their status.
     */
    @Transactional
    public void cancelTransports(List<Transport> transports, String organizationId, String currentUserName, String currentUserEmail) {
        boolean batchMode = false;
        for (Transport transport : transports) {
            if (!transport.isActive()) {
                continue;
            }
            // Runs before the status check, so it applies to active transports in any status.
            revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds(transport, batchMode);
            boolean transportUpdated = false;
            if (Arrays.asList(TransportStatus.CREATED, TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS).contains(transport.getStatus())) {
                transport.setStatus(TransportStatus.CANCELED);
                transportUpdated = true;
            }
            // isActive was true at the loop start and is only cleared below, so in practice this
            // tests whether items exist.
            if (transport.isActive() && CollectionUtils.isNotEmpty(transport.getTransportItems())) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>());
                for (TransportItem transportItem : transport.getTransportItems()) {
                    // Collects only items that will need a new snapshot, meaning source items able
                    // to carry configuration and not yet linked to one.
                    if (
                        transportItem.isSourceTransportItem() &&
                        transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration() &&
                        StringUtils.isBlank(transportItem.getStoredTransportConfigurationId())
                    ) {
                        trackedObjectSearchCriteria.getTrackedObjectIds().add(transportItem.getTrackedObjectId());
                    }
                }
                Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildIdToObjectMap(
                    trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode),
                    TrackedObject::getId
                );
                for (TransportItem transportItem : transport.getTransportItems()) {
                    // Items whose tracked object was not loaded get null; the snapshot loop warns
                    // and skips such items when they have no stored configuration.
                    transportItem.setTrackedObject(idToTrackedObjectMap.getOrDefault(transportItem.getTrackedObjectId(), null));
                }
                // Passes true, so a newer version of a tracked object replaces the attached one
                // when the snapshot is built.
                storeCurrentTransportConfigurationForTransportItems(transport, true, currentUserName);
                // Non-binary CPI landscapes keep approval state per landscape item through
                // updateLandscapeItemApprovalData, so no transport-level CANCELED entry is added
                // for them.
                if (!Platform.CPI.equals(transport.getLandscape().getPlatform()) || transport.getLandscape().isBinary()) {
                    updateTransportApprovalData(transport, currentUserEmail, null, TransportApprovalStatus.CANCELED);
                    transport.serializeAdditionalData();
                }
                transport.setActive(false);
                transportUpdated = true;
            }
            if (transportUpdated) {
                transportDao.update(transport);
                sendEventsAfterStatusUpdate(transport, currentUserName);
            }
            // Children get the same organization and user; any already inactive are skipped by the
            // check at the loop start.
            if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                cancelTransports(transport.getCtsChildTransports(), organizationId, currentUserName, currentUserEmail);
            }
        }
    }

    /**
     * When a changelist was created during import and left for later activation, it is reverted on
     * the agent recorded with it, and both markers are cleared. Any failure is logged as a warning
     * and swallowed, so cancellation continues.
     */
    private void revertChangelistCreatedDuringImportWithoutChangelistActivationIfNeeds(Transport transport, boolean batchMode) {
        Transport.AdditionalData transportAdditionalData = transport.getDeserializedAdditionalData();
        try {
            if (changeListManager == null || transportAdditionalData.getCreatedChangelistToActivate() == null) {
                return;
            }
            changeListManager.revertChangeList(
                ChangeListHolder.create(transportAdditionalData.getCreatedChangelistToActivate()),
                agentDao.getBySystemIdAndOrganizationId(
                    transportAdditionalData.getCreatedChangelistAgentSystemId(),
                    transport.getOrganizationId(),
                    batchMode
                ).toConnectionProperties()
            );
            // Cleared only after a successful revert, so a failed attempt keeps the markers.
            transport.getDeserializedAdditionalData().setCreatedChangelistToActivate(null);
            transport.getDeserializedAdditionalData().setCreatedChangelistAgentSystemId(null);
        } catch (Exception ex) {
            log.warn(
                "Couldn't revert changelist {} ({}) on agent {} during transport {} cancellation. Reason: {}",
                transportAdditionalData.getCreatedChangelistToActivate().getName(),
                transportAdditionalData.getCreatedChangelistToActivate().getChangeListID(),
                transportAdditionalData.getCreatedChangelistAgentSystemId(),
                transport.getTechnicalTransportId(),
                ExceptionUtils.getMessage(ex),
                ex
            );
        }
    }

    /**
     * Transition rules. Soft decline (CREATED), approve (IN_PROGRESS) and decline (DECLINED)
     * require WAITING_FOR_APPROVAL, and WAITING_FOR_APPROVAL requires CREATED. Only the first
     * three check the user: CPI uses the landscape item's reviewer emails, and other platforms use
     * the landscape's transport reviewer emails.
     */
    private void validateTransportBeforeChangingStatus(
        Transport transport,
        Landscape landscape,
        LandscapeItem landscapeItem,
        TransportStatus transportStatus,
        String currentUserEmail,
        boolean transportCreatorCanApproveOwnTransports
    ) {
        switch (transportStatus) {
            case CREATED -> {
                // Soft decline is allowed only for binary CPI, so the CPI check below always uses
                // the binary landscape's first target item.
                if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                    throw new ApplicationException("Transport cannot be soft declined if it is related with not binary CPI landscape");
                }
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be soft declined only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    // Example: with the flag false, a creator who is also a listed reviewer is
                    // rejected. With the flag true, any user missing from the reviewer list is
                    // rejected.
                    if (
                        (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        (!landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail))
                    ) {
                        throw new ApplicationException(String.format("User %s cannot decline Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription()));
                    }
                } else if (
                    (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                    (!transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail))
                ) {
                    throw new ApplicationException(String.format("User %s cannot decline Transport %s", currentUserEmail, transport.getTechnicalTransportId()));
                }
            }
            case WAITING_FOR_APPROVAL -> {
                if (!TransportStatus.CREATED.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be moved to WAITING_FOR_APPROVAL status only if it is in CREATED status but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
            }
            case IN_PROGRESS -> {
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be approved only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    if (
                        (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        (!landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail))
                    ) {
                        throw new ApplicationException(String.format("User %s cannot approve Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription()));
                    }
                } else if (
                    (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                    (!transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail))
                ) {
                    throw new ApplicationException(String.format("User %s cannot approve Transport %s", currentUserEmail, transport.getTechnicalTransportId()));
                }
            }
            case DECLINED -> {
                if (!TransportStatus.WAITING_FOR_APPROVAL.equals(transport.getStatus())) {
                    throw new ApplicationException(
                        String.format(
                            "Transport can be declined only if it has status WAITING_FOR_APPROVAL but Transport %s is in %s status",
                            transport.getTechnicalTransportId(),
                            transport.getStatus()
                        )
                    );
                }
                if (Platform.CPI.equals(landscape.getPlatform())) {
                    if (
                        (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                        (!landscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail))
                    ) {
                        throw new ApplicationException(String.format("User %s cannot decline Landscape item %s", currentUserEmail, landscapeItem.getSystemDescription()));
                    }
                } else if (
                    (!transportCreatorCanApproveOwnTransports && transport.getCreatedBy().equals(currentUserEmail)) ||
                    (!transport.getLandscape().getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail))
                ) {
                    throw new ApplicationException(String.format("User %s cannot decline Transport %s", currentUserEmail, transport.getTechnicalTransportId()));
                }
            }
            // Any other target, CANCELED included, is rejected; in this class cancellation goes
            // through cancelTransports.
            default -> throw new ApplicationException(String.format("Status change %s to %s is not allowed", transport.getStatus(), transportStatus));
        }
    }

    /**
     * Performs the per-status side work after validation and returns false only when registry
     * validation of an approval fails. Changes to additional data are serialized here, while the
     * status itself is set and saved by the caller.
     */
    private boolean doAdditionalActionsAndValidationsBeforeUpdatingStatus(
        Transport transport,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        TransportStatus transportStatus,
        String organizationId,
        String currentUserEmail,
        String currentUserName,
        boolean saveTransportConfigurationBeforeApproval,
        boolean batchMode
    ) {
        Landscape landscape = transport.getLandscape();
        // A request for approval on non-binary CPI adds nothing here; those landscapes track
        // approval per item.
        if (
            TransportStatus.WAITING_FOR_APPROVAL.equals(transportStatus) &&
            (!Platform.CPI.equals(landscape.getPlatform()) || landscape.isBinary())
        ) {
            updateTransportApprovalData(transport, currentUserEmail, "Approval requested", TransportApprovalStatus.SENT_TO_APPROVAL);
            transport.serializeAdditionalData();
            if (saveTransportConfigurationBeforeApproval) {
                storeCurrentTransportConfigurationForTransportItems(transport, false, currentUserName);
            }
        } else if (TransportStatus.IN_PROGRESS.equals(transportStatus)) {
            // Approval always takes snapshots, and only the newest version of a tracked object is
            // used on idempotent landscapes.
            storeCurrentTransportConfigurationForTransportItems(transport, false, currentUserName);
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                updateLandscapeItemApprovalData(transport, updateTransportStatusRequest, currentUserEmail, LandscapeItemStatus.IN_PROGRESS);
            } else {
                updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.APPROVED);
            }
            transport.serializeAdditionalData();

            // Only registry types listed by RegistryType are validated; the others pass straight
            // through.
            if (RegistryType.getRegistryTypesThatSupportTransportValidation().contains(
                    transport.getDeserializedAdditionalData().getRegistryType())
            ) {
                boolean validationPassed = transportValidationService.validateTransport(transport, false, batchMode);
                if (!validationPassed) {
                    return false;
                }
            }
        }

        // Soft decline returns the transport to CREATED. It deletes the snapshots so that a later
        // approval finds null ids and creates fresh ones.
        if (TransportStatus.CREATED.equals(transportStatus)) {
            if (StringUtils.isEmpty(updateTransportStatusRequest.getReviewerComment())) {
                throw new ApplicationException("Comment must be provided for declining Transport");
            }
            updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.DECLINED);
            deleteStoredCurrentTransportConfigurations(transport, batchMode);
            transport.serializeAdditionalData();
        } else if (TransportStatus.DECLINED.equals(transportStatus)) {
            // The snapshot is taken before the comment check, so a missing comment throws after
            // configurations were stored.
            storeCurrentTransportConfigurationForTransportItems(transport, false, currentUserName);
            if (StringUtils.isEmpty(updateTransportStatusRequest.getReviewerComment())) {
                throw new ApplicationException("Comment must be provided for declining Transport");
            }
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                updateLandscapeItemApprovalData(transport, updateTransportStatusRequest, currentUserEmail, LandscapeItemStatus.DECLINED);
            } else {
                updateTransportApprovalData(transport, currentUserEmail, updateTransportStatusRequest.getReviewerComment(), TransportApprovalStatus.DECLINED);
            }
            transport.serializeAdditionalData();
        }
        return true;
    }

    /**
     * Maps the status to a webhook event type. When no type is found, it logs and returns without
     * publishing anything, including the IMPORTED progress notice below.
     */
    private void sendEventsAfterStatusUpdate(Transport transport, String currentUserName) {
        WebhookEventType webhookEventType = WebhookEventType.getByTransportStatus(transport.getStatus());
        if (webhookEventType == null) {
            log.warn("webhookEventType is not resolved for transport: {}", transport);
            return;
        }
        applicationEventPublisher.publishEvent(
                new WebhookTransportEvent(webhookEventType, transport.getOrganizationId(), currentUserName, transport.getId())
        );
        if (TransportStatus.IMPORTED.equals(transport.getStatus())) {
            // IMPORTED also reports organization progress, with false as the flag argument.
            organizationProgressNotifier.publishTransportImportedOrganizationProgressEvent(transport, false);
        }
    }

    /**
     * Appends to the in-memory history list; the callers serialize afterwards so the entry is
     * saved.
     */
    private void updateTransportApprovalData(Transport transport, String reviewer, String reviewerComment, TransportApprovalStatus transportApprovalStatus) {
        transport.getDeserializedAdditionalData().getTransportApprovalDataList()
            .add(
                TransportApprovalData.builder()
                .reviewer(reviewer)
                .reviewerComment(reviewerComment)
                .approvalDate(new Date())
                .transportApprovalStatus(transportApprovalStatus)
                .build()
            );
    }

    /**
     * Snapshots configuration for each source item that can have one. Items without a stored id
     * get a new compressed JSON blob linked to them. When the landscape is CPI, items that already
     * have one get that blob rewritten with the current merged configuration.
     * allowNotLatestVersion lets a newer version of the tracked object replace the attached one.
     */
    private void storeCurrentTransportConfigurationForTransportItems(
        Transport transport,
        boolean allowNotLatestVersion,
        String currentUserName
    ) {
        log.debug(
            "#storeCurrentTransportConfigurationForTransportItems: transportId={}, allowNotLatestVersion ={}, currentUserName ={}",
            transport.getId(),
            allowNotLatestVersion,
            currentUserName
        );
        Landscape landscape = transport.getLandscape();
        String landscapeId = landscape.getId();

        for (TransportItem transportItem : transport.getTransportItems()) {
            // Admits items with a blank stored id on any platform, and every qualifying item on
            // CPI. Example: a non-CPI item that already has a snapshot is left untouched, while a
            // CPI item in the same state is refreshed.
            if (transportItem.isSourceTransportItem() &&
                    transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration() &&
                    (!StringUtils.isNotBlank(transportItem.getStoredTransportConfigurationId()) ||
                    landscape.getPlatform().equals(Platform.CPI)
                    )
                ) {
                if (transportItem.getStoredTransportConfigurationId() == null) {
                    TrackedObject trackedObject = transportItem.getTrackedObject();
                    // Creation needs the tracked object attached to the item; items without one
                    // are skipped with a warning.
                    if (trackedObject == null) {
                        log.warn("tracked object is null for transport item {} ({})", transportItem.getId(), transportItem.getDeserializedAdditionalData().getXiReferenceMetadata());
                        continue;
                    }
                    // Idempotent landscapes reload the tracked object, so the version check below
                    // sees current data.
                    if (landscape.isIdempotent()) {
                        boolean batchMode = false;
                        trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObject.getId(), trackedObject.getOrganizationId(), batchMode);
                    }
                    // Example: on a non-idempotent landscape with allowNotLatestVersion false, an
                    // object that has a next version is still snapshotted as the attached older
                    // version.
                    if (trackedObject.getNextVersionId() != null && (allowNotLatestVersion || landscape.isIdempotent())) {
                        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
                        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
                        trackedObjectSearchCriteria.setIsLastObjects(true);
                        trackedObjectSearchCriteria.setIsDeleted(false);
                        // Asks for the latest non-deleted objects of the same group and takes the
                        // first. An empty result skips the item without a snapshot.
                        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
                        if (CollectionUtils.isNotEmpty(trackedObjects)) {
                            trackedObject = trackedObjects.get(0);
                        } else {
                            continue;
                        }
                    }
                    // Passwords are not replaced with stubs, and validation and related-object
                    // work are turned off for this lookup.
                    CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                        GetCurrentTransportConfigurationRequest.builder()
                            .organizationId(trackedObject.getOrganizationId())
                            .landscapeId(landscapeId)
                            .trackedObjectId(trackedObject.getId())
                            .trackedObjectType(trackedObject.getObjectType())
                            .replacePasswordsWithStub(false)
                            .checkValidationErrors(false)
                            .addLinksToValidationErrors(false)
                            .initRelatedObjectInfo(false)
                            .build()
                    );

                    try {
                        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
                        blobStoreEntry.setOrganizationId(trackedObject.getOrganizationId());
                        blobStoreEntry.setEntryType(BlobStoreEntryType.TRANSPORT_CONFIGURATION);
                        blobStoreEntry.setPayload(jsonObjectMapper.writeValueAsBytes(currentTransportConfiguration));
                        // Compression runs after the payload is set, so the stored bytes are the
                        // compressed JSON.
                        blobStoreEntry.compress();
                        blobStoreEntry.setCreatedBy(currentUserName);
                        blobStoreEntry.setCreationDate(new Date());
                        blobStoreEntryDao.insert(blobStoreEntry);
                        // The entry's id after insert links the item to its snapshot, and
                        // updateTransportItem saves that link.
                        transportItem.setStoredTransportConfigurationId(blobStoreEntry.getId());
                        transportDao.updateTransportItem(transportItem);
                    } catch (JsonProcessingException ex) {
                        log.error("Cannot serialize CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot serialize CurrentTransportConfiguration: ", ex);
                    } catch (IOException ex) {
                        log.error("Cannot compress CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot compress CurrentTransportConfiguration: ", ex);
                    }
                } else {
                    // Fetches the stored configuration for this item, merged with related
                    // configuration where the service does so; it is computed before the blob is
                    // loaded.
                    GetStoredTransportConfigurationResponse storedTransportConfigurationSearchResponse =
                        transportConfigurationSimpleService.getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                            transportItem.getId(),
                            transport.getOrganizationId(),
                            false,
                            false
                        );
                    try {
                        BlobStoreEntry storedConfigBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                            transportItem.getStoredTransportConfigurationId(),
                            transport.getOrganizationId()
                        );
                        // A dangling stored id is treated as an error rather than recreated.
                        if (storedConfigBlobStoreEntry == null) {
                            throw new ApplicationException(
                                String.format("Couldn't find stored transport configuration by id %s", transportItem.getStoredTransportConfigurationId())
                            );
                        }
                        // Brings the entry to its uncompressed state before the payload is
                        // replaced and compressed again.
                        storedConfigBlobStoreEntry.decompress();
                        storedConfigBlobStoreEntry.setPayload(
                            jsonObjectMapper.writeValueAsBytes(storedTransportConfigurationSearchResponse.getCurrentTransportConfiguration())
                        );
                        storedConfigBlobStoreEntry.compress();
                        blobStoreEntryDao.update(storedConfigBlobStoreEntry);
                    } catch (JsonProcessingException ex) {
                        log.error("Cannot serialize CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot serialize CurrentTransportConfiguration: ", ex);
                    } catch (IOException ex) {
                        log.error("Cannot compress CurrentTransportConfiguration: ", ex);
                        throw new ApplicationException("Cannot compress CurrentTransportConfiguration: ", ex);
                    }
                }
            }
        }
    }

    /**
     * Deletes each linked blob one id at a time and clears the id on the in-memory item.
     */
    private void deleteStoredCurrentTransportConfigurations(Transport transport, boolean batchMode) {
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.getStoredTransportConfigurationId() != null) {
                blobStoreEntryDao.deleteByIds(Collections.singletonList(transportItem.getStoredTransportConfigurationId()), batchMode);
                transportItem.setStoredTransportConfigurationId(null);
            }
        }
    }

    /**
     * Records a decision on the landscape item named in the request. It is called only for
     * non-binary CPI, where updateTransportStatus already confirmed that this id exists in the
     * landscape. The caller serializes the changes.
     */
    private void updateLandscapeItemApprovalData(
        Transport transport,
        UpdateTransportStatusRequest updateTransportStatusRequest,
        String currentUserEmail,
        LandscapeItemStatus landscapeItemStatus
    ) {
        LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
            .getLandscapeItemIdToLandscapeItemApprovalData().get(updateTransportStatusRequest.getLandscapeItemId());
        landscapeItemApprovalData.setLandscapeItemStatus(landscapeItemStatus);
        landscapeItemApprovalData.setReviewer(currentUserEmail);
        landscapeItemApprovalData.setReviewerComment(updateTransportStatusRequest.getReviewerComment());
        landscapeItemApprovalData.setApprovalDate(new Date());
    }
}
