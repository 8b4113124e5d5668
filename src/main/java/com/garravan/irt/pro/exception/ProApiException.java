package com.garravan.irt.pro.exception;

/**
 * A call to an API of the PI/PO system failed (HTTP error, SOAP fault, unreadable answer).
 */
public class ProApiException extends RuntimeException {

    public ProApiException(String message) {
        super(message);
    }

    public ProApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
