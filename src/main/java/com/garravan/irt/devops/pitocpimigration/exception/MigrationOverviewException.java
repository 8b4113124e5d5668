package com.garravan.irt.devops.pitocpimigration.exception;

import lombok.Getter;

/**
 * Raised while the overview is built; it carries no additional data for the client.
 */
@Getter
public class MigrationOverviewException extends RuntimeException {

    /**
     * Always null, as no constructor sets it.
     */
    private final transient Object additionalData;

    public MigrationOverviewException(String message) {
        super(message);
        this.additionalData = null;
    }
}
