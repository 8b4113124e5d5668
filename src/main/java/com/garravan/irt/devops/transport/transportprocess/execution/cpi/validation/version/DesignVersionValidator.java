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
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.model.devops.TransportWorkflow.LATEST_VERSION;
import static com.garravan.irt.common.model.devops.TransportWorkflow.LOCKED_VERSION;
import static com.garravan.irt.common.util.CommonConstants.DATE_FORMAT_FOR_TRACES;

/**
 * Version checks for CPI runtime artifacts, plus the LATEST_VERSION freshness check. These use the
 * same three-way result pattern as the B2B checks.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class DesignVersionValidator {

    /**
     * Shown in messages in place of a version that is null, empty or whitespace-only.
     */
    private static final String NO_VERSION_NUMBER_LABEL = "<no version number>";

    private final TransportDao transportDao;

    DesignVersionValidationResult validateIfActiveTransportWithOlderDesignObjectVersionExists(ObjectTransportContext objectTransportContext,
                                                                                              Transport transport,
                                                                                              TransportItem prevTransportItem,
                                                                                              TrackedObject prevTrackedObject,
                                                                                              boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // Only CPI runtime artifact types under LOCKED_VERSION are checked. Unlike the B2B
        // variant, the lookup is scoped by landscape id rather than agent id.
        if (transport.getLandscape().getTransportWorkflow() == LOCKED_VERSION && TrackedObjectType.getCpiRuntimeArtifactTypes().contains(prevTrackedObject.getObjectType())) {

            List<ActiveTransportWithOlderObjectVersionResult> activeTransportsInfoWithOlderObjectVersions = transportDao.getActiveTransportsWithOlderObjectVersion(
                transport.getLandscapeId(),
                transport.getGroupId(),
                prevTrackedObject.getGroupId(),
                prevTrackedObject.getLastChangeDate());

            if (activeTransportsInfoWithOlderObjectVersions.isEmpty()) {
                return new DesignVersionValidationResult(false, true);
            }

            // Versions are free text and may be blank. Both the current and the listed versions go
            // through defaultIfBlank so the message never shows an empty or "null" value.
            String rootCause =
                "Active transport(s) were found with older design object versions (than current version %s that changed on %s): [%s]".formatted(
                    StringUtils.defaultIfBlank(prevTrackedObject.getVersion(), NO_VERSION_NUMBER_LABEL),
                    DATE_FORMAT_FOR_TRACES.format(prevTrackedObject.getLastChangeDate()),
                    activeTransportsInfoWithOlderObjectVersions.stream().map(item -> "%s (object version: %s, changed on %s)".formatted(
                        item.getTechnicalTransportId(),
                        StringUtils.defaultIfBlank(item.getTrackedObjectVersion(), NO_VERSION_NUMBER_LABEL),
                        DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())
                    )).collect(Collectors.joining(", "))
                );

            // Only the caller's flag can suppress this check. The landscape's auxiliary-object
            // setting plays no part for runtime artifacts.
            if (suppressLockedVersionWorkflowValidationsWhenPossible) {
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);

                return new DesignVersionValidationResult(false, true);
            }

            String errorMessage = "%s. You can suppress that error during one more import attempt but then import will not be possible for found active transports above.".formatted(
                rootCause
            );

            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.ACTIVE_TRANSPORT_WITH_OLDER_DESIGN_STATE_EXISTS);
            objectTransportContext.appendToErrorMessage(errorMessage);

            // Persists the full accumulated error text of the context on the previous-stage item.
            prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(prevTransportItem);
            return new DesignVersionValidationResult(false, false);
        }
        return new DesignVersionValidationResult(true, false);
    }

    /**
     * This check takes no suppression flag. A newer imported version always skips the item.
     */
    DesignVersionValidationResult validateIfTransportWithNewerDesignObjectVersionImportedExists(ObjectTransportContext objectTransportContext,
                                                                                                Transport transport,
                                                                                                TransportItem prevTransportItem,
                                                                                                TrackedObject prevTrackedObject
    ) {

        if (transport.getLandscape().getTransportWorkflow() == LOCKED_VERSION && TrackedObjectType.getCpiRuntimeArtifactTypes().contains(prevTrackedObject.getObjectType())) {
            List<TransportsThatHaveNewerObjectVersionImportedResult> transportsInfoThatHaveNewerObjectVersionImported =
                transportDao.getTransportsThatHaveNewerObjectVersionImported(
                    transport.getLandscapeId(),
                    transport.getGroupId(),
                    prevTrackedObject.getGroupId(),
                    prevTrackedObject.getLastChangeDate());

            if (transportsInfoThatHaveNewerObjectVersionImported.isEmpty()) {
                return new DesignVersionValidationResult(false, true);
            }
            String errorMessage = "Transport(s) were found with newer design object version imported (than current version %s that changed on %s): [%s].%nCancel the current ticket %s and continue with more actual tickets or create the new one if needs.".formatted(
                StringUtils.defaultIfBlank(prevTrackedObject.getVersion(), NO_VERSION_NUMBER_LABEL),
                DATE_FORMAT_FOR_TRACES.format(prevTrackedObject.getLastChangeDate()),
                transportsInfoThatHaveNewerObjectVersionImported.stream().map(item -> "%s (object version: %s, changed on %s)".formatted(
                    item.getTechnicalTransportId(),
                    StringUtils.defaultIfBlank(item.getTrackedObjectVersion(), NO_VERSION_NUMBER_LABEL),
                    DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())
                )).collect(Collectors.joining(", ")),
                transport.getTickets().get(0).getTechnicalTicketId());

            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.TRANSPORT_WITH_NEWER_DESIGN_STATE_IMPORTED_EXISTS);
            objectTransportContext.appendToErrorMessage(errorMessage);

            prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(prevTransportItem);
            return new DesignVersionValidationResult(false, false);
        }
        return new DesignVersionValidationResult(true, false);
    }

    /**
     * Applies only to the LATEST_VERSION workflow. It skips the item when the source object has
     * changed again since the tracked version.
     */
    DesignVersionValidationResult validateIfDesignVersionLatest(ObjectTransportContext objectTransportContext,
                                                                Transport transport,
                                                                TransportItem prevTransportItem,
                                                                TransportItem targetTransportItem,
                                                                TrackedObject prevTrackedObject
    ) {
        if (transport.getLandscape().getTransportWorkflow() != LATEST_VERSION) {
            return new DesignVersionValidationResult(true, false);
        }

        // A null next-version id means no newer version is recorded, so the tracked version is
        // still the latest.
        if (prevTrackedObject.getNextVersionId() == null) {
            return new DesignVersionValidationResult(false, true);
        }

        // Once a newer version exists, the skip is unconditional. No flag suppresses it.
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);

        String errorMessage;

        // TPM types get a message naming the object and suggesting the locked workflow. All other
        // types get the stage-transition message below.
        if (TrackedObjectType.getTpmObjectTypesWithoutIntegrationAdvisoryObjectTypes().contains(prevTrackedObject.getObjectType())) {
            errorMessage = String.format(
                "Object %s has been changed on source system %s (%s). This landscape is configured with the 'Latest version' workflow. If you want to transport exactly the version linked in the ticket, consider 'Locked version' transports workflow. "
                    + " Go to Composite Landscape page and check details about the 'Locked version' transports workflow.",
                prevTrackedObject.getDisplayedName(),
                prevTransportItem.getLandscapeItem().getSystemDescription(),
                prevTransportItem.getLandscapeItem().getAgentSystemId()
            );
        } else {
            // Seven placeholders map to seven arguments. The source system appears twice: once as
            // where the change happened and once as the start of the transition. The last argument
            // is empty unless the landscape belongs to a composite landscape.
            errorMessage = String.format(
                "Object has been changed on source system %s (%s) for current transition %s (%s) -> %s (%s). Transport is skipped for security reasons," +
                    " otherwise, it leads to undesirable behavior when, for example, some persisted state is transported from QA to PROD, but it doesn't exist anymore on QA." +
                    " Use additional virtual landscape items to persist intermediate state on CPI system as intermediate step to avoid such problem.%s",
                prevTransportItem.getLandscapeItem().getSystemDescription(),
                prevTransportItem.getLandscapeItem().getAgentSystemId(),
                prevTransportItem.getLandscapeItem().getSystemDescription(),
                prevTransportItem.getLandscapeItem().getAgentSystemId(),
                targetTransportItem.getLandscapeItem().getSystemDescription(),
                targetTransportItem.getLandscapeItem().getAgentSystemId(),
                transport.getLandscape().getCompositeLandscapeId() != null
                    ? " If you want to transport exactly the version linked in the ticket, consider 'Locked version' transports workflow. "
                    + " Go to Composite Landscape page and check details about the 'Locked version' transports workflow"
                    : ""
            );
        }

        objectTransportContext.appendToErrorMessage(errorMessage);

        prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
        transportDao.updateTransportItem(prevTransportItem);
        return new DesignVersionValidationResult(false, false);
    }
}
