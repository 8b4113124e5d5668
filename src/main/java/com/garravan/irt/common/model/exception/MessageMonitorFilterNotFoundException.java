/*
 * Unchecked exception, carrying only a message, for a missing message monitor filter.
 */
package com.garravan.irt.common.model.exception;

public class MessageMonitorFilterNotFoundException extends RuntimeException {

    public MessageMonitorFilterNotFoundException(String message) {
        super(message);
    }
}
