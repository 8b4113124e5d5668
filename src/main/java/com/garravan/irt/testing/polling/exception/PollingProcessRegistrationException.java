/*
 * A subtype of ApplicationException that carries only a message, so callers can catch polling
 * registration failures apart from other errors.
 */
package com.garravan.irt.testing.polling.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class PollingProcessRegistrationException extends ApplicationException {

    public PollingProcessRegistrationException(String message) {
        super(message);
    }
}
