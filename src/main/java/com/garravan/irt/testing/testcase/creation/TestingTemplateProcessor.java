/*
 * Creates test suites, stored as testing templates, and resolves the suite a test case creation
 * should use. createOrGetTestingTemplate looks up an existing suite by id and fails if none is
 * found. Without an id it calls createTestingTemplate, which inserts a new suite and saves a
 * creation audit entry in the same transaction.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Creates test suites (testing templates) and finds the one test cases are added to.
 */
@Component
@RequiredArgsConstructor
public class TestingTemplateProcessor {

    private final TestingTemplateDao testingTemplateDao;
    private final AuditService auditService;

    public TestingTemplate createTestingTemplate(String title, String userName, String organizationId) {
        // A blank title is rejected, so a createOrGetTestingTemplate call with neither id nor
        // title fails here.
        if (StringUtils.isBlank(title)) {
            throw new ApplicationException("Test suite title must not be empty");
        }
        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(organizationId);
        testingTemplate.setTitle(title);
        // Always inserted with batch mode off.
        testingTemplateDao.insert(testingTemplate, false);

        AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(userName, EventName.CREATED, "Test Suite was created", organizationId);
        // The audit link uses the id, so it is built after the insert.
        AuditService.addTestingTemplateLinkToAuditEntry(auditEntry, testingTemplate.getId(), testingTemplate.getTitle());
        auditService.saveInTheSameTransaction(auditEntry);
        return testingTemplate;
    }

    /**
     * An existing suite is taken by id; without an id a suite with the title is created.
     */
    public TestingTemplate createOrGetTestingTemplate(String testingTemplateId, String title, String userName, String organizationId) {
        // A blank id counts as absent and leads to creating a new suite.
        if (StringUtils.isNotBlank(testingTemplateId)) {
            TestingTemplateSearchCriteria criteria = new TestingTemplateSearchCriteria(organizationId);
            criteria.setTestingTemplateIds(List.of(testingTemplateId));
            // The criteria carry the organization and this one id; the first match is returned,
            // and no match is an error rather than a new suite.
            return testingTemplateDao.searchByCriteria(criteria, false).stream()
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Test suite with id %s was not found", testingTemplateId)));
        }
        return createTestingTemplate(title, userName, organizationId);
    }
}
