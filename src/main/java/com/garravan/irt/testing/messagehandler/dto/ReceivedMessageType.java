package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.RecordingRequest;

public enum ReceivedMessageType {
    RECORDED_MESSAGE,
    /**
     * Only TESTING_RESULT is stored as a test run result by ProMessageHandler; the baseline type
     * takes the recorded message path there.
     */
    TESTING_RESULT,
    BASELINE_TESTCASE_TESTING_RESULT;

    /**
     * A recording request started by a baseline test run records its messages as results of that
     * run.
     */
    public static ReceivedMessageType resolveType(RecordingRequest recordingRequest) {
        // Any test run id on the request selects the baseline type, whatever the rest of the
        // request holds.
        return recordingRequest.getTestRunId() != null ? BASELINE_TESTCASE_TESTING_RESULT : RECORDED_MESSAGE;
    }
}
