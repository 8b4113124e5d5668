/*
 * Transports the B2B Trading Partner Management objects of a transport process to a target agent's
 * system, but only when at least one of them is a cloud agreement. First it validates every TPM
 * object. If all pass, it gets an agreements archive, uploads it, starts an overwrite import and
 * polls until the import task ends; it can then auto-activate or update the imported agreements.
 * Next it looks up each object on the target to read its administrative data. Finally it marks the
 * target transport item for synchronization or records why the object was skipped, syncing the
 * process result after each object.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetrieverFacade;
import com.garravan.irt.common.facade.AgreementTaskServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.retry.RetryResult;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.B2BImportExecutionValidator;
import com.garravan.irt.util.TpmUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE;
import static com.garravan.irt.common.util.ErrorMessageCollector.collectAndConsolidateErrorMessages;
import static com.garravan.irt.common.util.retry.RetryUtils.executeInCurrentThreadPeriodically;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.SKIPPED;
import static java.util.Arrays.asList;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Stateless Spring service: every collaborator and the timeout are final constructor-injected
 * fields, so one instance can be shared between transport processes. Per-run state lives only in
 * the TransportProcess, its ObjectTransportContext entries and the transport items passed in.
 */
@Slf4j
@Service
public class B2BTransportService {

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CrossActionsClient crossActionsClient;
    private final CloudTpmRetrieverFacade cloudTpmRetrieverFacade;
    /**
     * Builds the agreements archive for non-locked landscapes and, for locked ones, swaps B2B
     * auxiliary objects into the archive stored when the transport was created.
     */
    private final AgreementsArchiveBuilder agreementsArchiveBuilder;
    private final B2BImportExecutionValidator b2bImportExecutionValidator;
    private final AgreementTaskServiceFacade agreementTaskServiceFacade;
    private final TargetTransportItemHandler targetTransportItemHandler;

    /**
     * Import wait limit in minutes, from irt.devops.b2b-import-archive-timeout with a default of
     * 5. It is turned into seconds for polling and quoted as minutes in the timeout warning.
     */
    private final int b2bImportArchiveTimeout;

    public B2BTransportService(
        TransportDao transportDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectSearchService trackedObjectSearchService,
        RequestContextCreationService requestContextCreationService,
        CrossActionsClient crossActionsClient,
        CloudTpmRetrieverFacade cloudTpmRetrieverFacade,
        AgreementsArchiveBuilder agreementsArchiveBuilder,
        B2BImportExecutionValidator b2bImportExecutionValidator,
        AgreementTaskServiceFacade agreementTaskServiceFacade,
        TargetTransportItemHandler targetTransportItemHandler,
        @Value("${irt.devops.b2b-import-archive-timeout:5}") int b2bImportArchiveTimeout
    ) {
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.requestContextCreationService = requestContextCreationService;
        this.crossActionsClient = crossActionsClient;
        this.cloudTpmRetrieverFacade = cloudTpmRetrieverFacade;
        this.agreementsArchiveBuilder = agreementsArchiveBuilder;
        this.b2bImportExecutionValidator = b2bImportExecutionValidator;
        this.agreementTaskServiceFacade = agreementTaskServiceFacade;
        this.targetTransportItemHandler = targetTransportItemHandler;
        this.b2bImportArchiveTimeout = b2bImportArchiveTimeout;
    }

