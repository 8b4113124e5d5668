package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.dto.ActiveTransportWithOlderObjectVersionResult;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.CauseOfSkipped;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.devops.TransportWorkflow.LOCKED_VERSION;
import static com.garravan.irt.common.util.CommonConstants.DATE_FORMAT_FOR_TRACES;

/**
 * Version checks for TPM objects under the LOCKED_VERSION workflow. Each check has three outcomes:
 * skipped item (false, false), passed or suppressed (false, true), and check not applicable (true,
 * false).
 */
@Service
@RequiredArgsConstructor
public class B2BObjectValidator {

    private final TransportDao transportDao;

    B2BObjectValidationResult validateIfActiveTransportWithOlderDesignObjectVersionExistsB2B(ObjectTransportContext objectTransportContext,
                                                                                             Transport transport,
                                                                                             TransportItem sourceTransportItem,
                                                                                             TrackedObject sourceTrackedObject,
                                                                                             boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        // Applies only to the LOCKED_VERSION workflow and to TPM types outside the integration
        // advisory set. Every other object gets the not-applicable result.
        if (transport.getLandscape().getTransportWorkflow() == LOCKED_VERSION &&
            TrackedObjectType.getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes().contains(sourceTrackedObject.getObjectType())
        ) {
            // The lookup is keyed by source agent id, not landscape id as in the design checks. It
            // finds other active transports of the same object group changed before this object's
            // last change date.
            List<ActiveTransportWithOlderObjectVersionResult> activeTransportsInfoWithOlderObjectVersions = transportDao.getActiveTransportsWithOlderObjectVersionWithSameAgentId(
                objectTransportContext.getSourceAgentId(),
                transport.getGroupId(),
                sourceTrackedObject.getGroupId(),
                sourceTrackedObject.getLastChangeDate()
            );

            // No older active transport counts as a pass. It returns the same result as the
            // suppressed branch below.
            if (activeTransportsInfoWithOlderObjectVersions.isEmpty()) {
                return new B2BObjectValidationResult(false, true);
            }

            String rootCause =
                "Active transport(s) were found with older object versions (than current revision %d that was changed on %s at %s): [%s]".formatted(
                    sourceTrackedObject.getRevision(),
                    sourceTrackedObject.getDeserializedAdditionalData().getSystemId(),
                    DATE_FORMAT_FOR_TRACES.format(sourceTrackedObject.getLastChangeDate()),
                    activeTransportsInfoWithOlderObjectVersions.stream().map(item -> "%s (object revision: %d, changed at %s)".formatted(
                        item.getTechnicalTransportId(),
                        item.getTrackedObjectRevision(),
                        DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())
                    )).collect(Collectors.joining(", "))
                );

            // This landscape-level flag only matters for auxiliary TPM types. The caller's flag
            // alone suppresses any type covered by this check.
            boolean suppressWarningsForAuxiliaryB2BObjects = transport.getLandscape().getDeserializedAdditionalData().isSuppressWarningsForAuxiliaryB2BObjects();

            // When suppressed, the item is not skipped and no error is stored. The cause is only
            // added as a warning.
            if (suppressLockedVersionWorkflowValidationsWhenPossible ||
                (suppressWarningsForAuxiliaryB2BObjects && TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(sourceTrackedObject.getObjectType()))) {
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);

                return new B2BObjectValidationResult(false, true);
            }

            String errorMessage = "%s. You can suppress this exception by selecting import once again, note that this will prevent import of the found active and pending transports above.".formatted(
                rootCause
            );

