/*
 * Keeps the status of target transport items and the matching ObjectTransportContext in step while
 * a transport imports objects or rolls them back. Before an import, the two check methods decide
 * whether an item is skipped: either an earlier run already handled it, or another item of the
 * same process maps to the same target object. After the work, updateTransportItemAndResultItem
 * writes the new status and stores the item. For a rollback, the filter picks revertible items and
 * puts their pre-import states into a map keyed by item id, which the list check and the per-item
 * check then read.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The status bookkeeping of target transport items during import and rollback.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TargetTransportItemHandler {

    /**
     * SYNCHRONIZATION_REQUIRED is the status updateTransportItemAndResultItem leaves after a
     * successful import, so a rerun of the same transport skips such items.
     */
    private static final Set<TransportItemStatus> ALREADY_IMPORTED_STATUSES = EnumSet.of(
        TransportItemStatus.IMPORTED_SUCCESSFULLY,
        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
        TransportItemStatus.SYNCHRONIZATION_REQUIRED
    );

    /**
     * Statuses a rollback acts on; an item left as REVERT_FAILED by an earlier rollback is picked
     * up again, while REVERTED is absent, so a reverted item is not reverted a second time.
     */
    private static final Set<TransportItemStatus> REVERTIBLE_STATUSES = EnumSet.of(
        TransportItemStatus.IMPORTED_SUCCESSFULLY,
        TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST,
        TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT,
        TransportItemStatus.REVERT_FAILED
    );

    private final TransportDao transportDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * An item imported by an earlier run of this transport is not imported again.
     */
    public boolean checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(ObjectTransportContext objectTransportContext, TransportItem targetTransportItem) {
        // Both branches change only the context, not the item, so nothing is stored here; true
        // tells the caller to skip the import.
        if (TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT.equals(targetTransportItem.getStatus())) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT);
            return true;
        }
        if (ALREADY_IMPORTED_STATUSES.contains(targetTransportItem.getStatus())) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
            return true;
        }
        // Any other status, null included, returns false: EnumSet.contains and equals both yield
        // false for null, so the item is imported.
        return false;
    }

    /**
     * Two items of one process that map to the same target object are imported once; the later
     * item points to the one that did the work.
     */
    public boolean checkIfImportWasAlreadyProcessedInAnotherTransport(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        String targetObjectName
    ) {
        // The map is keyed by target object name and is only read here; adding entries is up to
        // the caller.
        ObjectTransportContext processingContext = alreadyProcessedCpiObjectsMap.get(targetObjectName);
        // The context is compared by reference, so an item that finds its own context under the
        // name still proceeds with the import.
        if (processingContext == null || processingContext == objectTransportContext) {
            return false;
        }
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setStatus(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT);
        targetTransportItem.setStatus(TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT);
        // The later item points to the earlier one through the transport item id held in the
        // earlier item's context.
        targetTransportItem.getDeserializedAdditionalData().setTransportItemIdThatHandledTransportForCurrentItem(processingContext.getTransportItemId());
        // The deserialized data is serialized again before the update, so the new link is part of
        // what gets stored.
        targetTransportItem.serializeAdditionalData();
        transportDao.updateTransportItem(targetTransportItem);
        return true;
    }

    /**
     * Items that were imported and whose state before the import is known (or that created the
     * object) can be rolled back; the states to restore are put into the given map by item id.
     */
    public List<TransportItem> filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
        List<TransportItem> targetTransportItems,
        Agent targetAgent,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap,
        boolean batchMode
    ) {
        // Kept items stay in input order; the caller sorts them afterwards.
        List<TransportItem> result = new ArrayList<>();
        for (TransportItem targetTransportItem : targetTransportItems) {
            // Items without a tracked object, or with a status outside REVERTIBLE_STATUSES, are
            // dropped; this covers a null status, REVERTED and SYNCHRONIZATION_REQUIRED.
            if (targetTransportItem.getTrackedObject() == null || !REVERTIBLE_STATUSES.contains(targetTransportItem.getStatus())) {
                continue;
            }
            String objectIdOfStateBeforeImport = targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();
            // A blank or null id means nothing existed on the target before the import; the item
            // is still kept but gets no map entry, and the rollback later deletes the object.
            if (StringUtils.isNotBlank(objectIdOfStateBeforeImport)) {
                TrackedObject previousVersion = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
                    objectIdOfStateBeforeImport, targetAgent.getOrganizationId(), batchMode);
                // The previous state is set both on the item and in the map: rollbackObject reads
                // the item's copy, while the validation methods only check the map for the item
                // id.
                targetTransportItem.setTrackedObjectForReverting(previousVersion);
                previousVersionsOfTrackedObjectsMap.put(targetTransportItem.getId(), previousVersion);
            }
            result.add(targetTransportItem);
        }
        return result;
    }

    /**
     * Returns false after logging when the filtered list is empty, which makes the rollback stop.
     * Otherwise it logs the total and how many have a state to restore. For example, 5 items of
     * which 3 have a map entry give "5 objects will be rolled back, 3 of them to their state
     * before the import".
     */
    public boolean validateTargetTransportItemsBeforeRollback(
        List<TransportItem> targetTransportItems, TransportProcess transportProcess, Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        if (targetTransportItems.isEmpty()) {
            transportProcess.logProgress("There are no imported objects that can be rolled back");
            return false;
        }
        long withStateToRestore = targetTransportItems.stream().filter(item -> previousVersionsOfTrackedObjectsMap.containsKey(item.getId())).count();
        transportProcess.logProgress(String.format(
            "%d objects will be rolled back, %d of them to their state before the import", targetTransportItems.size(), withStateToRestore));
        return true;
    }

    /**
     * An object changed on the target after the import is not rolled back, so that change is not
     * lost.
     */
    public void validateTargetTransportItemBeforeRollback(
        ObjectTransportContext objectTransportContext, TransportItem targetTransportItem, Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        // The id is set first, so the context points to the item even when it is skipped.
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        TrackedObject importedState = targetTransportItem.getTrackedObject();
        // A non-null next version id means a newer version of the object was tracked after the
        // imported one. The item becomes REVERT_FAILED with the same message as the context, but
        // it is not stored here; the caller stores it when it sees SKIPPED.
        if (importedState.getNextVersionId() != null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(String.format(
                "%s was changed on the target system after the import, so it is not rolled back", importedState.getName()));
            targetTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            targetTransportItem.setStatus(TransportItemStatus.REVERT_FAILED);
        } else if (!previousVersionsOfTrackedObjectsMap.containsKey(targetTransportItem.getId())) {
            log.debug("{} didn't exist before the import, the rollback deletes it", importedState.getName());
        }
    }

    /**
     * After a successful import the item needs a synchronization; after a rollback it is reverted.
     * A rollback without a modification date removed the object from the target.
     */
    public void updateTransportItemAndResultItem(
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        Date objectModificationDate,
        String objectName,
        Supplier<TransportedObject> transportedObjectSupplier,
        boolean rollback,
        boolean batchMode
    ) {
        // An import leaves SYNCHRONIZATION_REQUIRED, which ALREADY_IMPORTED_STATUSES treats as
        // done on a rerun; a rollback leaves REVERTED.
        targetTransportItem.setStatus(rollback ? TransportItemStatus.REVERTED : TransportItemStatus.SYNCHRONIZATION_REQUIRED);
        if (rollback) {
            // The flag is true when the rollback restored an earlier state, which returned a date,
            // and false when it deleted the object.
            targetTransportItem.getDeserializedAdditionalData().setSynchronizationRequiredAfterRollback(objectModificationDate != null);
            targetTransportItem.serializeAdditionalData();
        }
        targetTransportItem.setObjectModificationDate(objectModificationDate);
        targetTransportItem.setObjectName(objectName);
        // Clears any message from an earlier failed attempt, for instance the one a REVERT_FAILED
        // item carries.
        targetTransportItem.setErrorMessage(null);
        transportDao.updateTransportItem(targetTransportItem, batchMode);

        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        // Only a rollback without a modification date counts as a deletion; a successful import
        // and a rollback that restored a state both report OBJECT_CREATED_ON_THE_TARGET_SYSTEM.
        objectTransportContext.setStatus(rollback && objectModificationDate == null
            ? TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM
            : TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        // The supplier is called last, after the item has been stored.
        objectTransportContext.setTransportedObject(transportedObjectSupplier.get());
    }
}
