/*
 * Reads test cases for one organization through the test case DAO and attaches related integration
 * objects by calling the integration object search service. Lookup by id throws
 * ApplicationException when nothing matches, so it never returns null. The linked-objects lookup
 * gives an empty list when no links exist. The filter search returns the matching rows together
 * with a total count taken from a second query.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.testingtool.dto.GetTestCasesByFilterResponse;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseSearchService {

    private final TestCaseDao testCaseDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * The test case with the integration object it was recorded on; its recorded messages are not loaded.
     */
    public TestCase getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode) {
        // The organization id is part of the lookup, so an id that belongs to another organization
        // counts as not found and reaches the exception below.
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case with id %s", testCaseId));
        }
        // The agent object is loaded in a second query with the same organization and batch mode.
        // This runs after the null check, so getAgentObjectId is never called on a missing case.
        testCase.setAgentObject(integrationObjectSearchService.getIntegrationObjectById(testCase.getAgentObjectId(), organizationId, batchMode));
        return testCase;
    }

    public List<IntegrationObject> getLinkedTestObjects(String testCaseId, String organizationId) {
        Set<String> testObjectIds = testCaseDao.selectTestObjectIdsByTestCaseIdAndOrganizationId(testCaseId, organizationId);
        // A case with no linked test objects gets a new, mutable empty list and makes no second
        // query.
        if (testObjectIds.isEmpty()) {
            return new ArrayList<>();
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        // The ids come from a Set, so each linked object id is passed once.
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(testObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);
        return integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
    }

    public GetTestCasesByFilterResponse getTestCasesByFilter(TestCaseFilter testCaseFilter) {
        List<TestCase> testCases = testCaseDao.selectByFilter(testCaseFilter, false);
        // Rows and total come from two separate queries on the same filter, so a write between
        // them can make the count disagree with the list.
        long totalCount = testCaseDao.getCountByFilter(testCaseFilter, false);
        return new GetTestCasesByFilterResponse(testCases, totalCount);
    }
}
