/*
 * Checks a B2B object before import. It clears the source item's earlier error message, points the
 * context at the target item, and returns the VersionValidator's decision unchanged.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version.VersionValidator;

import org.springframework.stereotype.Service;

/**
 * Checks a B2B (TPM) object before the agreements archive is imported.
 */
@Service
public class B2BImportExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    private final VersionValidator versionValidator;

    public B2BImportExecutionValidator(TransportDao transportDao, VersionValidator versionValidator) {
        super(transportDao);
        this.versionValidator = versionValidator;
    }

    /**
     * True means the import may go ahead; whatever VersionValidator records when it returns false
     * is left to it.
     */
    public boolean validateIfItIsPossibleToPerformImport(
        ObjectTransportContext objectTransportContext,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        TrackedObject sourceTrackedObject,
        TrackedObject targetTrackedObject,
        Transport transport,
        boolean suppressValidationWhenPossible
    ) {
        // The error message is cleared on the source item, not on the target item.
        cleanupErrorMessageFromTransportItem(sourceTransportItem);
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        // The suppress flag is passed through, so VersionValidator alone decides which checks it
        // may skip.
        return versionValidator.checkIfB2BVersionIsCompliant(
            objectTransportContext, transport, sourceTransportItem, sourceTrackedObject, targetTrackedObject, suppressValidationWhenPossible);
    }
}
