/*
 * Brings a stored tracked object version up to date with a freshly built object for the same
 * version when their metadata differs. It compares four identifying fields and merges the new
 * additional data over a copy of the stored data. When neither the fields nor the merged data
 * differ, it returns false and writes nothing. Otherwise it copies the four fields and the merged
 * data onto the stored version and updates that version through the DAO, passing batchMode
 * through.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmSynchronizationUtilsService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Refreshes the metadata of a stored version from a freshly built one of the same version.
     * Returns true when something differed and the stored version was written.
     */
    public boolean updateIfNecessary(TrackedObject newTrackedObjectVersion, TrackedObject storedTrackedObjectVersion, boolean batchMode) {
        TrackedObject.AdditionalData storedAdditionalData = storedTrackedObjectVersion.getDeserializedAdditionalData();
        TrackedObject.AdditionalData newAdditionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
        boolean metadataDiffers = !Objects.equals(storedTrackedObjectVersion.getDisplayedName(), newTrackedObjectVersion.getDisplayedName())
            || !Objects.equals(storedTrackedObjectVersion.getExternalVersionId(), newTrackedObjectVersion.getExternalVersionId())
            || !Objects.equals(storedTrackedObjectVersion.getCorrelationExternalId(), newTrackedObjectVersion.getCorrelationExternalId())
            || !Objects.equals(storedTrackedObjectVersion.getCorrelationExternalVersionId(), newTrackedObjectVersion.getCorrelationExternalVersionId());
        // The merge goes into an object rebuilt from the serialized stored data, not into the
        // stored object itself. This way the equality check below compares the merged result
        // against the stored data as it was before the merge.
        TrackedObject.AdditionalData mergedAdditionalData = TrackedObject.deserializeAdditionalData(TrackedObject.serializeAdditionalData(storedAdditionalData));
        mergedAdditionalData.mergeAdditionalData(newAdditionalData);
        // The write is skipped only when both checks agree. A change in additional data alone
        // still leads to the update below, even with the same four fields.
        if (!metadataDiffers && mergedAdditionalData.equals(storedAdditionalData)) {
            return false;
        }
        log.debug("Metadata of {} {} changed, updating stored version {}", storedTrackedObjectVersion.getObjectType(),
            storedTrackedObjectVersion.getName(), storedTrackedObjectVersion.getId());
        storedTrackedObjectVersion.setDisplayedName(newTrackedObjectVersion.getDisplayedName());
        storedTrackedObjectVersion.setExternalVersionId(newTrackedObjectVersion.getExternalVersionId());
        storedTrackedObjectVersion.setCorrelationExternalId(newTrackedObjectVersion.getCorrelationExternalId());
        storedTrackedObjectVersion.setCorrelationExternalVersionId(newTrackedObjectVersion.getCorrelationExternalVersionId());
        storedTrackedObjectVersion.setDeserializedAdditionalData(mergedAdditionalData);
        // The serialized form is what gets persisted, so it is rebuilt from the merged object
        // before the update.
        storedTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(storedTrackedObjectVersion, batchMode);
        return true;
    }
}
