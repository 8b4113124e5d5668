package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Outcome of one object in a transport or rollback process.
 */
public enum TransportProcessStatus {
    NOT_PROCESSED,
    OBJECT_CREATED_ON_THE_TARGET_SYSTEM,
    OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM,
    OBJECT_DELETED_FROM_THE_TARGET_SYSTEM,
    /**
     * An item whose target object another item of the same process already imported.
     */
    HANDLED_BY_ANOTHER_TRANSPORT,
    SKIPPED
}
