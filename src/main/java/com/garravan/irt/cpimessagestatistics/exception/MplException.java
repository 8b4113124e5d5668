/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.garravan.irt.cpimessagestatistics.exception;

public class MplException extends RuntimeException {

    public MplException(String message) {
        super(message);
    }
}
