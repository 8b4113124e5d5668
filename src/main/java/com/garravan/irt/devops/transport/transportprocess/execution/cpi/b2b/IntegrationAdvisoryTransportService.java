/*
 * Moves integration advisory objects, which are MAG and MIG versions from the CLOUD_TPM registry,
 * from a source agent to a target agent during a transport process. transport() selects those
 * contexts and looks up which versions already exist on the target. It then builds export requests
 * from the source's full MAG and MIG listings and imports them in two batches, MAGs first and then
 * MIGs. Each batch is exported as a zip, checked on the target using its manifest, optionally has
 * severe-warning updates marked as user-selected, gets the check response written back as its
 * manifest, and is then imported. A set shared between the two batches keeps MIGs already carried
 * by the MAG batch out of the MIG batch. Import results are keyed by import correlation object id
 * and mapped back to each context and transport item, which are persisted and synced one object at
 * a time.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.IntegrationAdvisoryTransportClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.integrationadvisory.external_api.Mag;
import com.garravan.integration.tpm.entity.integrationadvisory.external_api.Mig;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.CheckResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.Dependency;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.ExportRequest;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.ImportArchiveResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.ImportResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.IntegrationAdvisoryObjectImportResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.MagVersionImportResult;
import com.garravan.integration.tpm.entity.integrationadvisory.transport.MigVersionImportResult;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportprocess.domain.CauseOfSkipped;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own besides the constructor-injected collaborators, so every map and set
 * used by a transport lives only for that call.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationAdvisoryTransportService {

    /**
     * The DAOs and the search service read and write tracked objects and transport items in the
     * local database.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * The MIG and MAG clients list every version visible to a request context, and the transport
     * client exports, checks and imports archives remotely.
     */
    private final MigClient migClient;
    private final MagClient magClient;
    private final IntegrationAdvisoryTransportClient integrationAdvisoryTransportClient;

    /**
     * Database writes in this method join one transaction. The catch block around each object
     * keeps one failing object from ending the loop, but an exception thrown during export or
     * import, before the loop starts, leaves the method.
     */
    @Transactional
    public void transport(TransportProcess transportProcess) {
        // Only contexts whose source object is both in the CLOUD_TPM registry and of an
        // integration advisory type are handled; other result items are not touched here.
        List<ObjectTransportContext> integrationAdvisoryObjects = transportProcess.getResultItems().stream()
            .filter(objectTransportContext -> objectTransportContext.getSourceTrackedObject().getRegistryType().equals(RegistryType.CLOUD_TPM))
            .filter(objectTransportContext -> TrackedObjectType.isIntegrationAdvisoryObject(objectTransportContext.getSourceTrackedObject().getObjectType()))
            .toList();
        // Returning early avoids creating request contexts or making any remote call when the
        // process has no such objects.
        if (integrationAdvisoryObjects.isEmpty()) {
            return;
        }
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        // Transport items indexed by id, so each context can find its item through its transport
        // item id in the final loop.
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), AbstractEntity::getId);
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        // The source context is used for listing and export, and the target context is used for
        // the consistency check and the import.
        RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(sourceAgent);
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        List<TrackedObject> sourceMags = integrationAdvisoryObjects.stream()
            .map(ObjectTransportContext::getSourceTrackedObject)
            .filter(trackedObject -> TrackedObjectType.CLOUD_MAG.equals(trackedObject.getObjectType()))
            .toList();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two contexts
        // sharing a correlation external version id stop the transport before any remote call. The
        // map lets updateUserSelectedIfPossible attach warnings to the right context.
        Map<String, ObjectTransportContext> correlationExternalVersionIdToObjectTransportContext = integrationAdvisoryObjects.stream()
            .collect(Collectors.toMap(
                integrationAdvisoryObject -> integrationAdvisoryObject.getSourceTrackedObject().getCorrelationExternalVersionId(),
                Function.identity()
            ));
        //find existing MAGs in target system
        List<TrackedObject> targetMags = getTargetMags(targetAgent, Utils.getValuesList(sourceMags, TrackedObject::getCorrelationExternalVersionId));
        // The list serves contains checks when selecting MAGs to export, and the map is used in
        // the final loop to tell existing objects from imported ones.
        List<String> magTargetCorrelationExternalVersionIds = Utils.getValuesList(targetMags, TrackedObject::getCorrelationExternalVersionId);
        Map<String, TrackedObject> targetCorrelationExternalVersionIdToMag = Utils.buildIdToObjectMap(targetMags, TrackedObject::getCorrelationExternalVersionId);
        //find MAGs for export
        List<String> magCorrelationExternalVersionIdsForTransport = getCorrelationExternalVersionIdsForTransport(sourceMags, magTargetCorrelationExternalVersionIds, sourceAgent.getOrganizationId());
        // Filled by the MAG export with the import correlation ids of every MIG it carries, and
        // read by the MIG export to leave those MIGs out.
        Set<String> collectedMigImportCorrelationExternalIds = new HashSet<>();
        //export MAGs for import and creating
        ExportRequest exportRequestForMags = buildExportRequestForMags(sourceRequestContext, magCorrelationExternalVersionIdsForTransport, collectedMigImportCorrelationExternalIds);
        // Keyed by ImportCorrelationObjectId from the import response; the final loop looks
        // results up with each source object's correlation external version id, so the two values
        // must match.
        Map<String, IntegrationAdvisoryObjectImportResult> integrationAdvisoryObjectImportResultMap = new HashMap<>();
        // No archive is exported or imported when none of the selected ids matched a MAG version
        // in the source listing.
        if (CollectionUtils.isNotEmpty(exportRequestForMags.getMags())) {
            ImportArchiveResult importMagsResult = importMags(
                exportRequestForMags, sourceRequestContext, targetRequestContext,
                transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible(),
                correlationExternalVersionIdToObjectTransportContext
            );
            // MIG results from the MAG archive are kept too, so a selected MIG that travelled as a
            // MAG's source or target MIG gets a result without being imported again.
            for (MagVersionImportResult magVersionImportResult : importMagsResult.getValue().getMags()) {
                integrationAdvisoryObjectImportResultMap.put(magVersionImportResult.getImportCorrelationObjectId(), magVersionImportResult);
            }
            for (MigVersionImportResult migVersionImportResult : importMagsResult.getValue().getMigs()) {
                integrationAdvisoryObjectImportResultMap.put(migVersionImportResult.getImportCorrelationObjectId(), migVersionImportResult);
            }
        }
        //find existing Migs in target system
        List<String> migCorrelationExternalVersionIds = new ArrayList<>(integrationAdvisoryObjects.stream()
            .map(ObjectTransportContext::getSourceTrackedObject)
            .filter(trackedObject -> TrackedObjectType.CLOUD_MIG.equals(trackedObject.getObjectType()))
            .map(TrackedObject::getCorrelationExternalVersionId)
            .toList()
        );
        List<TrackedObject> targetMigs = getTargetMigs(targetAgent, migCorrelationExternalVersionIds);
        Map<String, TrackedObject> targetCorrelationExternalVersionIdToMig = Utils.buildIdToObjectMap(targetMigs, TrackedObject::getCorrelationExternalVersionId);
        List<String> migTargetExternalCorrelationIds = Utils.getValuesList(targetMigs, TrackedObject::getCorrelationExternalVersionId);
        // MIGs already on the target are dropped from the export; the final loop reports them as
        // already existing through targetCorrelationExternalVersionIdToMig.
        migCorrelationExternalVersionIds.removeIf(migTargetExternalCorrelationIds::contains);
        //export Migs for import and creating
        ExportRequest exportRequestForMigs = buildExportRequestForMigs(sourceRequestContext, migCorrelationExternalVersionIds, collectedMigImportCorrelationExternalIds);
        if (CollectionUtils.isNotEmpty(exportRequestForMigs.getMigs())) {
            ImportArchiveResult importMigsResult = importMigs(
                exportRequestForMigs, sourceRequestContext, targetRequestContext,
                transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible(),
                correlationExternalVersionIdToObjectTransportContext
            );
            // put overwrites any entry for the same id, but the shared set keeps a MIG out of both
            // batches at once, so the two loops fill different keys.
            for (MigVersionImportResult migVersionImportResult : importMigsResult.getValue().getMigs()) {
                integrationAdvisoryObjectImportResultMap.put(migVersionImportResult.getImportCorrelationObjectId(), migVersionImportResult);
            }
        }
        // Counts only objects that take the import branch. For contexts [existing, new, new],
        // progress lines are numbered 1 and 2, and the existing object does not advance the
        // counter.
        int importedObjectsCounter = 0;
        for (ObjectTransportContext integrationAdvisoryObject : integrationAdvisoryObjects) {
            try {
                TrackedObject sourceTrackedObject = integrationAdvisoryObject.getSourceTrackedObject();
                TransportItem targetTransportItem = transportItemsMap.get(integrationAdvisoryObject.getTransportItemId());
                integrationAdvisoryObject.setTransportItemId(targetTransportItem.getId());
                integrationAdvisoryObject.setTransportedObject(new TransportedCpiObject(
                    sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()
                ));
                // MAG sources are matched against target MAGs; any other type is matched against
                // target MIGs.
                TrackedObject targetTrackedObject = sourceTrackedObject.getObjectType() == TrackedObjectType.CLOUD_MAG
                    ? targetCorrelationExternalVersionIdToMag.get(sourceTrackedObject.getCorrelationExternalVersionId())
                    : targetCorrelationExternalVersionIdToMig.get(sourceTrackedObject.getCorrelationExternalVersionId());
                // The object already exists on the target, so the item is pointed at the target's
                // tracked object and takes its names instead of the source's.
                if (targetTrackedObject != null) {
                    targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
                    targetTransportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
                    targetTransportItem.setObjectName(targetTrackedObject.getName());
                    targetTransportItem.getDeserializedAdditionalData().setObjectDisplayedName(targetTrackedObject.getDisplayedName());
                    targetTransportItem.getDeserializedAdditionalData().setCorrelationExternalVersionId(targetTrackedObject.getCorrelationExternalVersionId());
                    // The additional data is edited in its deserialized form and serialized back
                    // before the update, so the stored item carries the new values.
                    targetTransportItem.serializeAdditionalData();
                    transportDao.updateTransportItem(targetTransportItem);

                    integrationAdvisoryObject.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                } else {
                    importedObjectsCounter++;

                    // A blank progress line separates the log block of each imported object.
                    transportProcess.logProgress("");
                    IntegrationAdvisoryObjectImportResult integrationAdvisoryObjectImportResult = integrationAdvisoryObjectImportResultMap.get(sourceTrackedObject.getCorrelationExternalVersionId());
                    // A missing result means no archive returned this id. For example, a selected
                    // MIG that the source listing does not contain is never exported.
                    if (integrationAdvisoryObjectImportResult == null) {
                        String errorMessage = "%d. Import result is not found for %s (%s)".formatted(
                            importedObjectsCounter,
                            sourceTrackedObject.getDisplayedName(),
                            sourceTrackedObject.getVersion()
                        );
                        log.error(errorMessage);
                        transportProcess.logProgress(errorMessage);

                        integrationAdvisoryObject.setStatus(TransportProcessStatus.SKIPPED);
                        integrationAdvisoryObject.appendToErrorMessage(errorMessage);
                        targetTransportItem.setErrorMessage("Import result is not found");
                    } else {
                        CheckResult checkResult = integrationAdvisoryObjectImportResult.getCheckResult();
                        String checkOverallResult = checkResult.getOverallResult();
                        String checkOverallStatus = checkResult.getOverallStatus();
                        ImportResult importResult = integrationAdvisoryObjectImportResult.getImportResult();
                        // Only an import OverallResult of SUCCESS marks the object as created and
                        // the item as needing synchronization; the two other branches below leave
                        // the item's status unchanged.
                        if ("SUCCESS".equals(importResult.getOverallResult())) {
                            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
                            integrationAdvisoryObject.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
                        } else if (isImportableUpdateSevereWarning(checkOverallResult, checkOverallStatus)) {
                            String errorMessage = "Can be imported - this will overwrite the existing object with potential loss of data. You can suppress this warning.";
                            integrationAdvisoryObject.setStatus(TransportProcessStatus.SKIPPED);
                            integrationAdvisoryObject.getCausesOfSkipped().add(CauseOfSkipped.INTEGRATION_ADVISORY_OBJECT_IMPORTABLE_UPDATE_SEVERE);
                            integrationAdvisoryObject.appendToErrorMessage(errorMessage);
                            // Copies the context's whole accumulated error message, which can hold
                            // text appended before this point.
                            targetTransportItem.setErrorMessage(integrationAdvisoryObject.getErrorMessage());
                        } else {
                            // In this case the context status is left as it was, and only the item
                            // records the check's OverallResult.
                            targetTransportItem.setErrorMessage("Consistency check result: %s".formatted(checkOverallResult));
                        }
                        // Logs the consistency check summary and its per-artifact details, then
                        // the import summary and its details, in that order.
                        transportProcess.logProgress("%d. %s (%s) consistency check: %s".formatted(
                            importedObjectsCounter,
                            integrationAdvisoryObjectImportResult.getName(),
                            integrationAdvisoryObjectImportResult.getVersionId(),
                            checkOverallResult
                        ));
                        for (CheckResult.CheckResultDetails checkResultDetails : checkResult.getDetails()) {
                            transportProcess.logProgress("%s (%s): %s, %s".formatted(
                                checkResultDetails.getArtifactName(),
                                checkResultDetails.getArtifact(),
                                checkResultDetails.getResult(),
                                checkResultDetails.getMessageKey()
                            ));
                        }

                        transportProcess.logProgress("%s (%s) import attempt: %s".formatted(
                            integrationAdvisoryObjectImportResult.getName(),
                            integrationAdvisoryObjectImportResult.getVersionId(),
                            importResult.getOverallResult()
                        ));
                        for (ImportResult.ImportResultDetails importResultDetails : importResult.getDetails()) {
                            transportProcess.logProgress("%s (%s): %s, %s".formatted(
                                importResultDetails.getArtifactName(),
                                importResultDetails.getArtifact(),
                                importResultDetails.getResult(),
                                importResultDetails.getMessageKey()
                            ));
                        }
                    }
                    // Runs for both success and failure in the import branch, so the item always
                    // ends up named after the source object and saved.
                    targetTransportItem.setObjectName(sourceTrackedObject.getName());
                    targetTransportItem.getDeserializedAdditionalData().setObjectDisplayedName(sourceTrackedObject.getDisplayedName());
                    targetTransportItem.getDeserializedAdditionalData().setCorrelationExternalVersionId(sourceTrackedObject.getCorrelationExternalVersionId());
                    targetTransportItem.serializeAdditionalData();
                    transportDao.updateTransportItem(targetTransportItem);
                }
            } catch (Exception ex) {
                // Any exception for one object is recorded on that context by the handler, and the
                // loop moves on to the next object.
                DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
                defaultExceptionHandler.handleException(ex, integrationAdvisoryObject);
            } finally {
                // Warnings come mainly from suppressed severe checks. A message starting with "- "
                // is list-shaped, so a newline puts its first item on its own line.
                if (integrationAdvisoryObject.getWarningMessage() != null) {
                    transportProcess.logProgress(String.format(
                        "Warnings: %s%s",
                        integrationAdvisoryObject.getWarningMessage().startsWith("- ") ? "\n" : "",
                        integrationAdvisoryObject.getWarningMessage()
                    ));
                }
                // Called after every object, whatever the outcome, so the process result reflects
                // progress one object at a time.
                transportProcess.syncResult();
            }
        }
    }

    /**
     * Returns the correlation external version ids of source MAGs missing on the target, plus, for
     * each such MAG, the linked CLOUD_MAG objects that the search service returns, but only those
     * that are themselves in sourceMags. For example, if new MAG A links to B and B is selected,
     * the result holds A and B even when B exists on the target. If B is not selected, only A is
     * returned. A set removes duplicates, so the order of the returned list is not defined.
     */
    private List<String> getCorrelationExternalVersionIdsForTransport(
        List<TrackedObject> sourceMags,
        List<String> targetMagCorrelationExternalVersionIds,
        String organizationId
    ) {
        //get new MAGs for transport and its base MAGs
        Map<String, List<TrackedObject>> sourceMagIdToBaseMags = trackedObjectSearchService.getParentIdToTrackedObjectsChildrenMap(
            Utils.getValuesList(sourceMags, AbstractEntity::getId),
            Collections.singletonList(TrackedObjectType.CLOUD_MAG),
            organizationId
        );
        List<String> sourceMagIds = new ArrayList<>();
        List<TrackedObject> sourceMagsForTransport = new ArrayList<>();
        for (TrackedObject sourceMag : sourceMags) {
            sourceMagIds.add(sourceMag.getId());
            // Compares correlation external version ids, so a MAG version counts as present only
            // when that exact version exists on the target.
            if (!targetMagCorrelationExternalVersionIds.contains(sourceMag.getCorrelationExternalVersionId())) {
                sourceMagsForTransport.add(sourceMag);
            }
        }
        Set<String> sourceMagCorrelationExternalVersionIdsForTransport = new HashSet<>();
        for (TrackedObject sourceMagForTransport : sourceMagsForTransport) {
            sourceMagCorrelationExternalVersionIdsForTransport.add(sourceMagForTransport.getCorrelationExternalVersionId());
            List<TrackedObject> baseMagTrackedObjects = sourceMagIdToBaseMags.getOrDefault(sourceMagForTransport.getId(), Collections.emptyList());
            for (TrackedObject baseMagTrackedObject : baseMagTrackedObjects) {
                // Linked MAGs outside this transport's selection are not exported, so the
                // transport never adds objects the user did not pick.
                if (sourceMagIds.contains(baseMagTrackedObject.getId())) {
                    sourceMagCorrelationExternalVersionIdsForTransport.add(baseMagTrackedObject.getCorrelationExternalVersionId());
                }
            }
        }
        return new ArrayList<>(sourceMagCorrelationExternalVersionIdsForTransport);
    }

    /**
     * Finds non-deleted MAGs on the target agent, within its organization, whose correlation
     * external version ids are in the given list.
     */
    private List<TrackedObject> getTargetMags(Agent targetAgent, List<String> magCorrelationExternalVersionIds) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(targetAgent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(targetAgent.getId());
        trackedObjectSearchCriteria.setCorrelationExternalVersionIds(magCorrelationExternalVersionIds);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MAG));
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

    /**
     * Same search as getTargetMags but for CLOUD_MIG, so the two types never match each other.
     */
    private List<TrackedObject> getTargetMigs(Agent targetAgent, List<String> migCorrelationExternalVersionIds) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(targetAgent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(targetAgent.getId());
        trackedObjectSearchCriteria.setCorrelationExternalVersionIds(migCorrelationExternalVersionIds);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
    }

    /**
     * Runs the remote round trip for a MIG batch: export from the source, consistency check of the
     * manifest on the target, optional suppression, then import of the archive carrying the check
     * response as its manifest. It differs from importMags only in the TypeOfImport value and the
     * response array it reads.
     */
    private ImportArchiveResult importMigs(
        ExportRequest exportRequest,
        RequestContext sourceRequestContext, RequestContext targetRequestContext,
        boolean suppressValidationWhenPossible,
        Map<String, ObjectTransportContext> correlationExternalVersionIdToObjectTransportContext
    ) {
        byte[] exportZip = integrationAdvisoryTransportClient.export(sourceRequestContext, exportRequest);
        String manifest = extractManifestFile(exportZip);
        JSONObject manifestJsonObject = new JSONObject(manifest);
        // TypeOfImport tells the target's consistency check which kind of batch the manifest
        // describes.
        manifestJsonObject.put("TypeOfImport", "MIGS");
        String manifestString = manifestJsonObject.toString();
        // The check response, not the exported manifest, becomes the archive's manifest, so the
        // import uses the target's verdict for each object.
        byte[] response = integrationAdvisoryTransportClient.consistencyCheck(targetRequestContext, manifestString);
        // Without suppression the response bytes pass through unchanged, and severe-warning
        // updates stay unselected.
        if (suppressValidationWhenPossible) {
            JSONObject responseJsonObject = new JSONObject(new String(response));
            JSONArray jsonArrayMigs = responseJsonObject.getJSONObject("Value").getJSONArray("Migs");
            boolean userSelectedFlagChanged = updateUserSelectedIfPossible(jsonArrayMigs, correlationExternalVersionIdToObjectTransportContext);
            // The response is serialized again only if a flag changed, so otherwise the original
            // bytes are kept as sent.
            if (userSelectedFlagChanged) {
                response = responseJsonObject.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        byte[] updatedZip = replaceManifestFile(exportZip, response);
        return integrationAdvisoryTransportClient.importIntegrationAdvisoryObjects(targetRequestContext, updatedZip);
    }

    private ImportArchiveResult importMags(
        ExportRequest exportRequest,
        RequestContext sourceRequestContext, RequestContext targetRequestContext,
        boolean suppressValidationWhenPossible,
        Map<String, ObjectTransportContext> correlationExternalVersionIdToObjectTransportContext
    ) {
        // Same round trip as importMigs, with TypeOfImport MAGS and the response's Mags array.
        byte[] exportZip = integrationAdvisoryTransportClient.export(sourceRequestContext, exportRequest);
        String manifest = extractManifestFile(exportZip);
        JSONObject manifestJsonObject = new JSONObject(manifest);
        manifestJsonObject.put("TypeOfImport", "MAGS");
        String manifestString = manifestJsonObject.toString();
        byte[] response = integrationAdvisoryTransportClient.consistencyCheck(targetRequestContext, manifestString);
        if (suppressValidationWhenPossible) {
            JSONObject responseJsonObject = new JSONObject(new String(response));
            JSONArray jsonArrayMags = responseJsonObject.getJSONObject("Value").getJSONArray("Mags");
            boolean userSelectedFlagChanged = updateUserSelectedIfPossible(jsonArrayMags, correlationExternalVersionIdToObjectTransportContext);
            if (userSelectedFlagChanged) {
                response = responseJsonObject.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        byte[] updatedZip = replaceManifestFile(exportZip, response);
        return integrationAdvisoryTransportClient.importIntegrationAdvisoryObjects(targetRequestContext, updatedZip);
    }

    /**
     * Edits the check response array in place, setting UserSelected on every entry whose check is
     * an importable severe update, and returns true if any entry changed. The context is found
     * through ImportCorrelationObjectId, which matches the source correlation external version id
     * used as the map key. getJSONObject and getString throw JSONException when a key is missing.
     */
    private boolean updateUserSelectedIfPossible(
        JSONArray integrationAdvisoryObjects,
        Map<String, ObjectTransportContext> correlationExternalVersionIdToObjectTransportContext
    ) {
        boolean userSelectedFlagChanged = false;
        for (int i = 0; i < integrationAdvisoryObjects.length(); i++) {
            JSONObject integrationAdvisoryObject = integrationAdvisoryObjects.getJSONObject(i);
            JSONObject checkResult = integrationAdvisoryObject.getJSONObject("CheckResult");
            String overallResult = checkResult.getString("OverallResult");
            String overallStatus = checkResult.getString("OverallStatus");
            if (isImportableUpdateSevereWarning(overallResult, overallStatus)) {
                integrationAdvisoryObject.put("UserSelected", true);
                userSelectedFlagChanged = true;

                String importCorrelationObjectId = integrationAdvisoryObject.getString("ImportCorrelationObjectId");
                ObjectTransportContext objectTransportContext = correlationExternalVersionIdToObjectTransportContext.get(importCorrelationObjectId);
                // An entry with no matching context, such as a MIG carried only as a dependency,
                // is still selected but gets no warning.
                if (objectTransportContext != null) {
                    objectTransportContext.appendToWarningMessage(
                        "[suppressed] Can be imported - this will overwrite the existing object with potential loss of data"
                    );
                }
            }
        }
        return userSelectedFlagChanged;
    }

    /**
     * Both values must match. For example, IMPORTABLE_UPDATE_SEVERE paired with any status other
     * than SEVERE_WARNING returns false.
     */
    private boolean isImportableUpdateSevereWarning(String overallResult, String overallStatus) {
        return "IMPORTABLE_UPDATE_SEVERE".equals(overallResult) && "SEVERE_WARNING".equals(overallStatus);
    }

    /**
     * Walks every version of every MAG visible to the source and keeps those whose
     * ImportCorrelationObjectId is requested. Each kept version adds its SourceMig and TargetMig,
     * their custom message templates and the dependency links, plus its PTS. For example, a
     * version whose SourceMig and TargetMig are the same MIG adds that MIG once but adds two
     * dependencies, typed SourceMig and TargetMig.
     */
    private ExportRequest buildExportRequestForMags(
        RequestContext requestContext,
        List<String> versionIds,
        Set<String> collectedMigImportCorrelationExternalIds
    ) {
        List<Mag> mags = magClient.getAllMagsExternalApi(requestContext);
        // Local to this batch, so custom messages are deduplicated within the MAG export only.
        Set<String> collectedCustomMessageImportCorrelationExternalIds = new HashSet<>();
        ExportRequest exportRequest = new ExportRequest();
        for (Mag mag : mags) {
            for (int i = 0; i < mag.getMagVersions().length(); i++) {
                JSONObject magVersionJsonObject = mag.getMagVersions().getJSONObject(i);
                String importCorrelationObjectId = magVersionJsonObject.getString("ImportCorrelationObjectId");
                if (versionIds.contains(importCorrelationObjectId)) {
                    exportRequest.getMags().add(magVersionJsonObject.toMap());
                    String magVersionId = magVersionJsonObject.getString("ObjectGUID");
                    addMigVersion(exportRequest, magVersionId, magVersionJsonObject, "SourceMig",
                        collectedMigImportCorrelationExternalIds, collectedCustomMessageImportCorrelationExternalIds
                    );
                    addMigVersion(exportRequest, magVersionId, magVersionJsonObject, "TargetMig",
                        collectedMigImportCorrelationExternalIds, collectedCustomMessageImportCorrelationExternalIds
                    );
                    // PTS is optional and is added once per kept version, with no deduplication.
                    JSONObject ptsJsonObject = magVersionJsonObject.optJSONObject("PTS");
                    if (ptsJsonObject != null) {
                        exportRequest.getPtss().add(ptsJsonObject.toMap());
                    }
                }
            }
        }
        return exportRequest;
    }

    /**
     * Like the MAG export, but it keeps requested MIG versions that the MAG batch has not already
     * collected. It only reads the shared set and never adds to it. Its custom message set starts
     * empty, so a template the MAG batch already sent can be sent again here.
     */
    private ExportRequest buildExportRequestForMigs(
        RequestContext sourceRequestContext,
        List<String> versionIds,
        Set<String> collectedMigImportCorrelationExternalIds
    ) {
        List<Mig> migs = migClient.getAllMigsExternalApi(sourceRequestContext);
        ExportRequest exportRequest = new ExportRequest();
        Set<String> collectedCustomMessageImportCorrelationExternalIds = new HashSet<>();
        for (Mig mig : migs) {
            for (int i = 0; i < mig.getMigVersions().length(); i++) {
                JSONObject migVersionJsonObject = mig.getMigVersions().getJSONObject(i);
                String importCorrelationObjectId = migVersionJsonObject.getString("ImportCorrelationObjectId");
                if (versionIds.contains(importCorrelationObjectId) && !collectedMigImportCorrelationExternalIds.contains(importCorrelationObjectId)) {
                    exportRequest.getMigs().add(migVersionJsonObject.toMap());
                    String migVersionId = migVersionJsonObject.getString("ObjectGUID");
                    JSONObject messageTemplateJsonObject = migVersionJsonObject.optJSONObject("MessageTemplate");
                    addCustomMessage(exportRequest, migVersionId, messageTemplateJsonObject, collectedCustomMessageImportCorrelationExternalIds);
                }
            }
        }
        return exportRequest;
    }

    /**
     * type is both the key read from the MAG version (SourceMig or TargetMig) and the dependency
     * type. The MIG and its custom message are added only the first time the MIG's correlation id
     * appears, but a dependency is added on every call, so each MAG version stays linked to its
     * MIG.
     */
    private void addMigVersion(
        ExportRequest exportRequest,
        String magVersionId,
        JSONObject magVersionJsonObject,
        String type,
        Set<String> collectedMigImportCorrelationExternalIds,
        Set<String> collectedCustomMessageImportCorrelationExternalIds
    ) {
        JSONObject migVersionJsonObject = magVersionJsonObject.optJSONObject(type);
        if (migVersionJsonObject == null) {
            return;
        }
        String migImportCorrelationObjectId = migVersionJsonObject.getString("ImportCorrelationObjectId");
        String migVersionId = migVersionJsonObject.getString("ObjectGUID");
        if (!collectedMigImportCorrelationExternalIds.contains(migImportCorrelationObjectId)) {
            exportRequest.getMigs().add(migVersionJsonObject.toMap());
            collectedMigImportCorrelationExternalIds.add(migImportCorrelationObjectId);
            addCustomMessage(exportRequest, migVersionId, migVersionJsonObject.optJSONObject("MessageTemplate"), collectedCustomMessageImportCorrelationExternalIds);
        }
        Dependency dependency = new Dependency();
        dependency.setDep(migVersionId);
        dependency.setId(magVersionId);
        dependency.setType(type);
        exportRequest.getDependencies().add(dependency);
    }

    /**
     * Only templates whose IsCustomMessage is true are exported; optBoolean returns false when the
     * key is absent. The message is added once per correlation id, while a BaseMT dependency from
     * the MIG version to it is added on each call.
     */
    private void addCustomMessage(
        ExportRequest exportRequest,
        String migVersionId,
        JSONObject messageTemplateJsonObject,
        Set<String> collectedCustomMessageImportCorrelationExternalIds
    ) {
        if (messageTemplateJsonObject == null) {
            return;
        }
        boolean isCustomMessage = messageTemplateJsonObject.optBoolean("IsCustomMessage");
        if (!isCustomMessage) {
            return;
        }
        String customMessageImportCorrelationObjectId = messageTemplateJsonObject.getString("ImportCorrelationObjectId");
        String customMessageVersionId = messageTemplateJsonObject.getString("ObjectGUID");
        if (!collectedCustomMessageImportCorrelationExternalIds.contains(customMessageImportCorrelationObjectId)) {
            exportRequest.getMsgs().add(messageTemplateJsonObject.toMap());
            collectedCustomMessageImportCorrelationExternalIds.add(customMessageImportCorrelationObjectId);
        }
        Dependency dependency = new Dependency();
        dependency.setDep(customMessageVersionId);
        dependency.setId(migVersionId);
        dependency.setType("BaseMT");
        exportRequest.getDependencies().add(dependency);
    }

    /**
     * Returns the text of the first entry named exactly manifest.json at the archive root, read as
     * UTF-8 up to the end of that entry.
     */
    private String extractManifestFile(byte[] zipBytes) {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("manifest.json".equals(entry.getName())) {
                    return IOUtils.toString(zis, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new ApplicationException("Can't extract manifest.json from zip archive", e);
        }
        // Reached when no entry has that name, so a malformed export fails here instead of
        // producing an empty manifest.
        throw new ApplicationException("Can't extract manifest.json from zip archive (file not found)");
    }

    /**
     * Rebuilds the archive, copying every entry except manifest.json and writing payload in its
     * place, or at the end if the archive had none. Fresh ZipEntry objects carry only the name, so
     * no compressed size from the original entry conflicts with the recompressed data. Other
     * metadata, such as timestamps, is not copied.
     */
    private byte[] replaceManifestFile(byte[] zipBytes, byte[] payload) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes));
            ZipOutputStream zos = new ZipOutputStream(baos)
        ) {
            boolean replaced = false;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (!"manifest.json".equals(entry.getName())) {
                    zos.putNextEntry(new ZipEntry(entry.getName()));
                    IOUtils.copy(zis, zos);
                    zos.closeEntry();
                } else {
                    zos.putNextEntry(new ZipEntry("manifest.json"));
                    zos.write(payload);
                    zos.closeEntry();
                    replaced = true;
                }
            }
            // An archive without a manifest still leaves here with one, appended after the other
            // entries.
            if (!replaced) {
                zos.putNextEntry(new ZipEntry("manifest.json"));
                zos.write(payload);
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw new ApplicationException("Can't replace manifest.json in zip archive", e);
        }
        // Read after try-with-resources has closed the ZipOutputStream, which writes the central
        // directory; reading inside the block would return an incomplete archive.
        return baos.toByteArray();
    }
}
