package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps the version chain of a tracked object group: a new version follows the last registered
 * one, and the oldest versions are removed once the group holds more than the configured number.
 */
@Slf4j
@Service
public class TrackedObjectsVersionManagementService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    // 0 keeps every version
    private final int maxNumberOfVersionsPerObject;

    public TrackedObjectsVersionManagementService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        @Value("${irt.ctt.max-number-of-versions-per-object:0}") int maxNumberOfVersionsPerObject
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.maxNumberOfVersionsPerObject = maxNumberOfVersionsPerObject;
    }

    public void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry payloadEntry,
        BlobStoreEntry archiveEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        insertPayload(payloadEntry, batchMode);
        insertPayload(archiveEntry, batchMode);
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);
        // The next version id exists only after the insert.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    public void deleteOldVersionsIfNecessary(TrackedObject trackedObject, ProductLicense productLicense, boolean batchMode) {
        if (maxNumberOfVersionsPerObject <= 0) {
            return;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        searchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        List<TrackedObject> versions = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        if (versions.size() <= maxNumberOfVersionsPerObject) {
            return;
        }
        versions.sort(Comparator.comparingInt(TrackedObject::getRevision));
        List<TrackedObject> versionsToDelete = versions.subList(0, versions.size() - maxNumberOfVersionsPerObject);
        log.debug("Deleting {} old versions of {} {} (license {})", versionsToDelete.size(), trackedObject.getObjectType(),
            trackedObject.getName(), productLicense != null ? productLicense.getLicenseId() : null);
        for (TrackedObject versionToDelete : versionsToDelete) {
            trackedObjectDao.deleteById(versionToDelete.getId(), batchMode);
        }
        // The oldest kept version starts the chain now.
        TrackedObject oldestKeptVersion = versions.get(versions.size() - maxNumberOfVersionsPerObject);
        oldestKeptVersion.setPreviousVersionId(null);
        trackedObjectDao.update(oldestKeptVersion, batchMode);
    }

    // Entries come compressed or not as their creator decided for the object type.
    private void insertPayload(BlobStoreEntry payloadEntry, boolean batchMode) {
        if (payloadEntry == null) {
            return;
        }
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        payloadEntry.clearPayload();
    }
}
