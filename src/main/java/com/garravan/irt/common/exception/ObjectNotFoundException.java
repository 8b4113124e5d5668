/*
 * Unchecked application error with only a message, never retryable.
 */
package com.garravan.irt.common.exception;

public class ObjectNotFoundException extends ApplicationException {

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
