/*
 * Keeps stored Cloud TPM tracked objects in step with the remote system, one old/new version pair
 * at a time, and extends this to the B2B scenarios that belong to an agreement. When a pair's type
 * is not yet known, syncTpmObject downloads the aggregated object, serializes it to JSON and
 * compares that with the stored payload to decide whether the object is created, updated or
 * unchanged. Updated pairs are then either folded into the current row, when only modification
 * metadata differs, or written as a new linked version. syncB2BScenario finds the latest scenario
 * objects tied to an agreement by name and runs syncTpmObject on each scenario pair. Both public
 * methods are transactional, and blob entries must be stringified before their text is read.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.dto.TpmDownloadResult;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.nio.charset.StandardCharsets.UTF_8;

@Slf4j
@Service
public class CloudTpmTrackedObjectSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final RequestContextCreationService requestContextCreationService;

    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;

    private final CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService;

    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;

    private final CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService;

    private final CloudTpmRetriever cloudTpmRetriever;

    private final B2BScenarioClient b2BScenarioClient;

    private final ApplicationEventPublisher eventPublisher;

    private final DiffHelper diffHelper;

    /**
     * Turns the aggregated object into the payload text. Created-versus-updated is decided by
     * exact string equality, so identical content must serialize to identical text.
     */
    private final ObjectMapper jsonMapper;

    public CloudTpmTrackedObjectSynchronizationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
        CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService,
        ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler,
        CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
        CloudTpmRetriever cloudTpmRetriever,
        B2BScenarioClient b2BScenarioClient,
        ApplicationEventPublisher eventPublisher,
        DiffHelper diffHelper,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.cloudTpmTrackedObjectTypeSynchronizationService = cloudTpmTrackedObjectTypeSynchronizationService;
        this.objectVersionChangedByGarravanHandler = objectVersionChangedByGarravanHandler;
        this.cloudTpmSynchronizationUtilsService = cloudTpmSynchronizationUtilsService;
        this.cloudTpmRetriever = cloudTpmRetriever;
        this.b2BScenarioClient = b2BScenarioClient;
        this.eventPublisher = eventPublisher;
        this.diffHelper = diffHelper;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Resolves the pair's final type, then writes what that type needs: a new row for a created
     * object, a soft delete for a deleted one, either an in-place update or a new version for an
     * updated one, and nothing unless forced for an unchanged one. Returns a result for the
     * object, or null when the type matches none of the four switch cases, because the variable
     * starts as null and the switch has no default.
     */
    @Transactional
    public CttObjectSynchronizationResult syncTpmObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) throws IOException {
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        // Stays empty unless a download happens, so pairs that skip the download report this
        // object's default download time and size.
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        BlobStoreEntry oldPayloadEntry = null;
        // The deleted check is evaluated first, so newTrackedObjectVersion is not read for deleted
        // pairs.
        if (
            objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_DELETED
                &&
                TrackedObjectType.isInitiallyUndefinedObjectVersionPairType(newTrackedObjectVersion.getObjectType())
        ) {
            TpmDownloadResult tpmDownloadResult = downloadAggregatedTpmObject(objectVersionsPair.getNewVersionObject(), agent);
            payloadDownloadResult = tpmDownloadResult.getPayloadDownloadResult();
            String newPayload = payloadDownloadResult.getRawPayload();
            AggregatedTpmObject aggregatedTpmObject = tpmDownloadResult.getAggregatedTpmObject();
            // The country is stored in the new version's additional data before the type is
            // decided, so it is carried into whichever row is later written from this object.
            String country = CloudTpmTrackedObjectsFactory.resolveCountry(aggregatedTpmObject.getTpmObjectDetails().getProfile());
            newTrackedObjectVersion.getDeserializedAdditionalData().setTpmObjectCountry(country);
            ObjectVersionsPair.Type definedType;
            if (oldTrackedObjectVersion == null) {
                definedType = ObjectVersionsPair.Type.OBJECT_IS_CREATED;
            } else {
                // The loaded entry is kept in oldPayloadEntry so the effective-equality check
                // further down can reuse it instead of reading it again. stringifyPayload has to
                // run before getStringifiedPayload returns the text.
                oldPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(oldTrackedObjectVersion.getPayloadId(), oldTrackedObjectVersion.getOrganizationId(), batchMode);
                oldPayloadEntry.stringifyPayload();
                String oldPayload = oldPayloadEntry.getStringifiedPayload();
                // The comparison is an exact string match, so a changed modifiedAt value alone
                // makes the pair UPDATED. The effective-equality check in the switch can still
                // treat such a pair as unchanged content.
                definedType = newPayload.equals(oldPayload)
                    ? ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
                    : ObjectVersionsPair.Type.OBJECT_IS_UPDATED;
            }
            // Overwrites the pair's type so that both the switch below and callers holding the
            // pair see the resolved value.
            objectVersionsPair.setType(definedType);

            if (definedType == ObjectVersionsPair.Type.OBJECT_IS_CREATED || definedType == ObjectVersionsPair.Type.OBJECT_IS_UPDATED) {
                // The blob entry is only attached here, not persisted. It is inserted later by the
                // created branch or by createNewVersionAndUpdatePrevious. Unchanged pairs get no
                // new entry.
                BlobStoreEntry blobStoreEntry = CloudTpmTrackedObjectsFactory.createBlobStoreEntry(newPayload.getBytes(UTF_8), agent.getOrganizationId());
                linkTrackedObjectWithBlobStoreEntry(newTrackedObjectVersion, blobStoreEntry);
                // Change date and author come from the newest administrative data in the
                // aggregate, not from the time of synchronization.
                AdministrativeData administrativeData = aggregatedTpmObject.resolveLatestAdministrativeData();
                newTrackedObjectVersion.setLastChangeDate(administrativeData.getModifiedAt());
                newTrackedObjectVersion.setChangeBy(administrativeData.getModifiedBy());
            }

        }
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED -> {
                log.debug(
                    "New version found: {} {}, old: {}, new: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getLastChangeDate(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                // Returns true after it has already persisted the in-place update, so the caller
                // must not write a new version in that case.
                boolean objectsAreEffectivelyEqual = updateCurrentVersionIfObjectsAreEffectivelyEqual(
                    oldPayloadEntry,
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    batchMode
                );

                if (objectsAreEffectivelyEqual) {
                    // Only the existing row was touched, so the old id fills both id positions.
                    cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        oldTrackedObjectVersion.getId(),
                        oldTrackedObjectVersion.getId(),
                        oldTrackedObjectVersion.getName(),
                        oldTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(),
                        false,
                        false,
                        true,
                        payloadDownloadResult.getDownloadTime(),
                        payloadDownloadResult.getPayloadSize()
                    );
                    // Leaves the switch, so no new version is created for effectively equal
                    // content.
                    break;
                }

                // Uses the blob entry attached during resolution. For pairs whose type was set
                // before this call, it uses whatever entry the caller attached to the new object.
                createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectVersion.getPayloadEntry(),
                    productLicense,
                    batchMode
                );
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );

            }
            case OBJECT_IS_NOT_UPDATED -> {
                log.trace(
                    "Latest version is not updated: {} {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName()
                );
                // Without forcible synchronization an unchanged object causes no write at all.
                if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    cloudTpmSynchronizationUtilsService.updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, batchMode);
                }
                // The second id is null because no new version exists.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );
            }
            case OBJECT_IS_CREATED -> {
                log.debug(
                    "New object found: {} {}, last change date: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                // The payload is compressed before insertion so the stored bytes are compressed.
                // The raw bytes are cleared only after the insert has used them.
                newTrackedObjectVersion.getPayloadEntry().compress();
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();

                // Runs before serializeAdditionalData and the insert, so any change-author
                // correction it makes is persisted with the row.
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(
                    newTrackedObjectVersion,
                    agent.getOrganizationId(),
                    batchMode
                );
                // Serializes additional data, including the country set above, into the form the
                // DAO stores.
                newTrackedObjectVersion.serializeAdditionalData();

                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    payloadDownloadResult.getDownloadTime(),
                    payloadDownloadResult.getPayloadSize()
                );
                // Published after the insert, so listeners receive the object as it was stored.
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode));

            }
            case OBJECT_IS_DELETED -> {
                log.debug(
                    "Deleted object found: {} {}",
                    oldTrackedObjectVersion.getObjectType().getTitle(),
                    oldTrackedObjectVersion.getName()
                );
                // Deletion is a soft flag on the old row. No new version is created and no payload
                // is touched.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Synchronizes the B2B scenarios of one agreement after the agreement itself has been
     * synchronized, returning one result per scenario. When the agreement is unchanged and
     * synchronization is not forced, existing scenarios are reported unchanged without any remote
     * call. Otherwise scenario metadata is fetched, paired with stored objects and passed through
     * syncTpmObject. Because that call is made on this instance, it runs inside this method's
     * transaction.
     */
    @Transactional
    public List<CttObjectSynchronizationResult> syncB2BScenario(
        CttObjectSynchronizationResult agreementObjectSynchronizationResult,
        ObjectVersionsPair agreementObjectVersionPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) throws IOException {
        log.debug(
            "#syncB2BScenario: agreementObjectSynchronizationResult = {}, agreementObjectVersionPair = {}",
            agreementObjectSynchronizationResult,
            agreementObjectVersionPair
        );
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Created and updated agreements are identified by their new version. Unchanged and
        // deleted agreements are identified by their stored old version, because that is the row
        // that still represents them.
        TrackedObject agreementTrackedObject = ObjectVersionsPair.Type.OBJECT_IS_CREATED.equals(agreementObjectVersionPair.getType()) ||
            ObjectVersionsPair.Type.OBJECT_IS_UPDATED.equals(agreementObjectVersionPair.getType())
            ? agreementObjectVersionPair.getNewVersionObject()
            : agreementObjectVersionPair.getOldVersionObject();

        Map<String, TrackedObject> b2bScenarioTrackedObjectsRelatedToCurrentAgreement = getB2bScenarioTrackedObjectsRelatedToCurrentAgreement(
            agreementTrackedObject,
            batchMode
        );
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        // Short cut: each stored scenario gets an unchanged result and the remote client is not
        // called.
        if (agreementObjectSynchronizationResult.isVersionsAreEqual() && !synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
            for (TrackedObject b2bScenarioTrackedObject : b2bScenarioTrackedObjectsRelatedToCurrentAgreement.values()) {
                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                    b2bScenarioTrackedObject.getId(),
                    null,
                    b2bScenarioTrackedObject.getName(),
                    b2bScenarioTrackedObject.getObjectType(),
                    b2bScenarioTrackedObject.getGroupId(),
                    false,
                    true,
                    false
                ));
            }
        } else {
            List<B2BScenarioMetadata> b2BScenariosMetadataList;
            // A deleted agreement fetches nothing, so the pairing step receives only the stored
            // scenario objects.
            if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(agreementObjectVersionPair.getType())) {
                b2BScenariosMetadataList = b2BScenarioClient.getB2BScenariosForAgreement(
                    requestContext, agreementObjectVersionPair.getCloudAgreementMetadata()
                );
            } else {
                b2BScenariosMetadataList = Collections.emptyList();
            }
            // The list is copied into a new ArrayList, so the callee gets a modifiable list even
            // when the immutable empty list was chosen above.
            List<ObjectVersionsPair> b2bScenarioObjectVersionPairs = cloudTpmTrackedObjectTypeSynchronizationService
                .prepareTpmObjectsForSync(
                    agent,
                    new ArrayList<>(b2BScenariosMetadataList),
                    b2bScenarioTrackedObjectsRelatedToCurrentAgreement
                );
            // Scenarios are synced one after another, and each result is appended in the same
            // order as the pairs.
            for (ObjectVersionsPair b2bScenarioObjectVersionPair : b2bScenarioObjectVersionPairs) {
                CttObjectSynchronizationResult b2bScenarioSynchronizationResult =
                    syncTpmObject(b2bScenarioObjectVersionPair, synchronizationResult, productLicense, agent, batchMode);
                cttObjectSynchronizationResults.add(b2bScenarioSynchronizationResult);
            }
        }
        return cttObjectSynchronizationResults;
    }

    /**
     * Finds the latest CLOUD_B2B_SCENARIO rows with the same organization and agent whose stored
     * cloudAgreementId equals the agreement's name, and keys them by name. For example, an
     * agreement named A1 matches only scenarios whose additional data holds cloudAgreementId A1.
     * Additional data is deserialized for every candidate row during filtering.
     */
    private Map<String, TrackedObject> getB2bScenarioTrackedObjectsRelatedToCurrentAgreement(
        TrackedObject agreementTrackedObject,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria =
            new TrackedObjectSearchCriteria(agreementTrackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agreementTrackedObject.getAgentId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .filter(trackedObject -> agreementTrackedObject.getName().equals(trackedObject.getDeserializedAdditionalData().getCloudAgreementId()))
            .toList();

        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getName);
    }

    /**
     * Compresses and inserts the payload first, then clears its bytes from memory, then inserts
     * the tracked object. Additional data is serialized only when a payload entry is given.
     */
    private void insertTrackedObjectWithDependencies(TrackedObject trackedObject, BlobStoreEntry payloadEntry, boolean batchMode) throws IOException {
        if (payloadEntry != null) {
            payloadEntry.compress();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            payloadEntry.clearPayload();
            trackedObject.serializeAdditionalData();
        }
        trackedObjectDao.insert(trackedObject, batchMode);
    }

    /**
     * Appends a version to the chain. The new object takes the previous row's group and its
     * revision plus one (for example 4 becomes 5) and is inserted. The previous row then points to
     * it and is updated. Finally, version pruning runs against the product license. nextVersionId
     * is read from the new object only after it has been inserted.
     */
    private void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry payloadEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException, LicenseException {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        insertTrackedObjectWithDependencies(trackedObject, payloadEntry, batchMode);
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * Times only the remote retrieval with nanoTime; JSON serialization is outside the measured
     * interval. A serialization failure is rethrown as an unchecked ApplicationException.
     */
    private TpmDownloadResult downloadAggregatedTpmObject(TrackedObject newVersionObject, Agent agent) {
        long startTime = System.nanoTime();
        AggregatedTpmObject aggregatedTpmObject = cloudTpmRetriever.retrieveAggregatedTpmObject(newVersionObject, agent);
        long downloadTime = System.nanoTime() - startTime;
        PayloadDownloadResult payloadDownloadResult;
        try {
            payloadDownloadResult = CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(
                jsonMapper.writeValueAsString(aggregatedTpmObject),
                downloadTime
            );
        } catch (JsonProcessingException e) {
            throw new ApplicationException(e);
        }
        return new TpmDownloadResult(aggregatedTpmObject, payloadDownloadResult);
    }

    /**
     * Sets both the payload id and the entry object, so later steps can use either the id or the
     * in-memory entry.
     */
    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * Returns false at once when the deleted flags differ, whatever the payloads contain. When the
     * caller supplies no old entry, because the type was set before syncTpmObject ran, the entry
     * is loaded and stringified here. The new entry is stringified in place before its text is
     * read.
     */
    private boolean updateCurrentVersionIfObjectsAreEffectivelyEqual(
        BlobStoreEntry oldPayloadEntry,
        TrackedObject oldTrackedObjectVersion,
        TrackedObject newTrackedObjectVersion,
        boolean batchMode
    ) throws IOException {
        if (oldTrackedObjectVersion.isDeleted() != newTrackedObjectVersion.isDeleted()) {
            return false;
        }
        if (oldPayloadEntry == null) {
            oldPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                oldTrackedObjectVersion.getPayloadId(), oldTrackedObjectVersion.getOrganizationId(), batchMode
            );
            oldPayloadEntry.stringifyPayload();
        }
        String oldPayload = oldPayloadEntry.getStringifiedPayload();
        BlobStoreEntry newPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
        newPayloadEntry.stringifyPayload();
        String newPayload = newPayloadEntry.getStringifiedPayload();
        if (areObjectsEffectivelyEqual(newTrackedObjectVersion.getObjectType(), oldPayload, newPayload)) {
            updateCurrentVersion(oldTrackedObjectVersion, newTrackedObjectVersion, oldPayloadEntry, newPayload, batchMode);
            return true;
        }
        return false;
    }

    /**
     * Rewrites the existing row instead of adding a version. The old blob gets the new payload
     * text, author, change date and revision plus one, for example 2 becomes 3. If
     * updateIfNecessary reports that it has already written the row, the explicit update is
     * skipped. Otherwise the explicit update stores the changed fields.
     */
    private void updateCurrentVersion(
        TrackedObject oldTrackedObjectVersion,
        TrackedObject newTrackedObjectVersion,
        BlobStoreEntry oldPayloadEntry,
        String newPayload,
        boolean batchMode
    ) throws LicenseException, IOException {
        oldPayloadEntry.setPayload(newPayload.getBytes(UTF_8));
        // setPayload puts raw bytes into an entry that may still be flagged compressed. Clearing
        // the flag before compress makes compress act on the new raw bytes, so the entry's
        // compression state is kept.
        if (oldPayloadEntry.isCompressed()) {
            oldPayloadEntry.setCompressed(false);
            oldPayloadEntry.compress();
        }
        blobStoreEntryDao.update(oldPayloadEntry, batchMode);
        oldTrackedObjectVersion.setChangeBy(newTrackedObjectVersion.getChangeBy());
        oldTrackedObjectVersion.setLastChangeDate(newTrackedObjectVersion.getLastChangeDate());
        oldTrackedObjectVersion.setRevision(oldTrackedObjectVersion.getRevision() + 1);
        boolean updated = cloudTpmSynchronizationUtilsService.updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, batchMode);
        if (!updated) {
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
    }

    /**
     * Scenario payloads are compared with the XML diff helper, and equality means the report shows
     * no differences. Every other type is compared as text after its modification fields are
     * stripped, so a change only in modifiedBy or modifiedAt counts as equal.
     */
    private boolean areObjectsEffectivelyEqual(TrackedObjectType trackedObjectType, String oldPayload, String newPayload) {
        if (trackedObjectType == TrackedObjectType.CLOUD_B2B_SCENARIO) {
            DiffReport diffReport = diffHelper.compareAndBuildReport(
                oldPayload.getBytes(UTF_8),
                newPayload.getBytes(UTF_8),
                FileType.XML
            );
            return !diffReport.isDiffExists();
        }
        String oldPayloadWithRemovedModifiedFields = removeAllModifiedByAndModifiedAtFields(oldPayload);
        String newPayloadWithRemovedModifiedFields = removeAllModifiedByAndModifiedAtFields(newPayload);
        return oldPayloadWithRemovedModifiedFields.equals(newPayloadWithRemovedModifiedFields);
    }

    // Blanks out modifiedBy values and modifiedAt timestamps, also in escaped JSON
    private String removeAllModifiedByAndModifiedAtFields(String payload) {
        // The optional backslashes let the patterns match keys written as escaped JSON inside a
        // string value. For example, \"modifiedBy\":\"user1\" becomes \"modifiedBy\":\"\" and
        // "modifiedAt": 123 becomes "modifiedAt": . A modifiedBy value that contains a quote or
        // backslash does not match and stays as it is. For modifiedAt, only an unquoted run of
        // digits is removed, so a quoted value is left in place.
        return payload
            .replaceAll("(\\\\?\"modifiedBy\\\\?\"\\s*:\\s*\\\\?\")([^\"\\\\]*)(\\\\?\")", "$1$3")
            .replaceAll("(\\\\?\"modifiedAt\\\\?\"\\s*:\\s*)(\\d*)", "$1");
    }

}
