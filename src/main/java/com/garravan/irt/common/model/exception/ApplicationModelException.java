/*
 * Unchecked exception for model errors, built with a message and optionally an underlying cause.
 */
package com.garravan.irt.common.model.exception;

public class ApplicationModelException extends RuntimeException {

    public ApplicationModelException(String message) {
        super(message);
    }

    public ApplicationModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
