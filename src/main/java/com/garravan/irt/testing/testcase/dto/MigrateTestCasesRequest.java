package com.garravan.irt.testing.testcase.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Moves PI test cases to a Cloud Integration object; each PI message interface is mapped to the
 * IFlow element its messages are recorded at.
 */
@Getter
@Setter
@ToString
public class MigrateTestCasesRequest {

    private String cpiIntegrationObjectId;

    private List<String> testCaseIds;

    private String testSuiteId;

    private String testSuiteTitle;

    private boolean overrideRunStepsSelection;

    /**
     * Keyed by PI message interface key. Each value gives both the IFlow element id and the IFlow
     * technical name.
     */
    private Map<String, IFlowElement> piMessageInterfaceKeyToIFlowElement;

    @Getter
    @Setter
    @ToString
    public static class IFlowElement {

        private String iflowElementId;

        private String iflowTechnicalName;
    }
}
