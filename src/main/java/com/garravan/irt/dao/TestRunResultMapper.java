/*
 * MyBatis mapper for test run results: insert, update and lookup by id, criteria search, and
 * filtered paging with a count. It also counts not received results per test run, and makes bulk
 * changes keyed by message ids or test run ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestRunResultMapper {

    int insert(TestRunResult testRunResult);

    List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria testRunResultSearchCriteria);

    List<Counter> selectNotReceivedCountByTestRunIds(List<String> testRunIds);

    int update(TestRunResult testRunResult);

    int updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(List<String> messageIds);

    List<TestRunResult> selectByFilter(TestRunResultFilter testRunResultFilter);

    /**
     * Primitive long: a null count from the statement makes MyBatis throw.
     */
    long getCountByFilter(TestRunResultFilter testRunResultFilter);

    TestRunResult getById(String id);

    int deleteByTestRunIds(List<String> testRunIds);
}
