/*
 * Decides whether an object version may go to the target system by chaining checks whose results
 * are either not applicable, valid or invalid. Only an applicable, invalid result stops the chain.
 * Design objects pass three design version checks and then a comparison with the target version.
 * B2B objects pass two B2B checks and a final check for changes made on the target. The shared
 * ObjectTransportContext carries status, warnings, errors and a possible replacement object id
 * back to the caller, and a skipped item's error is saved through the transport DAO.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The version rules of the transport workflows: under "latest version" only the latest design
 * version moves on; under "locked version" transports must move in the order of their object
 * versions. In both an older version never overwrites a newer one on the target unless the
 * landscape allows it.
 */
@Service
@RequiredArgsConstructor
public class VersionValidator {

    private final DesignVersionValidator designVersionValidator;

    private final B2BObjectValidator b2bObjectValidator;

    private final TransportDao transportDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Expects targetVersionComparisonResult in the form CpiObjectVersionComparator.compareVersions
     * returns: negative when the transported version is older than the target's, null when there
     * is no target object.
     */
    public boolean checkIfVersionIsCompliant(
        ObjectTransportContext objectTransportContext,
        Transport transport,
        TransportItem prevTransportItem,
        TransportItem targetTransportItem,
        TrackedObject prevTrackedObject,
        TrackedObject targetTrackedObject,
        Integer targetVersionComparisonResult,
        boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // The || short-circuits, so a check runs only if no earlier one failed. A not-applicable
        // or valid result lets the next check decide. Only the second check receives the suppress
        // flag.
        if (designVersionValidator.validateIfDesignVersionLatest(objectTransportContext, transport, prevTransportItem, targetTransportItem, prevTrackedObject).failed()
            || designVersionValidator.validateIfActiveTransportWithOlderDesignObjectVersionExists(
                objectTransportContext, transport, prevTransportItem, prevTrackedObject, suppressLockedVersionWorkflowValidationsWhenPossible).failed()
            || designVersionValidator.validateIfTransportWithNewerDesignObjectVersionImportedExists(
                objectTransportContext, transport, prevTransportItem, prevTrackedObject).failed()) {
            return false;
        }
        // Reached only when none of the three design checks failed; the target comparison alone
        // now decides the result.
        return checkIfTargetVersionIsNotNewer(objectTransportContext, transport, prevTransportItem, prevTrackedObject, targetTrackedObject, targetVersionComparisonResult);
    }

    public boolean checkIfB2BVersionIsCompliant(
        ObjectTransportContext objectTransportContext,
        Transport transport,
        TransportItem sourceTransportItem,
        TrackedObject sourceTrackedObject,
        TrackedObject targetTrackedObject,
        boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        if (b2bObjectValidator.validateIfActiveTransportWithOlderDesignObjectVersionExistsB2B(
                objectTransportContext, transport, sourceTransportItem, sourceTrackedObject, suppressLockedVersionWorkflowValidationsWhenPossible).failed()) {
            return false;
        }
        // Unlike the first check, this result is kept because its list of transports with a newer
        // imported version is read below.
        B2BObjectValidationResult newerVersionResult = b2bObjectValidator.validateIfTransportWithNewerDesignObjectVersionImportedExistsB2B(
            objectTransportContext, transport, sourceTransportItem, sourceTrackedObject, suppressLockedVersionWorkflowValidationsWhenPossible);
        if (newerVersionResult.failed()) {
            return false;
        }
        // A suppressed check of an auxiliary object takes the newer imported version into the
        // archive instead of this one.
        if (!newerVersionResult.getTransportsThatHaveNewerObjectVersionImported().isEmpty()) {
            // The replacement is the last version found for the same group id and organization of
            // the source object.
            TrackedObject latestVersion = trackedObjectSearchService.getLastVersionOfObjectByGroupId(
                sourceTrackedObject.getGroupId(), sourceTrackedObject.getOrganizationId(), false);
            objectTransportContext.setB2bAuxiliaryTrackedObjectIdUsedForReplacement(latestVersion.getId());
        }
        // The negated result of the last check is the overall answer, so a not-applicable outcome
        // counts as compliant.
        return !b2bObjectValidator.validateIfTargetObjectWasNotModifiedOutsideGarravanTool(
                objectTransportContext, transport, sourceTransportItem, sourceTrackedObject, targetTrackedObject, suppressLockedVersionWorkflowValidationsWhenPossible).failed();
    }

    private boolean checkIfTargetVersionIsNotNewer(
        ObjectTransportContext objectTransportContext,
        Transport transport,
        TransportItem prevTransportItem,
        TrackedObject prevTrackedObject,
        TrackedObject targetTrackedObject,
        Integer targetVersionComparisonResult
    ) {
        // Null (no target object) and zero (equal versions) both pass. With a transported 1.0.2
        // and a target holding 1.0.3 the result is negative and the checks below run.
        if (targetVersionComparisonResult == null || targetVersionComparisonResult >= 0) {
            return true;
        }
        String message = String.format(
            "The target system has a newer version (%s) of %s than the transported one (%s)",
            targetTrackedObject.getVersion(), prevTrackedObject.getName(), prevTrackedObject.getVersion());
        // When the landscape allows older versions, the same message becomes only a warning and
        // the object is still transported.
        if (transport.getLandscape().getDeserializedAdditionalData().isAllowTransportOfOlderVersions()) {
            objectTransportContext.appendToWarningMessage(message + "; the landscape allows transports of older versions");
            return true;
        }
        // The object is marked SKIPPED rather than failed. The item gets the context's whole error
        // text, which may already hold earlier messages, and is saved so the outcome outlives the
        // in-memory process.
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.appendToErrorMessage(message);
        prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
        transportDao.updateTransportItem(prevTransportItem);
        return false;
    }
}
