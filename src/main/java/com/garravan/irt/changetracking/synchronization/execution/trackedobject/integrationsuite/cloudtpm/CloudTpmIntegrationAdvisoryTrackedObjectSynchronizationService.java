/*
 * Brings the locally stored version history of one integration advisory object, of type CLOUD_MIG
 * or CLOUD_MAG, in line with the versions the remote clients report. syncIntegrationAdvisoryObject
 * loads the existing tracked versions keyed by correlation external version id, then fetches and
 * sorts the remote versions. For each remote version it creates, keeps or updates a local version,
 * downloading the payload only when it must. Local versions left unmatched are removed or flagged
 * deleted, and linkObjectsInGroup then rewrites revision numbers and previous/next links over the
 * surviving versions. A failure on one remote version becomes a warning on the synchronization
 * result instead of stopping the run.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TrackedObjectsSynchronizationProcessManager synchronizationProcessManager;

    private final CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService;

    private final TrackedObjectDeletionService trackedObjectDeletionService;

    private final RequestContextCreationService requestContextCreationService;

    private final ApplicationEventPublisher eventPublisher;

    private final MigClient migClient;

    private final MagClient magClient;

    /**
     * Returns one result per version handled, but none for a remote version whose handling threw.
     * At least one side of the pair must be non-null, or the first field lookups throw
     * NullPointerException.
     */
    public List<CttObjectSynchronizationResult> syncIntegrationAdvisoryObject(
            ObjectVersionsPair objectVersionsPair,
            CttSynchronizationResult synchronizationResult,
            Agent agent,
            boolean batchMode
    ) {
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        // The group id prefers the old version, while the correlation id, external id and type
        // below prefer the new one, so a pair where only one side is present still yields all
        // four.
        String groupId = (oldTrackedObjectVersion != null) ? oldTrackedObjectVersion.getGroupId() : newTrackedObjectVersion.getGroupId();
        String correlationExternalId = (newTrackedObjectVersion != null) ? newTrackedObjectVersion.getCorrelationExternalId() : oldTrackedObjectVersion.getCorrelationExternalId();
        String externalId = (newTrackedObjectVersion != null) ? newTrackedObjectVersion.getExternalId() : oldTrackedObjectVersion.getExternalId();
        TrackedObjectType objectType
                = (newTrackedObjectVersion != null)
                ? newTrackedObjectVersion.getObjectType()
                : oldTrackedObjectVersion.getObjectType();

        // Entries are removed from the map as remote versions match them, so whatever is left
        // after the main loop exists only locally and goes to the cleanup loop.
        List<TrackedObject> existingTrackedObjects = getExistingVersions(correlationExternalId, objectType, agent, batchMode);
        Map<String, TrackedObject> correlationExternalVersionIdToExistingVersionMap = Utils.buildIdToObjectMap(existingTrackedObjects, TrackedObject::getCorrelationExternalVersionId);
        // A non-deleted local version means the object already exists, so no version created in
        // this run counts as a new object.
        boolean hasExistingNotDeletedVersions = existingTrackedObjects.stream().anyMatch(trackedObject -> !trackedObject.isDeleted());

        // Short-circuit when nothing changed and neither forcing flag is set: every existing
        // version, deleted or not, is reported unchanged with zero download time and size, and the
        // remote system is never contacted.
        if (
                objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
                && !synchronizationResult.isSynchronizeTrackedObjectsForcibly()
                && !synchronizationResult.isSynchronizeIntegrationAdvisoryObjectsForcibly()
        ) {
            for (TrackedObject trackedObject : correlationExternalVersionIdToExistingVersionMap.values()) {
                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                        trackedObject.getId(), null,
                        correlationExternalId, objectType, groupId,
                        false, true, 0L, 0L
                ));
            }
            return cttObjectSynchronizationResults;
        }

        // Built only after the short-circuit, so the unchanged path never creates a request
        // context.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // For a deleted object the list is empty, the loop below does nothing, and every existing
        // version falls through to the cleanup loop.
        List<IntegrationAdvisoryObjectVersion> integrationAdvisoryVersions = objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED
                ? Collections.emptyList()
                : getIntegrationObjectAdvisoryVersions(requestContext, objectType, externalId);

        List<TrackedObject> allTrackedObjectsInGroup = new ArrayList<>();

        // An index loop is used because only the first element (the lowest version after sorting)
        // can count as a newly created object.
        for (int i = 0; i < integrationAdvisoryVersions.size(); i++) {
            IntegrationAdvisoryObjectVersion integrationAdvisoryVersion = integrationAdvisoryVersions.get(i);

            try {
                // A version that throws after this removal is neither relinked nor cleaned up in
                // this run, since it is gone from the map and never reaches the group list.
                TrackedObject currentVersion = correlationExternalVersionIdToExistingVersionMap.remove(integrationAdvisoryVersion.getImportCorrelationObjectId());

                if (currentVersion == null) {
                    PayloadDownloadResult payloadDownloadResult = downloadPayload(requestContext, objectType, integrationAdvisoryVersion.getVersionId());
                    currentVersion = createNewVersion(integrationAdvisoryVersion, agent, groupId, payloadDownloadResult, batchMode);
                    // Example: with no non-deleted local versions and three remote versions, only
                    // index 0 is reported as a new object and publishes TrackedObjectCreatedEvent.
                    // The other two are reported as plain new versions. If index 0 throws, no
                    // creation event is published at all.
                    boolean newObjectCreated = !hasExistingNotDeletedVersions && i == 0;
                    cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                            currentVersion.getId(), currentVersion.getPreviousVersionId(),
                            correlationExternalId, objectType, groupId,
                            newObjectCreated, false,
                            payloadDownloadResult.getDownloadTime(), payloadDownloadResult.getPayloadSize()
                    ));
                    if (newObjectCreated) {
                        eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), currentVersion, agent, batchMode));
                    }
                } else if (
                        Objects.equals(currentVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus(), integrationAdvisoryVersion.getStatus())
                        && Objects.equals(currentVersion.getLastChangeDate(), integrationAdvisoryVersion.getModifiedDate())
                        && !currentVersion.isDeleted()
                ) {
                    // A forced sync refreshes only the metadata, through updateIfNecessary,
                    // without downloading the payload. The version is still reported unchanged
                    // with zero metrics.
                    if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                        TrackedObject newCurrentVersion = CloudTpmTrackedObjectsFactory.createIntegrationAdvisoryTrackedObject(
                                integrationAdvisoryVersion, groupId, agent
                        );
                        cloudTpmSynchronizationUtilsService.updateIfNecessary(newCurrentVersion, currentVersion, batchMode);
                    }
                    cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                            currentVersion.getId(), currentVersion.getId(),
                            correlationExternalId, objectType, groupId,
                            false, true,
                            0L, 0L
                    ));
                } else {
                    // Changed versions are downloaded again and overwritten in place, so the id
                    // stays the same and the result uses it as both current and previous id.
                    PayloadDownloadResult payloadDownloadResult = downloadPayload(requestContext, objectType, integrationAdvisoryVersion.getVersionId());
                    updateExistingVersion(currentVersion, integrationAdvisoryVersion, payloadDownloadResult, batchMode);
                    cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                            currentVersion.getId(), currentVersion.getId(),
                            correlationExternalId, objectType, groupId,
                            false, false,
                            payloadDownloadResult.getDownloadTime(), payloadDownloadResult.getPayloadSize()
                    ));
                }

                // Only versions handled without an exception join the group that
                // linkObjectsInGroup renumbers and chains.
                allTrackedObjectsInGroup.add(currentVersion);
            } catch (Exception ex) {
                // The warning names the remote version by name and version string. It is both
                // logged and attached to the synchronization result, and the loop goes on with the
                // next version.
                String warningMessage = "%s (%s): %s".formatted(integrationAdvisoryVersion.getName(), integrationAdvisoryVersion.getVersion(), ExceptionUtils.getMessage(ex));
                log.warn(warningMessage, ex);
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationResult.getSynchronizationResultId(), warningMessage);
            }
        }

        // versions no longer present remotely: drafts are removed entirely, others are marked as deleted
        for (TrackedObject trackedObject : correlationExternalVersionIdToExistingVersionMap.values()) {
            // Already-deleted versions keep their place in the chain. No result is reported for
            // them, because continue skips the result below.
            if (trackedObject.isDeleted()) {
                allTrackedObjectsInGroup.add(trackedObject);
                continue;
            }
            // Drafts are removed outright only while the object still exists remotely. When the
            // whole object is deleted, drafts are flagged deleted like any other version and stay
            // in the chain.
            if (
                    "Draft".equals(trackedObject.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus())
                    && objectVersionsPair.getType() != ObjectVersionsPair.Type.OBJECT_IS_DELETED
            ) {
                // The deletion service rewires the neighbours. The object is left out of the
                // group, so linking never points at it.
                trackedObjectDeletionService.deleteTrackedObjectWithRelatedObjectsAndRewiringNeighbours(trackedObject, trackedObject.getOrganizationId(), batchMode);
            } else {
                allTrackedObjectsInGroup.add(trackedObject);
                trackedObject.setDeleted(true);
                trackedObjectDao.update(trackedObject, batchMode);
            }
            // Reported for both removed and flagged versions, using the constructor whose last
            // argument is true.
            cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                    trackedObject.getId(), null,
                    correlationExternalId, objectType, groupId,
                    false, false,
                    true
            ));
        }

        // Runs after all inserts, updates and deletions, so revisions and links are computed over
        // the final set of versions.
        linkObjectsInGroup(allTrackedObjectsInGroup, batchMode);

        return cttObjectSynchronizationResults;
    }

    /**
     * Scopes the search to the agent's organization and agent id, one correlation id and one
     * object type.
     */
    private List<TrackedObject> getExistingVersions(String correlationExternalId, TrackedObjectType objectType, Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setCorrelationExternalIds(Collections.singletonList(correlationExternalId));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Only CLOUD_MIG and CLOUD_MAG are supported. Any other type throws IllegalStateException,
     * which this call site does not catch, so it ends the whole synchronization call. The result
     * is sorted so that index 0 in the caller is the lowest version.
     */
    private List<IntegrationAdvisoryObjectVersion> getIntegrationObjectAdvisoryVersions(RequestContext requestContext, TrackedObjectType objectType, String objectId) {
        List<IntegrationAdvisoryObjectVersion> versions = new ArrayList<>();
        switch (objectType) {
            case CLOUD_MIG:
                versions.addAll(migClient.getMigVersions(requestContext, objectId));
                break;
            case CLOUD_MAG:
                versions.addAll(magClient.getMagVersions(requestContext, objectId));
                break;
            default:
                throw new IllegalStateException("Unexpected object type: %s".formatted(objectType));
        }
        return versions.stream().sorted(getIntegrationAdvisoryObjectVersionComparator()).toList();
    }

    /**
     * Returns -1 when VersionComparator.isNewVersionLower(v1, v2) holds, 1 when it holds with the
     * arguments swapped, and 0 otherwise. Sorting therefore puts v1 first whenever
     * isNewVersionLower(v1, v2) is true.
     */
    private static Comparator<IntegrationAdvisoryObjectVersion> getIntegrationAdvisoryObjectVersionComparator() {
        return (v1, v2) -> {
            if (VersionComparator.isNewVersionLower(v1.getVersion(), v2.getVersion())) {
                return -1;
            }
            if (VersionComparator.isNewVersionLower(v2.getVersion(), v1.getVersion())) {
                return 1;
            }
            return 0;
        };
    }

    /**
     * Same ordering rule as the remote-version comparator, applied to stored versions.
     * linkObjectsInGroup adds the last change date as a tie-breaker.
     */
    private static Comparator<TrackedObject> getTrackedObjectVersionComparator() {
        return (v1, v2) -> {
            if (VersionComparator.isNewVersionLower(v1.getVersion(), v2.getVersion())) {
                return -1;
            }
            if (VersionComparator.isNewVersionLower(v2.getVersion(), v1.getVersion())) {
                return 1;
            }
            return 0;
        };
    }

    /**
     * Only the remote call is timed, using System.nanoTime, so the reported download time is in
     * nanoseconds. An unsupported type throws here inside the caller's try block, so it becomes a
     * warning.
     */
    private PayloadDownloadResult downloadPayload(RequestContext requestContext, TrackedObjectType objectType, String versionId) {
        long startTime = System.nanoTime();
        String payload;
        switch (objectType) {
            case CLOUD_MIG:
                payload = migClient.getRawById(requestContext, versionId);
            break;
            case CLOUD_MAG:
                payload = magClient.getRawById(requestContext, versionId);
            break;
            default:
                throw new IllegalStateException("Unexpected object type: %s".formatted(objectType));
        }
        long downloadTime = System.nanoTime() - startTime;
        return CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(payload, downloadTime);
    }

    /**
     * The payload is stored as UTF-8 bytes of the raw text. The tracked object takes its payload
     * id from the blob entry before both are inserted.
     */
    private TrackedObject createNewVersion(
            IntegrationAdvisoryObjectVersion integrationAdvisoryVersion,
            Agent agent,
            String groupId,
            PayloadDownloadResult payloadDownloadResult,
            boolean batchMode
    ) {
        TrackedObject newVersion = CloudTpmTrackedObjectsFactory.createIntegrationAdvisoryTrackedObject(integrationAdvisoryVersion, groupId, agent);
        BlobStoreEntry blobStoreEntry = CloudTpmTrackedObjectsFactory.createBlobStoreEntry(payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8), agent.getOrganizationId());
        linkTrackedObjectWithBlobStoreEntry(newVersion, blobStoreEntry);
        createNewVersion(newVersion, blobStoreEntry, batchMode);
        return newVersion;
    }

    /**
     * Reuses the existing blob entry looked up by payload id and organization, replacing its bytes
     * instead of inserting a new entry.
     */
    private void updateExistingVersion(
            TrackedObject currentVersion,
            IntegrationAdvisoryObjectVersion integrationAdvisoryVersion,
            PayloadDownloadResult payloadDownloadResult,
            boolean batchMode
    ) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(currentVersion.getPayloadId(), currentVersion.getOrganizationId(), batchMode);
        blobStoreEntry.setPayload(payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8));
        // The payload just set is raw, so the compressed flag is cleared before compressing again.
        // The entry then stays compressed, as it was before.
        if (blobStoreEntry.isCompressed()) {
            blobStoreEntry.setCompressed(false);
            blobStoreEntry.compressSuppressingIOException();
        }
        blobStoreEntryDao.update(blobStoreEntry, batchMode);

        // Clears the deleted flag so that a version flagged deleted earlier becomes live again
        // when it reappears remotely.
        currentVersion.setDeleted(false);
        currentVersion.setExternalId(integrationAdvisoryVersion.getObjectId());
        currentVersion.setExternalVersionId(integrationAdvisoryVersion.getVersionId());
        currentVersion.setDisplayedName(integrationAdvisoryVersion.getName());
        currentVersion.setChangeBy(integrationAdvisoryVersion.getModifiedBy());
        currentVersion.setLastChangeDate(integrationAdvisoryVersion.getModifiedDate());
        currentVersion.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(integrationAdvisoryVersion.getStatus());
        // The cast relies on CLOUD_MAG versions coming from magClient.getMagVersions in
        // getIntegrationObjectAdvisoryVersions.
        if (currentVersion.getObjectType() == TrackedObjectType.CLOUD_MAG) {
            currentVersion.getDeserializedAdditionalData().setLinkedTrackedObjectNames(CloudTpmTrackedObjectsFactory.collectMagVersionReferences((MagVersion) integrationAdvisoryVersion, currentVersion.getId()));
        }
        // Must come after every change to the additional data, so that the update below stores
        // them.
        currentVersion.serializeAdditionalData();

        trackedObjectDao.update(currentVersion, batchMode);
    }

    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * Order matters: the payload is compressed and the blob inserted before clearPayload drops the
     * bytes from memory. The additional data is serialized before the tracked object is inserted.
     */
    public void createNewVersion(TrackedObject currentVersion, BlobStoreEntry payloadEntry, boolean batchMode) {
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        payloadEntry.clearPayload();
        currentVersion.serializeAdditionalData();
        trackedObjectDao.insert(currentVersion, batchMode);
    }

    /**
     * Sorts the list in place, ascending by version and then by last change date. Each object's
     * revision is its 1-based position, and each object is chained to its neighbours. Example:
     * versions A, B and C in that order get revisions 1, 2 and 3. Their previous ids become null,
     * A and B, and the next ids of A and B become B and C. The last object's next id is never
     * touched.
     */
    private void linkObjectsInGroup(List<TrackedObject> allTrackedObjectsInGroup, boolean batchMode) {
        allTrackedObjectsInGroup.sort(getTrackedObjectVersionComparator().thenComparing(TrackedObject::getLastChangeDate));
        for (int i = 0; i < allTrackedObjectsInGroup.size(); i++) {
            int revision = i + 1;
            TrackedObject currentTrackedObject = allTrackedObjectsInGroup.get(i);
            TrackedObject previousTrackedObject = (i > 0) ? allTrackedObjectsInGroup.get(i - 1) : null;
            String previousTrackedObjectId = (previousTrackedObject != null) ? previousTrackedObject.getId() : null;
            boolean needToUpdateCurrentObject = false;
            // Tracks whether anything changed, so that the DAO is called only for objects whose
            // revision or links actually changed.
            if (currentTrackedObject.getRevision() != revision) {
                currentTrackedObject.setRevision(revision);
                needToUpdateCurrentObject = true;
            }
            if (!Objects.equals(currentTrackedObject.getPreviousVersionId(), previousTrackedObjectId)) {
                currentTrackedObject.setPreviousVersionId(previousTrackedObjectId);
                needToUpdateCurrentObject = true;
            }
            boolean needToUpdatePreviousObject = false;
            // The previous object may already have been saved as the current object in the last
            // step. It is saved again here only if its next id changes.
            if (previousTrackedObject != null && !Objects.equals(previousTrackedObject.getNextVersionId(), currentTrackedObject.getId())) {
                previousTrackedObject.setNextVersionId(currentTrackedObject.getId());
                needToUpdatePreviousObject = true;
            }
            if (needToUpdateCurrentObject) {
                trackedObjectDao.update(currentTrackedObject, batchMode);
            }
            if (needToUpdatePreviousObject) {
                trackedObjectDao.update(previousTrackedObject, batchMode);
            }
        }
    }
}
