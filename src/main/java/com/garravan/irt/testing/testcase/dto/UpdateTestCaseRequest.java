package com.garravan.irt.testing.testcase.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Takes the received messages of chosen test run results as the new expected messages.
 */
@Getter
@Setter
@ToString
public class UpdateTestCaseRequest {

    private String testRunId;

    private List<String> testRunResultIds;

    /**
     * Primitive, so a request that omits it reads as false.
     */
    private boolean deleteAllOldMessages;
}
