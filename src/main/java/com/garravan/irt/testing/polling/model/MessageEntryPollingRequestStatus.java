/*
 * States a polled root message entry can reach, including why it was rejected.
 */
package com.garravan.irt.testing.polling.model;

public enum MessageEntryPollingRequestStatus {
    IN_PROGRESS,
    ATTACHED,
    COMPLETED,
    FAILED,
    NOT_SUITABLE_FOR_RECORDING_REQUESTS,
    NOT_SUITABLE_FOR_TEST_RUNS,
    NOT_SUITABLE_FOR_THIS_TEST_RUN
}
