package com.garravan.irt.common.model.testcaserunning;

import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;

/**
 * A test case runs with the data of the real receivers or with their answers mocked.
 */
public enum TestCaseRunningMode {
    RUN_WITH_NORMAL_DATA,
    RUN_WITH_MOCK_DATA;

    /**
     * The test configuration of the tested object decides; the comparison settings do not change
     * the mode.
     */
    public static TestCaseRunningMode determineTestCaseRunningMode(ComparisonSettings comparisonSettings, IntegrationObject.TestConfiguration testConfiguration) {
        // A null test configuration, or one without the mock flag, runs with normal data.
        return testConfiguration != null && testConfiguration.isTestWithMockData() ? RUN_WITH_MOCK_DATA : RUN_WITH_NORMAL_DATA;
    }
}
