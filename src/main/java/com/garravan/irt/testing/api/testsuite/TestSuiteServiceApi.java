package com.garravan.irt.testing.api.testsuite;

import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;

/**
 * Test suite operations offered to the other parts of the program.
 */
public interface TestSuiteServiceApi {

    /**
     * Creates a testing template from the request for the given organization and user name.
     */
    TestingTemplate createTestingTemplate(CreateOrUpdateTestSuiteRequest request, String organizationId, String userName);
}
