/*
 * Statuses a message run can end in, from failed or not sent to sent with an error.
 */
package com.garravan.irt.common.model.enumeration;

public enum MessageRunStatus {

    MESSAGE_FAILED,
    NOT_SENT,
    SENT,
    SENT_WITH_ERROR
}
