/*
 * MyBatis mapper for test runs: lookup by id, insert, update and bulk delete, plus criteria and
 * filter searches with a count. Further reads return per test case counts and last statuses as
 * small projection rows, message groups for regression runs, and the run ids due for report
 * generation.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestRunMapper {

    TestRun getById(String testRunId);

    TestRun getByIdAndOrganizationId(String testRunId, String organizationId);

    List<TestRun> selectByAgentIdAndLeftBoundDate(String agentId, Date leftBoundDate);

    List<String> selectTestRunIdsByTestObjectIds(List<String> testObjectIds);

    List<String> selectTestSuiteRunIdsByTestRunIds(List<String> testRunIds);

    List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(List<String> testCaseIds);

    List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(List<String> testCaseIds);

    List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testRunIds);

    List<TestRun> searchByCriteria(TestRunSearchCriteria searchCriteria);

    List<TestRun> selectByFilter(TestRunFilter testRunFilter);

    /**
     * Declared as Integer, so a null result comes back as null rather than making MyBatis throw;
     * callers that unbox it must handle that.
     */
    Integer getCountOfTestRunsByFilter(TestRunFilter testRunFilter);

    /**
     * Unlike the reads keyed by id lists, this takes only two separate date bounds and an
     * organization id.
     */
    List<String> selectTestRunIdsForReportGeneration(Date rightBoundForUnfinishedRegressionTestRuns,
                                                     Date rightBoundForUnfinishedBaselineTestRuns,
                                                     String organizationId);

    int insert(TestRun testRun);

    int update(TestRun testRun);

    int deleteByIds(List<String> ids);
}
