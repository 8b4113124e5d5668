// Stands in for ClientIntegrationException of the maker's client library: a call to an outside system failed.
package com.garravan.integration.common.exception;

public class ClientIntegrationException extends RuntimeException {

    public ClientIntegrationException(String message) {
        super(message);
    }

    public ClientIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
