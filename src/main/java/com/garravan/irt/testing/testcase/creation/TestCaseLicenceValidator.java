package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.service.LicenseService;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Test cases may be created only with a valid testing licence for the platform they are recorded
 * on; migrated PI test cases are covered by the PI to Cloud Integration migration licence too.
 */
@Component
@RequiredArgsConstructor
public class TestCaseLicenceValidator {

    private final LicenseService licenseService;

    public void validateLicenseForTestCaseCreation(Platform platform, boolean migratedFromProToCpi, String organizationId, boolean batchMode) {
        // A migrated test case passes with either the testing licence or the migration licence.
        // Any other test case needs the testing licence.
        if (migratedFromProToCpi) {
            licenseService.validateTestingOrPiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        } else {
            licenseService.validateTestingLicenseEndDate(organizationId, batchMode);
        }
        // This check runs in both cases and covers only the agent's platform.
        licenseService.validateTestCaseRunning(organizationId, Set.of(platform), batchMode);
    }
}
