package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Why an object was skipped; some causes can be overridden by importing once again with the
 * validations suppressed.
 */
public enum CauseOfSkipped {
    /**
     * An object keeps its causes in a LinkedHashSet, so each cause is recorded once, in the order
     * found.
     */
    ACTIVE_TRANSPORT_WITH_OLDER_DESIGN_STATE_EXISTS,
    TRANSPORT_WITH_NEWER_DESIGN_STATE_IMPORTED_EXISTS,
    ACTIVE_B2B_TRANSPORT_WITH_OLDER_STATE_EXISTS,
    B2B_TRANSPORT_WITH_NEWER_STATE_IMPORTED_EXISTS,
    B2B_TRANSPORT_WITH_NEWER_B2B_AUXILIARY_OBJECT_STATE_IMPORTED_EXISTS,
    B2B_TARGET_VERSION_WAS_UPDATE_BY_ANOTHER_USER,
    INTEGRATION_ADVISORY_OBJECT_IMPORTABLE_UPDATE_SEVERE
}
