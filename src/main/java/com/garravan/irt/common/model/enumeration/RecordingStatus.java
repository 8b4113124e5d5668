package com.garravan.irt.common.model.enumeration;

public enum RecordingStatus {

    // polled for messages until it has its message count
    STARTED,
    /**
     * Set once the recording holds its message count, so polling stops.
     */
    FINISHED
}
