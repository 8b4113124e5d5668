package com.garravan.irt.testing.testcase.run.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrimTestCasesRequest {

    /**
     * Test cases to trim; each keeps as many message groups as countOfKeptMessages says.
     */
    private List<String> testCaseIds;

    // How many message groups each test case keeps.
    private int countOfKeptMessages;
}
