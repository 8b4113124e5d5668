/*
 * Stores one prepared version pair for an object whose whole content is one payload. The switch
 * decides what is written. For created or updated objects, the payload is loaded through the
 * supplier, timed, compressed into a new blob entry, and either inserted together with a brand-new
 * object or handed to version management alongside the old version. For deleted objects, only the
 * old version is flagged as deleted. Any other pair type writes nothing, and only a result is
 * returned.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Stores one prepared version pair of an object whose whole state is one payload (partner
 * directory and security content objects): the payload is read only for new and changed objects.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PayloadObjectVersionSynchronizer {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;

    /**
     * The loader is called only in the created and updated branch, so unchanged and deleted
     * objects never fetch a payload.
     */
    public CttObjectSynchronizationResult syncObjectVersion(
        ObjectVersionsPair objectVersionsPair,
        Supplier<byte[]> payloadLoader,
        String payloadExtension,
        ProductLicense productLicense,
        boolean batchMode
    ) {
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_CREATED, OBJECT_IS_UPDATED -> {
                long startTime = System.nanoTime();
                byte[] payload = payloadLoader.get();
                // The download time is measured in nanoseconds around the loader call alone, and
                // is reported in the result together with the payload length.
                long downloadTime = System.nanoTime() - startTime;
                BlobStoreEntry payloadEntry = createPayloadEntry(payload, newVersion, payloadExtension);
                // The new version must point at the blob before the changed-by handler and the
                // insert or version update read it.
                newVersion.setPayloadId(payloadEntry.getId());
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newVersion, newVersion.getOrganizationId(), batchMode);
                // With no old version the object is new: the blob is inserted first, then the
                // object that references it. The payload bytes are cleared from the entry once the
                // insert has been issued.
                if (oldVersion == null) {
                    blobStoreEntryDao.insert(payloadEntry, batchMode);
                    payloadEntry.clearPayload();
                    newVersion.serializeAdditionalData();
                    trackedObjectDao.insert(newVersion, batchMode);
                    return new CttObjectSynchronizationResult(newVersion.getId(), null, newVersion.getName(), newVersion.getObjectType(),
                        newVersion.getGroupId(), true, false, downloadTime, payload.length);
                }
                // An existing object gets a new version through version management. The result
                // carries the old id and the old version's group id.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(oldVersion, newVersion, payloadEntry, null, productLicense, batchMode);
                return new CttObjectSynchronizationResult(newVersion.getId(), oldVersion.getId(), newVersion.getName(), newVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, downloadTime, payload.length);
            }
            case OBJECT_IS_DELETED -> {
                // A deletion only flags the stored old version; no new version or payload is
                // created.
                oldVersion.setDeleted(true);
                trackedObjectDao.update(oldVersion, batchMode);
                return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, true);
            }
            default -> {
                // Other pair types make no writes; the result reports the old version with a
                // different flag pattern from the other branches.
                return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                    oldVersion.getGroupId(), false, true, false);
            }
        }
    }

    /**
     * Builds the blob for the payload under a random UUID. It records the organization, the
     * tracked-object name and the extension in its additional data, serializes that data, and only
     * then compresses the entry.
     */
    private static BlobStoreEntry createPayloadEntry(byte[] payload, TrackedObject trackedObject, String extension) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(trackedObject.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setPayloadSize(payload.length);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(trackedObject.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension(extension);
        payloadEntry.serializeAdditionalData();
        try {
            payloadEntry.compress();
        } catch (IOException ex) {
            // A compression failure becomes an unchecked exception, so it ends this object's
            // synchronization rather than storing an uncompressed entry.
            throw new UncheckedIOException(ex);
        }
        return payloadEntry;
    }
}
