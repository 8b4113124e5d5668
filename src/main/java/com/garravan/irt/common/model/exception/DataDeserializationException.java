/*
 * Unchecked exception that wraps failures in turning stored JSON back into model objects.
 */
package com.garravan.irt.common.model.exception;

public class DataDeserializationException extends RuntimeException {

    public DataDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
