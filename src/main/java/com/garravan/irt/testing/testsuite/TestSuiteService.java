/*
 * Implements the test suite API by delegating to the testing template processor, passing only the
 * request's title along with the user name and organization id.
 */
package com.garravan.irt.testing.testsuite;

import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.testing.api.testsuite.TestSuiteServiceApi;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.testcase.creation.TestingTemplateProcessor;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TestSuiteService implements TestSuiteServiceApi {

    private final TestingTemplateProcessor testingTemplateProcessor;

    /**
     * Runs the processor's work in one transaction, which is rolled back when it throws a runtime
     * exception.
     */
    @Override
    @Transactional
    public TestingTemplate createTestingTemplate(CreateOrUpdateTestSuiteRequest request, String organizationId, String userName) {
        return testingTemplateProcessor.createTestingTemplate(request.getTitle(), userName, organizationId);
    }
}
