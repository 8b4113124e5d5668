package com.garravan.irt.devops.pitocpimigration.exception;

import lombok.Getter;

/**
 * The additional data goes to the client with the error, so it can show what to fix.
 */
@Getter
public class MissingLinkException extends RuntimeException {

    /**
     * Transient, so it is dropped when the exception is serialized; any object, including null, is
     * accepted.
     */
    private final transient Object additionalData;

    public MissingLinkException(String message, Object additionalData) {
        super(message);
        this.additionalData = additionalData;
    }
}
