package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.stats.TestRunStatistics;

import java.util.Map;

/**
 * Statistics of the test runs of an organization, by test run id.
 */
public interface RuntimeStatisticsServiceFacade {

    /**
     * Covers all test runs of the organization in one call.
     */
    Map<String, TestRunStatistics> getTestRunStatistics(String organizationId);
}
