/*
 * Turns a lock exception from the target system into a skipped object. Both handlers build a
 * message from the package name, the artifact id where one is given, and the exception's lock
 * info. skip then logs the message as a warning, sets the object's status to SKIPPED, and appends
 * the message to the object's error message.
 */
package com.garravan.irt.devops.transport.exception;

import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;

/**
 * An artifact or package that someone is editing on the target system is locked there; it is
 * skipped with a message that tells what to unlock.
 */
@Slf4j
public class CpiEntityIsLockedExceptionHandler {

    public void handlePackageException(CpiEntityIsLockedException exception, ObjectTransportContext objectTransportContext, String packageTechnicalName) {
        skip(objectTransportContext, String.format(
            "Package %s is locked on the target system (%s). Unlock it and import once again.", packageTechnicalName, exception.getLockInfo()));
    }

    public void handleException(CpiEntityIsLockedException exception, ObjectTransportContext objectTransportContext, String packageTechnicalName, String artifactId) {
        skip(objectTransportContext, String.format(
            "Artifact %s of package %s is locked on the target system (%s). Unlock it and import once again.",
            artifactId, packageTechnicalName, exception.getLockInfo()));
    }

    /**
     * Nothing is thrown, so control returns to the caller once the object is marked as skipped.
     */
    private void skip(ObjectTransportContext objectTransportContext, String message) {
        log.warn(message);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.appendToErrorMessage(message);
    }
}
