package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Options of a manual test case upload.
 */
@Getter
@Setter
@ToString
public class CreateTestcasesManuallyRequest {

    private String testCaseTitle;

    private TestCaseType testCaseType;

    private String landscapeId;

    private List<String> testObjectIds;

    // "AUTO" takes message and partner from the B2B scenario data.
    private String messageExpr;

    private String defaultAgentB2BScenarioIntegrationObjectId;

    /**
     * Both flags are primitive, so a request that leaves them out has them set to false.
     */
    private boolean suppressValidationErrorsIfPossible;

    private boolean uploadOnlyMatchingMessageGroups;
}
