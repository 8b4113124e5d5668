/*
 * Outcome of polling one message; after handling, DOWNLOADED results are turned into SUCCESSFUL or
 * FAILED.
 */
package com.garravan.irt.testing.polling.model;

public enum MessagePollingStatus {
    DOWNLOADED,
    SUCCESSFUL,
    FAILED,
    MESSAGE_ALREADY_EXISTS,
    NO_NEED_TO_DOWNLOAD,
    NOT_READY_FOR_DOWNLOAD,
    PAYLOAD_NOT_FOUND,
    CANT_GET_PAYLOAD
}
