/*
 * Unchecked exception, carrying only a message, for model data that fails validation.
 */
package com.garravan.irt.common.model.exception;

public class ModelValidationException extends RuntimeException {

    public ModelValidationException(String message) {
        super(message);
    }
}
