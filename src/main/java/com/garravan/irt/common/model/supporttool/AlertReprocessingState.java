package com.garravan.irt.common.model.supporttool;

/**
 * Whether the message of an alert can still be sent to its iFlow again.
 */
public enum AlertReprocessingState {
    CAN_BE_SENT_AGAIN,
    /**
     * Once set, the message has already been sent to its iFlow again.
     */
    WAS_SENT_AGAIN
}
