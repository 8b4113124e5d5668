package com.garravan.irt.common.model.enumeration;

public enum TestRunResultStatus {

    /**
     * No message arrived to compare with the expected one.
     */
    NOT_RECEIVED,
    // the received message equals the expected one
    SUCCESSFUL,
    FAILED
}
