/*
 * Unchecked exception that wraps failures in writing model objects out as JSON.
 */
package com.garravan.irt.common.model.exception;

public class DataSerializationException extends RuntimeException {

    public DataSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
