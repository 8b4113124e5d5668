/*
 * Runs TransportValidator on a transport and writes the outcome back: each source item is
 * serialized and updated, then the transport's valid flag is set and the transport is updated. The
 * id-based entry first loads the transport with its links and passes false for
 * throwExceptionIfInvalid, so an invalid transport only yields false there. The entity-based entry
 * can end in an ApplicationException listing the errors once the writes are done. A separate check
 * rejects an operation on a transport that is inactive or not in one of three statuses.
 */
package com.garravan.irt.devops.transport.validation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportSearchService;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the transport validation and stores its outcome on the transport and its source items.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportValidationService {

    /**
     * A transport must be active and in one of these statuses for
     * validateIfItIsPossibleToPerformOperation to pass.
     */
    private static final Set<TransportStatus> STATUSES_THAT_ALLOW_OPERATIONS = Set.of(
        TransportStatus.CREATED, TransportStatus.WAITING_FOR_APPROVAL, TransportStatus.IN_PROGRESS
    );

    private final TransportValidator transportValidator;

    private final TransportDao transportDao;

    private final TransportSearchService transportSearchService;

    @Transactional
    public boolean validateTransport(String transportId, String organizationId, boolean batchMode) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportId, organizationId);
        return validateTransport(transport, false, batchMode);
    }

    /**
     * Returns whether the transport is valid; with throwExceptionIfInvalid an invalid transport
     * ends in an exception with the errors, after they were stored.
     */
    @Transactional
    public boolean validateTransport(Transport transport, boolean throwExceptionIfInvalid, boolean batchMode) {
        TransportValidationResult transportValidationResult = transportValidator.validateTransport(transport);
        // Only source items are serialized and updated here; other items are not written.
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.isSourceTransportItem()) {
                transportItem.serializeAdditionalData();
                transportDao.updateTransportItem(transportItem, batchMode);
            }
        }
        transport.setValid(transportValidationResult.isValid());
        transportDao.update(transport, batchMode);
        log.debug("Transport {} validation result: {}", transport.getTechnicalTransportId(), transportValidationResult);
        // The errors are joined one per line, e.g. errors E1 and E2 on transport T1 give
        // "Transport T1 is not valid:\nE1\nE2".
        if (!transportValidationResult.isValid() && throwExceptionIfInvalid) {
            throw new ApplicationException(String.format(
                "Transport %s is not valid:\n%s", transport.getTechnicalTransportId(), String.join("\n", transportValidationResult.getValidationErrors())));
        }
        return transportValidationResult.isValid();
    }

    public void validateIfItIsPossibleToPerformOperation(Transport transport, String operationName) {
        // Either condition rejects the operation, e.g. an active transport in any status outside
        // the set, or an inactive one in CREATED.
        if (!transport.isActive() || !STATUSES_THAT_ALLOW_OPERATIONS.contains(transport.getStatus())) {
            throw new ApplicationException(String.format(
                "Operation %s is not possible for transport %s in status %s", operationName, transport.getTechnicalTransportId(), transport.getStatus()));
        }
    }
}
