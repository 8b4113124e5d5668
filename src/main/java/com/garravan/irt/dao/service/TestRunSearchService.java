/*
 * Loads test runs and test run results from their DAOs. A single lookup throws
 * ApplicationException when nothing is found. A result comes back with its payload blob entry
 * attached when it has a payload id. The filtered run search pairs the matching list with a count
 * that is never null.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunsByFilterResponse;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunSearchService {

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public TestRun getByIdAndOrganizationId(String testRunId, String organizationId) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunId, organizationId);
        if (testRun == null) {
            throw new ApplicationException(String.format("Cannot find test run with id %s", testRunId));
        }
        return testRun;
    }

    public TestRunResult getTestRunResultWithPayloadById(String testRunResultId) {
        // Unlike the run lookup, this query does not take an organization; the result's own
        // organization id is used afterwards to scope the payload lookup.
        TestRunResult testRunResult = testRunResultDao.getById(testRunResultId, false);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }
        // A result without a payload id skips the blob query, and no payload entry is set on it
        // here.
        if (testRunResult.getPayloadId() != null) {
            testRunResult.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), testRunResult.getOrganizationId()));
        }
        return testRunResult;
    }

    public GetTestRunsByFilterResponse getTestRunsByFilter(TestRunFilter testRunFilter) {
        List<TestRun> testRuns = testRunDao.selectByFilter(testRunFilter, false);
        Integer totalCount = testRunDao.getCountOfTestRunsByFilter(testRunFilter, false);
        // A null count from the DAO is reported as 0. The conditional has type int, so totalCount
        // is unboxed only when it is not null.
        return new GetTestRunsByFilterResponse(testRuns, totalCount == null ? 0 : totalCount);
    }
}
