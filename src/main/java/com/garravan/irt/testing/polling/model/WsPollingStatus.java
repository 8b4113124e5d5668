/*
 * States of a polling request; the helper treats both skip variants alike.
 */
package com.garravan.irt.testing.polling.model;

public enum WsPollingStatus {
    IN_PROGRESS,
    COMPLETED,
    NEED_TO_CANCEL,
    CANCELED,
    SKIPPED,
    SKIPPED_AS_DUPLICATE,
    ERROR;

    /**
     * A null status gives false.
     */
    public static boolean isSkippedOrSkippedAsDuplicate(WsPollingStatus status) {
        return SKIPPED == status || SKIPPED_AS_DUPLICATE == status;
    }
}
