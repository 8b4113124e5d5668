package com.garravan.irt.monitoring.alert.exception;

/**
 * Tells the alert route to drop a request whose alert is already stored.
 */
public class AlertAlreadyExistsException extends RuntimeException {

    /**
     * The message is fixed; neither a cause nor the alert is attached.
     */
    public AlertAlreadyExistsException() {
        super("Alert already exists");
    }
}
