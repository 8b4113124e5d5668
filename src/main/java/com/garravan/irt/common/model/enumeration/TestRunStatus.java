package com.garravan.irt.common.model.enumeration;

public enum TestRunStatus {

    /**
     * The run has not finished, so it has no outcome yet.
     */
    UNFINISHED,
    // finished runs tell their outcome: failed when a message differs or came unexpected
    SUCCESSFUL,
    FAILED
}
