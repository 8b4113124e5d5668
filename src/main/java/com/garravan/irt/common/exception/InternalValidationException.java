/*
 * Unchecked application error with only a message: no cause, no extra data, never retryable.
 */
package com.garravan.irt.common.exception;

public class InternalValidationException extends ApplicationException {

    public InternalValidationException(String message) {
        super(message);
    }
}
