/*
 * Declares the licence checks of the program. They cover the licence itself and object licences,
 * counts of agents, monitored systems and tickets, end dates of each licensed area, and per-object
 * licences for testing, DevOps or migration. Every check that returns void takes organizationId
 * and batchMode. The three documentation-related checks instead return a LicenseValidationResult
 * and also take a throwException flag.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ObjectLicense;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface LicenseService {

    /**
     * One of only two checks that return a boolean instead of reporting through an exception or a
     * result object.
     */
    boolean validateLicense(IrtLicense irtLicense);

    /**
     * Object licences are checked against a given licence model version.
     */
    boolean validateObjectLicenses(List<ObjectLicense> objectLicenses, LicenseModelVersion licenseModelVersion);

    void validateNumberOfAgents(int newNumberOfAgents, String organizationId, boolean batchMode);

    void validateNumberOfAgentsWithGitIntegration(int newNumberOfAgentsWithGitIntegration, String organizationId, boolean batchMode);

    /**
     * This overload takes no count; the next overload takes the number of systems for monitoring
     * explicitly.
     */
    void validateNumberOfSystemsForMonitoring(String organizationId, boolean batchMode);

    void validateNumberOfSystemsForMonitoring(int systemsForMonitoringCount, String organizationId, boolean batchMode);

    void validateNumberOfTickets(int newNumberOfTickets, TicketType ticketType, String organizationId, boolean batchMode);

    void validateTestingLicenseEndDate(String organizationId, boolean batchMode);

    void validateTestingOrPiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode);

    void validatePiToCpiMigrationLicenseEndDate(String organizationId, boolean batchMode);

    /**
     * Recording creation is checked for a set of platforms at once.
     */
    void validateRecordingCreation(String organizationId, Set<Platform> platforms, boolean batchMode);

    void validateTestCaseRunning(String organizationId, Set<Platform> platforms, boolean batchMode);

    /**
     * Unlike validateTestCaseRunning, this check receives the test cases themselves rather than
     * their platforms.
     */
    void validateParticularTestCasesRunning(String organizationId, List<TestCase> testCases, boolean batchMode);

    void validateDevOpsLicenseEndDate(String organizationId, boolean batchMode);

    void validateReplicationLicenseEndDate(String organizationId, boolean batchMode);

    void validateMigrationLicenseEndDate(String organizationId, boolean batchMode);

    void validateMonitoringLicenseEndDate(String organizationId, boolean batchMode);

    void validateGitIntegrationLicenseEndDate(String organizationId, boolean batchMode);

    /**
     * The documentation checks are the only ones with both a result object and a throwException
     * flag.
     */
    LicenseValidationResult validateDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode);

    LicenseValidationResult validatePiToCpiMigrationOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode);

    LicenseValidationResult validateDevOpsOrDocumentationLicenseEndDate(String organizationId, boolean throwException, boolean batchMode);

    /**
     * Testing object licences can be checked from test cases, or from object ids within a
     * landscape with the next overload.
     */
    void validateTestingObjectLicense(List<TestCase> testCases, String organizationId, boolean batchMode);

    void validateTestingObjectLicense(List<String> objectIds, String landscapeId, String organizationId, boolean batchMode);

    /**
     * Same check as validateDevOpsOrMigrationObjectLicense, but it receives object ids instead of
     * tracked objects that are already loaded; the ticket type is passed as well.
     */
    void validateDevOpsOrMigrationObjectLicenseByObjectIds(List<String> sourceObjectIds, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode);

    void validateDevOpsOrMigrationObjectLicense(List<TrackedObject> sourceTrackedObjects, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode);

    /**
     * Takes both the missing licence items and the tracked objects without a licence, and returns
     * a list of strings.
     */
    List<String> getNotLicensedObjects(Collection<MissingObjectLicenseItem> missingObjectLicenseItems, Collection<TrackedObject> notLicensedTrackedObjects);
}
