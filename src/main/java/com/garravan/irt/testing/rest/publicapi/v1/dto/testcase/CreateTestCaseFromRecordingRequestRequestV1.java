/*
 * One element of the list body of the from-recording-requests endpoint. It is passed to
 * RecordingTestCaseCreationService along with the current user.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Creates test cases from the messages of a finished recording request.
 */
@Data
public class CreateTestCaseFromRecordingRequestRequestV1 implements Serializable {

    private String recordingRequestId;
    private int countOfMessagesForTestCase;
    /**
     * If the body leaves out the type, test cases are created as REGRESSION.
     */
    private TestCaseType testCaseType = TestCaseType.REGRESSION;
    private List<String> testObjectIds;
    private String landscapeId;

    public CreateTestCaseFromRecordingRequestRequestV1 getSelf() {
        return this;
    }
}