            // Status, skip cause and error message are set together. This lets the item show up as
            // skipped with a specific reason.
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.ACTIVE_B2B_TRANSPORT_WITH_OLDER_STATE_EXISTS);
            objectTransportContext.appendToErrorMessage(errorMessage);

            // The item stores the whole accumulated error text from the context, not just this
            // message. Earlier checks' errors are persisted along with it.
            sourceTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            // The failure is written to the transport item immediately. A skip is therefore
            // recorded even if the caller stops processing afterwards.
            transportDao.updateTransportItem(sourceTransportItem);
            return new B2BObjectValidationResult(false, false);
        }
        return new B2BObjectValidationResult(true, false);
    }

    B2BObjectValidationResult validateIfTransportWithNewerDesignObjectVersionImportedExistsB2B(ObjectTransportContext objectTransportContext,
                                                                                               Transport transport,
                                                                                               TransportItem sourceTransportItem,
                                                                                               TrackedObject sourceTrackedObject,
                                                                                               boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // The type is read once because it drives the scope check, the suppression rule, the
        // message choice and the skip cause.
        TrackedObjectType trackedObjectType = sourceTrackedObject.getObjectType();

        if (transport.getLandscape().getTransportWorkflow() == LOCKED_VERSION && (TrackedObjectType.getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes().contains(trackedObjectType))) {
            List<TransportsThatHaveNewerObjectVersionImportedResult> transportsInfoThatHaveNewerObjectVersionImported =
                transportDao.getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(
                    objectTransportContext.getSourceAgentId(),
                    transport.getGroupId(),
                    sourceTrackedObject.getGroupId(),
                    sourceTrackedObject.getLastChangeDate());

            // No transport with a newer imported version counts as a pass.
            if (transportsInfoThatHaveNewerObjectVersionImported.isEmpty()) {
                return new B2BObjectValidationResult(false, true);
            }

            String rootCause = "Transport(s) were found with newer object version already imported (than current revision %d that was changed on %s at %s): [%s].".formatted(
                sourceTrackedObject.getRevision(),
                sourceTrackedObject.getDeserializedAdditionalData().getSystemId(),
                DATE_FORMAT_FOR_TRACES.format(sourceTrackedObject.getLastChangeDate()),
                transportsInfoThatHaveNewerObjectVersionImported.stream().map(item -> "%s (object revision: %d, changed at %s)".formatted(
                    item.getTechnicalTransportId(),
                    item.getTrackedObjectRevision(),
                    DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())
                )).collect(Collectors.joining(", "))
            );

            boolean suppressWarningsForAuxiliaryB2BObjects = transport.getLandscape().getDeserializedAdditionalData().isSuppressWarningsForAuxiliaryB2BObjects();

            // only auxiliary objects can be suppressed here
            if ((suppressLockedVersionWorkflowValidationsWhenPossible || suppressWarningsForAuxiliaryB2BObjects) &&
                TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType)) {
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);

                // Only this result carries the list of newer transports, so the caller can take
                // the object version from them. Every other return omits it.
                return new B2BObjectValidationResult(false, true, transportsInfoThatHaveNewerObjectVersionImported);
            }

            String warningMessage;

            // Auxiliary types get a message offering suppression on re-import. The others are told
            // to cancel the ticket, because for them this check cannot be suppressed.
            if (TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType)) {
                warningMessage = "%s%nYou can suppress this exception by selecting import once again, note that the version of the object will be taken from the newer ticket with the newer version.".formatted(
                    rootCause
                );
            } else {
                warningMessage = "%s%nCancel the current ticket %s and continue with more actual tickets or create a new ticket.".formatted(
                    rootCause,
                    transport.getTickets().get(0).getTechnicalTicketId()
                );
            }

            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            // The skip cause follows the same auxiliary test as the message, so they always agree.
            objectTransportContext.getCausesOfSkipped().add(
                TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType)
                    ? CauseOfSkipped.B2B_TRANSPORT_WITH_NEWER_B2B_AUXILIARY_OBJECT_STATE_IMPORTED_EXISTS
                    : CauseOfSkipped.B2B_TRANSPORT_WITH_NEWER_STATE_IMPORTED_EXISTS
            );
            objectTransportContext.appendToErrorMessage(warningMessage);

            sourceTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(sourceTransportItem);
            return new B2BObjectValidationResult(false, false);
        }
        return new B2BObjectValidationResult(true, false);
    }

    /**
     * Applies only to auxiliary TPM types under LOCKED_VERSION. It verifies that the target
     * object's latest state arrived through a transport.
     */
    TargetVersionValidationResult validateIfTargetObjectWasNotModifiedOutsideGarravanTool(ObjectTransportContext objectTransportContext,
                                                                                       Transport transport,
                                                                                       TransportItem sourceTransportItem,
                                                                                       TrackedObject sourceTrackedObject,
                                                                                       TrackedObject targetTrackedObject,
                                                                                       boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        // A null target object means the object does not exist on the target yet. Nothing can have
        // been modified there, so the check is not applicable.
        if (targetTrackedObject != null &&
            transport.getLandscape().getTransportWorkflow() == LOCKED_VERSION &&
            TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(sourceTrackedObject.getObjectType())
        ) {
            List<TransportItem> targetTransportItems = transportDao.getTargetTransportItemsByTrackedObjectId(targetTrackedObject.getId());

            // Any target transport item linked to this target object means a transport produced
            // its state. This counts as a pass.
            if (CollectionUtils.isNotEmpty(targetTransportItems)) {
                return new TargetVersionValidationResult(false, true);
            }

            String rootCause = "The latest version of this object is found on the target system but it doesn't belong to any Garravan transports.\n" +
                "This usually means the object was modified manually or outside of the Garravan tool." ;

            boolean suppressWarningsForAuxiliaryB2BObjects = transport.getLandscape().getDeserializedAdditionalData().isSuppressWarningsForAuxiliaryB2BObjects();

            // Either flag suppresses here. The scope test above already limits this method to
            // auxiliary types.
            if (suppressLockedVersionWorkflowValidationsWhenPossible || suppressWarningsForAuxiliaryB2BObjects) {
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);

                return new TargetVersionValidationResult(false, true);
            }

            String errorMessage = "%s. You can suppress this exception by selecting import once again, note that the target state of the object will be overwritten.".formatted(rootCause);

            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.B2B_TARGET_VERSION_WAS_UPDATE_BY_ANOTHER_USER);
            objectTransportContext.appendToErrorMessage(errorMessage);

            sourceTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(sourceTransportItem);
            return new TargetVersionValidationResult(false, false);
        }
        return new TargetVersionValidationResult(true, false);
    }
}
