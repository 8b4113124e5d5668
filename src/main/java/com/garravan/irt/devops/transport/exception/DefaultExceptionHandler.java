package com.garravan.irt.devops.transport.exception;

import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * A failed object is skipped with the error; the transport goes on with the next object.
 */
@Slf4j
public class DefaultExceptionHandler {

    public void handleException(Exception exception, ObjectTransportContext objectTransportContext) {
        // The full stack trace goes to the log; the context only gets the message.
        log.error("Transport of an object failed: ", exception);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        // The message has the form "ShortClassName: message", so the error type shows even when
        // the exception has no message.
        objectTransportContext.appendToErrorMessage(ExceptionUtils.getMessage(exception));
    }
}
