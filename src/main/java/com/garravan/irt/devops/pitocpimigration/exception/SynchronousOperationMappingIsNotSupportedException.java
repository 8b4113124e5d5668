/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

public class SynchronousOperationMappingIsNotSupportedException extends RuntimeException {

    public SynchronousOperationMappingIsNotSupportedException(String message) {
        super(message);
    }
}
