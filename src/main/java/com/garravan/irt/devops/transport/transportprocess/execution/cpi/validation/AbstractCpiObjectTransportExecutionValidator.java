/*
 * Base of the Cloud Integration validators, holding the transport DAO that persists transport
 * items. Subclasses get three shared pieces: clearing an item's stale error message, marking an
 * object skipped when its security secret is missing, and the version comparator. Each change to a
 * transport item's error message is persisted at once through updateTransportItem.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison.ObjectVersionComparatorFactory;

import java.util.Comparator;

import lombok.extern.slf4j.Slf4j;

/**
 * What the import and rollback validators of Cloud Integration objects share.
 */
@Slf4j
public abstract class AbstractCpiObjectTransportExecutionValidator {

    protected final TransportDao transportDao;

    /**
     * Compares dotted version numbers part by part ("1.0.10" is newer than "1.0.9").
     */
    protected final Comparator<String> versionNumberComparator = ObjectVersionComparatorFactory.VERSION_NUMBER_COMPARATOR;

    protected AbstractCpiObjectTransportExecutionValidator(TransportDao transportDao) {
        this.transportDao = transportDao;
    }

    /**
     * The DAO is written only when an error message exists, so an already clear item causes no
     * update. Subclasses call this before validating, so that a message from an earlier run does
     * not linger.
     */
    protected void cleanupErrorMessageFromTransportItem(TransportItem transportItem) {
        if (transportItem.getErrorMessage() != null) {
            transportItem.setErrorMessage(null);
            transportDao.updateTransportItem(transportItem);
        }
    }

    /**
     * Security content is transported only with the secret stored in the tool; without it the
     * object is skipped.
     */
    public void handleSecurityContentCredentialAbsence(
        TransportItem targetTransportItem, ObjectTransportContext objectTransportContext, TrackedObjectType objectType, String objectName
    ) {
        // The message names the object type's title and the object name.
        String errorMessage = String.format(
            "%s %s cannot be transported because its secret is not stored in the tool. Store the credential for the source object and import once again.",
            objectType.getTitle(),
            objectName
        );
        log.debug(errorMessage);
        // The context gets the target item id, SKIPPED status and the message. The same message is
        // stored on the item and persisted. Nothing is thrown, so the caller decides whether to
        // stop.
        objectTransportContext.setTransportItemId(targetTransportItem.getId());
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.setErrorMessage(errorMessage);
        targetTransportItem.setErrorMessage(errorMessage);
        transportDao.updateTransportItem(targetTransportItem);
    }
}
