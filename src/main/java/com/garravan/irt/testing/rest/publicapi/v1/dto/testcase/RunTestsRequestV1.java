/*
 * Body of the test run endpoint, passed to TestRunService together with the caller's organization
 * id. Every list starts empty and the run type defaults to REGRESSION.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs the given test cases; each given test system becomes one run-on criteria, and no criteria
 * means the test cases run on their own systems.
 */
@Data
public class RunTestsRequestV1 implements Serializable {

    private List<String> testCaseIds = new ArrayList<>();
    private List<String> testSystemIds = new ArrayList<>();
    private List<RunOnCriteria> runOnCriteriaList = new ArrayList<>();
    private boolean activateChangeList;
    private boolean updateChannelsWithPassword;
    private List<String> integrationObjectIdsWithPassword = new ArrayList<>();
    private TestCaseType testRunType = TestCaseType.REGRESSION;
    private boolean disableAutomaticPolling;

    /**
     * Adds one RunOnCriteria for each test system id that no criteria has yet; it expects
     * runOnCriteriaList to be non-null. Each id is checked against the list as it grows. For
     * example, ids [A, B, A] with criteria [B] give [B, A]. A second call adds nothing, and null
     * ids leave the list as it is.
     */
    public void convertTestSystemIdsToRunOnCriteriaList() {
        if (testSystemIds == null) {
            return;
        }
        for (String testSystemId : testSystemIds) {
            if (runOnCriteriaList.stream().noneMatch(criteria -> testSystemId.equals(criteria.getTestSystemId()))) {
                runOnCriteriaList.add(new RunOnCriteria(testSystemId));
            }
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RunOnCriteria implements Serializable {

        private String testSystemId;
    }
}
