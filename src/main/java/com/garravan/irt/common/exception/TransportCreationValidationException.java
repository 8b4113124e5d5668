/*
 * Unchecked application error with only a message, never retryable.
 */
package com.garravan.irt.common.exception;

public class TransportCreationValidationException extends ApplicationException {

    public TransportCreationValidationException(String message) {
        super(message);
    }
}
