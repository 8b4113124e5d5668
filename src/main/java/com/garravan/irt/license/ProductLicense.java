/*
 * Holds a product licence's limits, its per-feature end dates and its object licenses, and checks
 * the product's own signature. The ten scalar fields and then the eight end dates are joined with
 * "|" in the fixed order of the list below, and the result goes to the shared verifier together
 * with the salt and model version. Any change to that order, or to how a field turns into text,
 * makes previously issued keys fail.
 */
package com.garravan.irt.license;

import java.security.PublicKey;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductLicense {

    private String licenseId;
    private DeploymentType deploymentType;
    private int maxNumberOfAgents;
    private int maxNumberOfSystemsWithGitIntegration;
    private int maxNumberOfSystemsForMonitoring;
    private int maxNumberOfDevelopmentTickets;
    private int maxNumberOfMigrationTickets;
    private int maxNumberOfTestingObjectLicenses;
    private int maxNumberOfDevOpsObjectLicenses;
    private int maxNumberOfMigrationObjectLicenses;
    private Date testingLicenseEndDate;
    private Date devOpsLicenseEndDate;
    private Date migrationLicenseEndDate;
    private Date piToCpiMigrationLicenseEndDate;
    private Date replicationLicenseEndDate;
    private Date monitoringLicenseEndDate;
    private Date gitIntegrationLicenseEndDate;
    private Date documentationLicenseEndDate;
    private List<ObjectLicense> objectLicenses;
    private String licenseKey;

    /**
     * The object licenses are signed each on their own, so they are not part of the product key.
     */
    public boolean validateLicenseKey(PublicKey publicKey, String salt, LicenseModelVersion licenseModelVersion) {
        // A null id or deployment type joins as the word "null", and a deployment type as its
        // constant name; the counts appear in decimal, so a limit of 5 agents adds "5".
        String signedData = String.join("|",
            String.valueOf(licenseId),
            String.valueOf(deploymentType),
            String.valueOf(maxNumberOfAgents),
            String.valueOf(maxNumberOfSystemsWithGitIntegration),
            String.valueOf(maxNumberOfSystemsForMonitoring),
            String.valueOf(maxNumberOfDevelopmentTickets),
            String.valueOf(maxNumberOfMigrationTickets),
            String.valueOf(maxNumberOfTestingObjectLicenses),
            String.valueOf(maxNumberOfDevOpsObjectLicenses),
            String.valueOf(maxNumberOfMigrationObjectLicenses),
            time(testingLicenseEndDate),
            time(devOpsLicenseEndDate),
            time(migrationLicenseEndDate),
            time(piToCpiMigrationLicenseEndDate),
            time(replicationLicenseEndDate),
            time(monitoringLicenseEndDate),
            time(gitIntegrationLicenseEndDate),
            time(documentationLicenseEndDate)
        );
        return LicenseSignatureVerifier.verify(publicKey, signedData, salt, licenseModelVersion, licenseKey);
    }

    /**
     * Dates are signed as epoch milliseconds, and a missing date as an empty string instead of
     * "null"; for example, two missing dates in a row add "||".
     */
    private static String time(Date date) {
        return date != null ? String.valueOf(date.getTime()) : "";
    }
}
