/*
 * Reads testing template runs, which the error messages call test suite runs. Searches and lookups
 * by id go straight to the template run DAO. Fetching the latest run of a template also loads that
 * run's test runs through the test run DAO, using criteria limited to the one run id. Missing rows
 * throw ApplicationException unless the caller asks for null.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestingTemplateRunSearchService {

    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestRunDao testRunDao;

    public List<TestingTemplateRun> getTestingTemplateRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria, boolean batchMode) {
        // The criteria and batch flag are passed through unchanged; no not-found handling is done
        // here.
        return testingTemplateRunDao.searchByCriteria(testingTemplateRunSearchCriteria, batchMode);
    }

    public TestingTemplateRun getTestingSuiteRunByTestingSuiteRunId(String testingTemplateRunId, String organizationId) {
        // Batch mode is fixed to false for this lookup.
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId, false);
        if (testingTemplateRun == null) {
            throw new ApplicationException(String.format("Cannot find test suite run with id %s", testingTemplateRunId));
        }
        return testingTemplateRun;
    }

    /**
     * The latest run of the test suite with its test runs; without returnNullIfNotFound a suite
     * that never ran is an error.
     */
    public TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId,
                                                                          String organizationId,
                                                                          boolean returnNullIfNotFound,
                                                                          boolean batchMode) {
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getLastByTestingTemplateId(testingTemplateId, organizationId, batchMode);
        // Example: with returnNullIfNotFound true and no run, both branches are skipped and null
        // is returned. With false, it throws before any test run query is made.
        if (testingTemplateRun == null && !returnNullIfNotFound) {
            throw new ApplicationException(String.format("Test suite %s has no runs", testingTemplateId));
        }
        if (testingTemplateRun != null) {
            // The criteria hold the organization and the single run id. The list found replaces
            // whatever test runs the object held before.
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
            testRunSearchCriteria.setTestingTemplateRunIds(List.of(testingTemplateRun.getId()));
            testingTemplateRun.setTestRuns(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        }
        return testingTemplateRun;
    }
}
