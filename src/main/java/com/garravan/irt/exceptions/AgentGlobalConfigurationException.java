/*
 * Unchecked exception built only from a message and a cause.
 */
package com.garravan.irt.exceptions;

public class AgentGlobalConfigurationException extends RuntimeException {

    public AgentGlobalConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
