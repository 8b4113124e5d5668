package com.garravan.irt.common.exception;

import lombok.Getter;

/**
 * Unchecked base of the program's own errors. additionalData travels to the REST client in the
 * error response.
 */
@Getter
public class ApplicationException extends RuntimeException {

    /**
     * Transient, so Java serialization of the exception leaves it out. It stays null unless a
     * subclass passes it in the protected constructor.
     */
    private final transient Object additionalData;

    /**
     * Whether repeating the failed call later may succeed (a timeout, an unavailable service).
     */
    private final boolean retryable;

    public ApplicationException(String message) {
        this(message, null, null);
    }

    public ApplicationException(String message, Throwable cause) {
        this(message, cause, null);
    }

    /**
     * The message becomes the cause's toString(), or null for a null cause.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
        this.additionalData = null;
        this.retryable = false;
    }

    public ApplicationException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.additionalData = null;
        this.retryable = retryable;
    }

    protected ApplicationException(String message, Throwable cause, Object additionalData) {
        super(message, cause);
        this.additionalData = additionalData;
        this.retryable = false;
    }
}
