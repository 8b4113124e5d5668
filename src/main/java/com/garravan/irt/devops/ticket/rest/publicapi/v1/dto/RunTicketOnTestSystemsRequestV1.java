package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Runs the test cases of a ticket; each given test system becomes one run-on criteria, and no
 * criteria means the test cases run on their own systems.
 */
@Data
public class RunTicketOnTestSystemsRequestV1 implements Serializable {

    private List<String> testSystemIds = new ArrayList<>();
    private List<RunOnCriteria> runOnCriteriaList = new ArrayList<>();

    /**
     * Adds one criteria for each test system id that has none yet, so repeated calls and repeated
     * ids never add a duplicate. A null id list leaves the criteria as they are.
     */
    public void convertTestSystemIdsToRunOnCriteriaList() {
        if (testSystemIds == null) {
            return;
        }
        for (String testSystemId : testSystemIds) {
            // The check runs against the list as it grows, so an id given twice in testSystemIds
            // is still added only once.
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
