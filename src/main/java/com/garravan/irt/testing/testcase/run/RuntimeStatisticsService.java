package com.garravan.irt.testing.testcase.run;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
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
        // With no unfinished runs the empty map is returned, and the results query is never run
        // with an empty id list.
        if (unfinishedTestRuns.isEmpty()) {
            return testRunIdToStatistics;
        }
        // Every unfinished run gets an entry before results are read, so a run that has received
        // nothing yet still appears, with empty counts.
        for (TestRun testRun : unfinishedTestRuns) {
            testRunIdToStatistics.put(testRun.getId(), new TestRunStatistics());
        }

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setTestRunIds(Utils.getValuesList(unfinishedTestRuns, AbstractEntity::getId));
        // All results of all unfinished runs are read in one query and spread over the runs by
        // test run id.
        for (TestRunResult testRunResult : testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode)) {
            TestRunStatistics statistics = testRunIdToStatistics.get(testRunResult.getTestRunId());
            // A result whose test run is not in the map is ignored rather than creating a new
            // entry.
            if (statistics != null) {
                statistics.count(testRunResult);
            }
        }
        log.debug("Runtime statistics of {} unfinished test runs of organization {}", testRunIdToStatistics.size(), organizationId);
        return testRunIdToStatistics;
    }
}
