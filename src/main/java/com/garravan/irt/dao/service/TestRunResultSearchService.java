/*
 * Answers a filtered query for test run results with the matching rows and a total count. These
 * come from two DAO calls that use the same filter, both with batch mode off.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunResultsByFilterResponse;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunResultSearchService {

    private final TestRunResultDao testRunResultDao;

    public GetTestRunResultsByFilterResponse getTestRunResultsByFilter(TestRunResultFilter testRunResultFilter) {
        List<TestRunResult> testRunResults = testRunResultDao.selectByFilter(testRunResultFilter, false);
        // The count is a separate query, so it can differ from the list if rows change between the
        // two calls.
        long totalCount = testRunResultDao.getCountByFilter(testRunResultFilter, false);
        return new GetTestRunResultsByFilterResponse(testRunResults, totalCount);
    }
}
