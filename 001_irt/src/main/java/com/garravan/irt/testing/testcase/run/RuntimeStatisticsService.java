package com.garravan.irt.testing.testcase.run;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Message counts of the test runs that are still running: their stored counts are written when a
 * run finishes, so until then they are counted from the results received so far.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RuntimeStatisticsService implements RuntimeStatisticsServiceFacade {

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;

    /**
     * Keyed by test run id; finished runs are not in the map and keep their stored counts.
     */
    @Override
    public Map<String, TestRunStatistics> getTestRunStatistics(String organizationId) {
        boolean batchMode = false;
        TestRunFilter testRunFilter = new TestRunFilter(organizationId);
        testRunFilter.setStatuses(List.of(TestRunStatus.UNFINISHED));
        List<TestRun> unfinishedTestRuns = testRunDao.selectByFilter(testRunFilter, batchMode);

        Map<String, TestRunStatistics> testRunIdToStatistics = new HashMap<>();
        if (unfinishedTestRuns.isEmpty()) {
            return testRunIdToStatistics;
        }
        // Comparison outcomes are only known from what the run has stored so far.
        for (TestRun testRun : unfinishedTestRuns) {
            TestRunStatistics statistics = new TestRunStatistics();
            statistics.setSuccessfulMessagesCount(testRun.getSuccessfulMessagesCount());
            statistics.setFailedMessagesCount(testRun.getFailedMessagesCount());
            testRunIdToStatistics.put(testRun.getId(), statistics);
        }

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Utils.getValuesList(unfinishedTestRuns, AbstractEntity::getId));
        for (TestRunResult testRunResult : testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode)) {
            TestRunStatistics statistics = testRunIdToStatistics.get(testRunResult.getTestRunId());
            if (statistics == null) {
                continue;
            }
            // A result is created NOT_RECEIVED for each expected message when the run starts; a
            // received message clears the status until it is compared, and one nobody expected
            // is stored without an expected message.
            if (TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
                statistics.setNotReceivedMessagesCount(statistics.getNotReceivedMessagesCount() + 1);
            } else if (testRunResult.getExpectedMessageId() == null) {
                statistics.setUnexpectedMessagesCount(statistics.getUnexpectedMessagesCount() + 1);
            } else if (testRunResult.getResultStatus() == null) {
                statistics.setNotComparedMessagesCount(statistics.getNotComparedMessagesCount() + 1);
            }
        }
        log.debug("Runtime statistics of {} unfinished test runs of organization {}", testRunIdToStatistics.size(), organizationId);
        return testRunIdToStatistics;
    }
}