    /**
     * Runs in one transaction, so the transport item updates made here are committed together. The
     * early returns leave the result items untouched when there is no TPM object or no agreement
     * among them.
     */
    @Transactional
    public void transport(TransportProcess transportProcess) {

        // Keeps only result items whose source object is a TPM type, excluding Integration
        // Advisory types; only these are handled by the rest of the method.
        List<ObjectTransportContext> tpmObjects = transportProcess.getResultItems().stream().filter(
            objectTransportContext -> TrackedObjectType.getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes()
                .contains(objectTransportContext.getSourceTrackedObject().getObjectType())
        ).toList();
        if (tpmObjects.isEmpty()) {
            return;
        }

        List<TrackedObject> agreements = tpmObjects.stream()
            .map(ObjectTransportContext::getSourceTrackedObject)
            .filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.CLOUD_AGREEMENT))
            .toList();
        // With no CLOUD_AGREEMENT among the TPM objects, nothing is imported and the other TPM
        // objects keep whatever status they already had.
        if (agreements.isEmpty()) {
            return;
        }

        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        // The target request context is built once and reused for the upload, import and status
        // polling calls.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        // The map holds both source and target items of the transport, because a target item's
        // sourceTransportItemId is resolved through this same map in the loop below.
        Map<String, TransportItem> transportItemsMap = buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);

        // Validation runs over all TPM objects before anything is imported; a single failure
        // blocks the import for the whole batch.
        boolean hasTpmObjectWithFailedValidation = false;
        for (ObjectTransportContext tpmObject : tpmObjects) {
            TransportItem targetTransportItem = transportItemsMap.get(tpmObject.getTransportItemId());
            TransportItem sourceTransportItem = transportItemsMap.get(targetTransportItem.getSourceTransportItemId());
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            // Resolves the matching target-side object by name, type, agent and organization; it
            // is null when nothing matches, and the validator receives it either way.
            TrackedObject targetTrackedObject = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getObjectType(),
                targetAgent.getId(),
                targetAgent.getOrganizationId()
            );
            // Objects already imported earlier, or already present on the target, skip validation
            // and so cannot block the import. They are still handled in the second loop.
            if (targetTransportItemHandler.checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(tpmObject, targetTransportItem)) {
                continue;
            }
            boolean possibleToPerformImport = b2bImportExecutionValidator.validateIfItIsPossibleToPerformImport(
                tpmObject,
                sourceTransportItem,
                targetTransportItem,
                sourceTrackedObject,
                targetTrackedObject,
                transport,
                transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible()
            );
            // The |= keeps the flag true once any object fails. For example, results true, false,
            // true leave it true, and no import is started.
            hasTpmObjectWithFailedValidation |= !possibleToPerformImport;
        }

        // Stays null when validation failed or when any stage in importArchive fails. Both later
        // uses check for null, so the per-object loop still runs.
        ImportTaskResult importTaskResult = null;
        if (!hasTpmObjectWithFailedValidation) {
            importTaskResult = importArchive(targetRequestContext, transportProcess, agreements, tpmObjects);
            activateOrUpdateAgreementsIfAutoActivationIsEnabled(transportProcess, importTaskResult, agreements, targetAgent);
        }

        // Caches target metadata per object type, so each type is fetched from the target at most
        // once per call even when several objects share it.
        Map<TrackedObjectType, List<TpmObjectMetadata>> targetObjectsCache = new HashMap<>();
        for (ObjectTransportContext objectTransportContext : tpmObjects) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
            try {
                // After a failed validation every TPM object is marked SKIPPED; the continue still
                // runs the finally block, so warnings are logged and the result is synced.
                if (hasTpmObjectWithFailedValidation) {
                    objectTransportContext.setStatus(SKIPPED);
                    continue;
                }

                // Per-agreement log entries are only consulted when the overall import task
                // reports FAILED. An agreement whose own entry is FAILED is skipped, and the
                // import message is stored on both the context and the target item.
                if (sourceTrackedObject.getObjectType() == CLOUD_AGREEMENT && importTaskResult != null && "FAILED".equals(importTaskResult.getOverallTaskStatus())) {
                    ImportTaskResult.LogEntry logEntry = importTaskResult.getLogEntries().get(sourceTrackedObject.getName());
                    if (logEntry != null && "FAILED".equals(logEntry.getLogStatus())) {
                        transportProcess.logProgress(String.format("Import of '%s' agreement failed", sourceTrackedObject.getDisplayedName()));
                        objectTransportContext.setStatus(SKIPPED);
                        objectTransportContext.setErrorMessage(logEntry.getLogMessage());
                        targetTransportItem.setErrorMessage(logEntry.getLogMessage());
                        transportDao.updateTransportItem(targetTransportItem);
                        continue;
                    }
                }

                AdministrativeData administrativeData = null;
                // Partner, communication partner, company profile and subsidiary objects are read
                // one by one as aggregated objects. Every other type is matched by name against
                // the cached per-type list.
                switch (sourceTrackedObject.getObjectType()) {
                    case CLOUD_TRADING_PARTNER:
                    case CLOUD_COMMUNICATION_PARTNER:
                    case CLOUD_COMPANY_PROFILE:
                    case CLOUD_SUBSIDIARY:
                        AggregatedTpmObject aggregatedTpmObject = cloudTpmRetrieverFacade.retrieveAggregatedTpmObject(sourceTrackedObject, targetAgent);
                        if (aggregatedTpmObject != null) {
                            administrativeData = aggregatedTpmObject.resolveLatestAdministrativeData();
                        }
                        break;
                    default:
                        // computeIfAbsent loads the list for a type on first use only. For
                        // example, two agreement templates in one run trigger a single
                        // retrieveTpmObjectsPerType call for CLOUD_AGREEMENT_TEMPLATE.
                        List<TpmObjectMetadata> tpmObjectMetadataList = targetObjectsCache.computeIfAbsent(
                            sourceTrackedObject.getObjectType(), trackedObjectType -> cloudTpmRetrieverFacade.retrieveTpmObjectsPerType(trackedObjectType, targetAgent)
                        );
                        TpmObjectMetadata tpmObjectMetadata = tpmObjectMetadataList.stream()
                            .filter(tpmObject -> tpmObject.getObjectId().equals(sourceTrackedObject.getName()))
                            .findFirst().orElse(null);
                        if (tpmObjectMetadata != null) {
                            // Agreement templates take their administrative data from
                            // resolveLatestAdministrativeData on AgreementTemplateMetadata, which
                            // needs the cast. All other types read it straight from the metadata.
                            if (sourceTrackedObject.getObjectType() == CLOUD_AGREEMENT_TEMPLATE) {
                                AgreementTemplateMetadata agreementTemplateMetadata = (AgreementTemplateMetadata) tpmObjectMetadata;
                                administrativeData = agreementTemplateMetadata.resolveLatestAdministrativeData();
                            } else {
                                administrativeData = tpmObjectMetadata.getAdministrativeData();
                            }
                        }
                }

                // Missing administrative data, whether the object was not found or carried none,
                // is treated as the object not being on the target: it is SKIPPED and the message
                // names the target system id.
                if (administrativeData == null) {
                    String errorMessage = String.format(
                        "%s (%s) is not found on %s", sourceTrackedObject.getDisplayedName(), sourceTrackedObject.getObjectType(), targetAgent.getSystemId()
                    );
                    objectTransportContext.setStatus(SKIPPED);
                    objectTransportContext.setErrorMessage(errorMessage);
                    targetTransportItem.setErrorMessage(errorMessage);
                    transportDao.updateTransportItem(targetTransportItem);
                    continue;
                }

                transportProcess.logProgress(String.format(
                    "%s (%s) is successfully found on target system", sourceTrackedObject.getDisplayedName(), sourceTrackedObject.getObjectType()
                ));

                // The tracked object id is cleared and the status set to SYNCHRONIZATION_REQUIRED.
                // The item then carries only the name, the target modification date and the
                // displayed name until a later synchronization links it.
                targetTransportItem.setTrackedObjectId(null);
                targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
                targetTransportItem.setObjectModificationDate(administrativeData.getModifiedAt());
                targetTransportItem.setObjectName(sourceTrackedObject.getName());
                targetTransportItem.getDeserializedAdditionalData().setObjectDisplayedName(sourceTrackedObject.getDisplayedName());
                // The displayed name is set on the deserialized additional data, so it must be
                // serialized again before the update or the change would not be persisted.
                targetTransportItem.serializeAdditionalData();
                transportDao.updateTransportItem(targetTransportItem);

                // Marks the context as created on the target and records the object by name and
                // type for the transport result.
                objectTransportContext.setTransportItemId(targetTransportItem.getId());
                objectTransportContext.setTransportedObject(new TransportedCpiObject(sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()));
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
            } catch (Exception ex) {
                // Catching Exception here confines a failure to the current object; the exception
                // and context go to a new DefaultExceptionHandler and the loop carries on with the
                // next object.
                DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
                defaultExceptionHandler.handleException(ex, objectTransportContext);
            } finally {
                // Warnings starting with "- " are treated as a bulleted list and put on a new line
                // after the "Warnings:" prefix.
                if (objectTransportContext.getWarningMessage() != null) {
                    transportProcess.logProgress(String.format(
                        "Warnings: %s%s",
                        objectTransportContext.getWarningMessage().startsWith("- ") ? "\n" : "",
                        objectTransportContext.getWarningMessage()
                    ));
                }
                // Runs in finally, so the process result is synced after every object, including
                // skipped ones and ones that threw.
                transportProcess.syncResult();
            }
        }
    }

    /**
     * Auto-activation is a landscape-level setting read from the landscape's additional data.
     * Nothing happens when it is off or when no import result exists.
     */
    private void activateOrUpdateAgreementsIfAutoActivationIsEnabled(TransportProcess transportProcess,
                                                                     ImportTaskResult importTaskResult,
                                                                     List<TrackedObject> agreements,
                                                                     Agent targetAgent) {
        boolean autoActivateB2bAgreements = transportProcess.getStartTransportProcessRequest()
            .getTransport()
            .getLandscape()
            .getDeserializedAdditionalData()
            .isAutoActivateB2bAgreements();

        if (autoActivateB2bAgreements && importTaskResult != null) {
            for (TrackedObject agreement : agreements) {
                ImportTaskResult.LogEntry agreementLogEntry = importTaskResult.getLogEntries().get(agreement.getName());
                // Only agreements whose import log entry reports COMPLETED are passed on;
                // agreements missing from the log are ignored.
                if (agreementLogEntry != null && "COMPLETED".equals(agreementLogEntry.getLogStatus())) {
                   autoActivateOrUpdateAgreement(transportProcess, importTaskResult, agreement, targetAgent);
                }
            }
        }
    }

    /**
     * Reads the agreement's lifecycle status on the target. NONE leads to activation, EDITED to an
     * update with the agreement's B2B scenarios, and UPDATED only to a progress note. Any other
     * status is logged as unexpected.
     */
    private void autoActivateOrUpdateAgreement(TransportProcess transportProcess, ImportTaskResult importTaskResult, TrackedObject sourceTrackedObject, Agent targetAgent) {
        ImportTaskResult.LogEntry agreementLogEntry = importTaskResult.getLogEntries().get(sourceTrackedObject.getName());
        if (agreementLogEntry != null && "COMPLETED".equals(agreementLogEntry.getLogStatus())) {
            try {
                TpmObjectMetadata tpmObjectMetadata = cloudTpmRetrieverFacade.retrieveTpmObjectPerType(sourceTrackedObject, targetAgent);
                String agreementUpdatedStatus = tpmObjectMetadata.getAgreementLifeCycleMetadata().getUpdatedStatus();
                // A null updated status makes this switch throw, and that exception is handled by
                // the generic catch below.
                switch (agreementUpdatedStatus) {
                    case "NONE":
                        autoActivateAgreement(transportProcess, sourceTrackedObject, targetAgent);
                        break;
                    case "EDITED":
                        List<B2BScenarioMetadata> b2BScenarioMetadata = cloudTpmRetrieverFacade.retrieveB2BScenariosForAgreement(tpmObjectMetadata, targetAgent);
                        autoUpdateAgreement(transportProcess, b2BScenarioMetadata, sourceTrackedObject, targetAgent);
                        break;
                    case "UPDATED":
                        transportProcess.logProgress(String.format("Agreement '%s' is already activated", tpmObjectMetadata.getDisplayedName()));
                        break;
                    default:
                        transportProcess.logProgress("Unexpected status: " + agreementUpdatedStatus);
                }
            } catch (IllegalArgumentException ex) {
                transportProcess.logProgress(String.format(
                    "Skipping agreement '%s': %s",
                    sourceTrackedObject.getDisplayedName(),
                    collectAndConsolidateErrorMessages(ex)
                ));
                log.warn("Unsupported tracked object type for {}", sourceTrackedObject.getDisplayedName(), ex);
            } catch (Exception ex) {
                transportProcess.logProgress(String.format(
                    "Skipping agreement '%s' due to unexpected error: %s",
                    sourceTrackedObject.getDisplayedName(),
                    collectAndConsolidateErrorMessages(ex)
                ));
                log.error("Unexpected error processing agreement {}", sourceTrackedObject.getDisplayedName(), ex);
            }
        }
    }

    /**
     * Activation errors are caught and written to the progress log only, so one failed activation
     * neither stops the other agreements nor changes any object status.
     */
    private void autoActivateAgreement(TransportProcess transportProcess, TrackedObject agreement, Agent targetAgent) {
        try {
            agreementTaskServiceFacade.activateAgreement(targetAgent.getId(), agreement.getExternalId(), targetAgent.getOrganizationId());
            transportProcess.logProgress(String.format("Agreement '%s' is activated.", agreement.getDisplayedName()));
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Activation failed for %s. Error: %s",
                agreement.getDisplayedName(),
                collectAndConsolidateErrorMessages(ex)
            );
            transportProcess.logProgress(String.format(
                "Failed to activate agreement '%s' - %s",
                agreement.getDisplayedName(),
                errorMessage
            ));
        }
    }

    /**
     * Updates an edited agreement with the transaction ids of its B2B scenarios; errors are only
     * logged to progress, as with activation.
     */
    private void autoUpdateAgreement(TransportProcess transportProcess, List<B2BScenarioMetadata> b2BScenarioMetadata, TrackedObject agreement, Agent targetAgent) {
        try {
            // Each scenario object id is reduced to a transaction id by TpmUtils, and the order of
            // the scenario list is kept.
            List<String> b2bScenarioTransactionIds = b2BScenarioMetadata.stream()
                .map(current -> TpmUtils.extractTransactionIdFromSource(current.getObjectId()))
                .toList();

            agreementTaskServiceFacade.updateAgreement(
                targetAgent.getId(),
                agreement.getExternalId(),
                b2bScenarioTransactionIds,
                targetAgent.getOrganizationId()
            );
            transportProcess.logProgress(String.format("Agreement '%s' is updated.", agreement.getDisplayedName()));
        } catch (Exception ex) {
            String errorMessage = String.format(
                "Agreement update failed for %s. Error: %s",
                agreement.getDisplayedName(),
                collectAndConsolidateErrorMessages(ex)
            );
            transportProcess.logProgress(String.format(
                "Failed to update agreement '%s' - %s",
                agreement.getDisplayedName(),
                errorMessage
            ));
        }
    }

    /**
     * Fetches the full list of the given type from the target on every call, with no cache, and
     * returns the first entry whose object id equals the name, or null.
     */
    public TpmObjectMetadata findTpmObjectOnTargetSystem(String name, TrackedObjectType trackedObjectType, Agent targetAgent) {
        List<TpmObjectMetadata> tpmObjectMetadataList = cloudTpmRetrieverFacade.retrieveTpmObjectsPerType(trackedObjectType, targetAgent);
        return tpmObjectMetadataList.stream().filter(tpmObject -> tpmObject.getObjectId().equals(name)).findFirst().orElse(null);
    }

    /**
     * Runs four stages in order: get the archive, upload it, start the import, then wait for
     * completion. A failure in upload, import or waiting, or in building the archive on non-locked
     * landscapes, is logged and returns null, so later stages never run without their input.
     */
    private ImportTaskResult importArchive(RequestContext targetRequestContext, TransportProcess transportProcess, List<TrackedObject> agreements, List<ObjectTransportContext> tpmObjects) {
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        byte[] archive;
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            // Since for locked landscapes the archive with TPM objects is built during the Transport creation,
            // we don't need to build it again here. We can just fetch it from the BlobStoreEntry.
            transportProcess.logProgress("Fetch archive with TPM objects from the database (it was preserved when the Transport was created)");
            transportProcess.syncResult();
            String agreementsArchiveId = transport.getDeserializedAdditionalData().getAgreementsArchiveId();
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(agreementsArchiveId);
            archive = blobStoreEntry.getPayload();

            // Contexts that carry an auxiliary tracked object id for replacement make the stored
            // archive be rewritten with those objects; without any, the stored payload is imported
            // as is.
            List<String> b2bAuxiliaryTrackedObjectIdUsedForReplacement = tpmObjects.stream()
                .map(ObjectTransportContext::getB2bAuxiliaryTrackedObjectIdUsedForReplacement)
                .filter(Objects::nonNull)
                .toList();
            if (!b2bAuxiliaryTrackedObjectIdUsedForReplacement.isEmpty()) {
                archive = agreementsArchiveBuilder.replaceB2BAuxiliaryObjects(transportProcess, b2bAuxiliaryTrackedObjectIdUsedForReplacement, archive);
            }
        } else {
            // Builds a fresh archive from the agreements for landscapes without the locked-version
            // workflow.
            try {
                archive = buildAgreementsArchive(transportProcess, agreements);
            } catch (Exception ex) {
                transportProcess.logProgress(String.format("Archive build failed with %s", getMessage(ex)));
                return null;
            }
        }

        String importRequestId;
        try {
            importRequestId = uploadAgreementsArchive(targetRequestContext, transportProcess, archive);
        } catch (Exception ex) {
            transportProcess.logProgress(String.format("Archive upload failed with %s", getMessage(ex)));
            return null;
        }

        String taskId;
        try {
            taskId = executeAgreementsArchiveImport(targetRequestContext, transportProcess, importRequestId);
        } catch (Exception ex) {
            transportProcess.logProgress(String.format("Import execution failed with %s", getMessage(ex)));
            return null;
        }

        try {
            return waitForImportArchiveCompletion(targetRequestContext, transportProcess, taskId);
        } catch (Exception ex) {
            transportProcess.logProgress(String.format("Waiting of the response was not successful: %s", getMessage(ex)));
            return null;
        }
    }

    /**
     * Logs and syncs the step before building, so the progress is visible while the archive is
     * built.
     */
    private byte[] buildAgreementsArchive(TransportProcess transportProcess, List<TrackedObject> agreements) {
        transportProcess.logProgress("Build archive with TPM objects");
        transportProcess.syncResult();
        return agreementsArchiveBuilder.buildAgreementsArchive(agreements, transportProcess);
    }

    /**
     * Returns the id assigned to the uploaded archive; it is referenced as the task input item of
     * the import request.
     */
    private String uploadAgreementsArchive(RequestContext targetRequestContext, TransportProcess transportProcess, byte[] archive) {
        transportProcess.logProgress("Upload archive with TPM objects");
        transportProcess.syncResult();
        return crossActionsClient.uploadAgreementsArchive(targetRequestContext, archive);
    }

    /**
     * Builds an IMPORT request for the uploaded archive, described by the technical transport id,
     * and returns the id of the started task, which is used for polling.
     */
    private String executeAgreementsArchiveImport(RequestContext targetRequestContext, TransportProcess transportProcess, String importRequestId) {
        transportProcess.logProgress("Execute import request with TPM objects");
        transportProcess.syncResult();
        ImportRequest importRequest = new ImportRequest();
        importRequest.setAction("IMPORT");
        importRequest.setDescription(transportProcess.getStartTransportProcessRequest().getTransport().getTechnicalTransportId());

        ImportRequest.TaskInputItem item = new ImportRequest.TaskInputItem();
        item.setId(importRequestId);
        item.setUniqueId("");
        item.setArtifactType("RESOURCE_FILE");
        item.setDisplayName("archive.zip");
        item.setSemanticVersion("1.0");

        importRequest.setTaskInput(Collections.singletonList(item));

        // Every listed artifact type is imported in Overwrite mode. Group identifiers also use
        // SkipGroupItems for their children. LinkedHashMap keeps the parameters in insertion order
        // when sent.
        Map<String, String> taskParameters = new LinkedHashMap<>();
        taskParameters.put("IDENTIFIER", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("GROUP_IDENTIFIER", "{\"ImportMode\":\"Overwrite\",\"ChildrenImportMode\":\"SkipGroupItems\"}");
        taskParameters.put("COMMUNICATION_CHANNEL_TEMPLATE", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("PARAMETERS", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("ACTIVITY_PARAMETERS", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("COMPANY_PROFILE_CONFIG", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("PARTNER_PROFILE_CONFIG", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("MIG", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("MAG", "{\"ImportMode\":\"Overwrite\"}");
        importRequest.setTaskParameters(taskParameters);

        return crossActionsClient.executeAgreementsArchiveImport(targetRequestContext, importRequest);
    }

    /**
     * Polls the task status in the current thread until its overall status is neither IN_PROCESS
     * nor NEW, or until the timeout in minutes times 60 passes; the default of 5 minutes gives 300
     * seconds.
     */
    private ImportTaskResult waitForImportArchiveCompletion(RequestContext targetRequestContext, TransportProcess transportProcess, String taskId) {
        transportProcess.logProgress("Waiting for import task response");
        transportProcess.syncResult();
        RetryResult<ImportTaskResult> retryResult = executeInCurrentThreadPeriodically(
            retryTaskProgress -> {
                ImportTaskResult importTaskResult = crossActionsClient.getTaskStatus(targetRequestContext, taskId);
                int completedAgreements = 0;
                int failedAgreements = 0;
                int inProgressAgreements = 0;

                // Counts per-agreement states only for the progress line; statuses other than the
                // four listed are not counted in any total.
                for (ImportTaskResult.LogEntry logEntry : importTaskResult.getLogEntries().values()) {
                    switch (logEntry.getLogStatus()) {
                        case "COMPLETED":
                            completedAgreements++;
                            break;
                        case "FAILED":
                            failedAgreements++;
                            break;
                        // Both IN_PROGRESS and ACCEPTED count as in progress.
                        case "IN_PROGRESS", "ACCEPTED":
                            inProgressAgreements++;
                            break;
                    }
                }

                // Integer division truncates, so 7400 ms elapsed is shown as 7 seconds.
                long elapsedTimeInSeconds = retryTaskProgress.elapsedTimeMillis() / 1000;
                transportProcess.logProgress(
                    "Waiting for %d seconds: %d completed, %d failed, %d in progress".formatted(
                        elapsedTimeInSeconds, completedAgreements, failedAgreements, inProgressAgreements
                    )
                );
                transportProcess.syncResult();

                return importTaskResult;
            },
            importTaskResult -> !asList("IN_PROCESS", "NEW").contains(importTaskResult.getOverallTaskStatus()),
            0,
            5,
            b2bImportArchiveTimeout * 60L,
            TimeUnit.SECONDS
        );
        // The last polled result decides the outcome. A task still IN_PROCESS or NEW when the
        // limit is hit falls to the default branch.
        ImportTaskResult importTaskResult = retryResult.result();
        long timePassedInSeconds = retryResult.timePassedMillis() / 1000;
        // FAILED and any non-final status also set the process-level B2B warning; COMPLETED only
        // logs the duration. The result is returned in all three cases so callers can inspect
        // per-agreement entries.
        switch (importTaskResult.getOverallTaskStatus()) {
            case "COMPLETED" -> transportProcess.logProgress("Import archive task is completed successfully in %d seconds".formatted(timePassedInSeconds));
            case "FAILED" -> {
                String warningMessage = "Import archive task is failed in %d seconds".formatted(timePassedInSeconds);
                transportProcess.logProgress(warningMessage);
                transportProcess.setB2bTransportWarningMessage(warningMessage);
            }
            default -> {
                String warningMessage = "Import archive is not completed successfully within %d minutes, it has status %s".formatted(
                    b2bImportArchiveTimeout, importTaskResult.getOverallTaskStatus()
                );
                transportProcess.logProgress(warningMessage);
                transportProcess.setB2bTransportWarningMessage(warningMessage);
            }
        }
        // Syncs once more so the final outcome and any warning are published before the result is
        // returned.
        transportProcess.syncResult();
        return importTaskResult;
    }
}
