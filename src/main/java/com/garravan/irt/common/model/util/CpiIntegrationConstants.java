/*
 * Builds the names, URLs and queue names under which copied integration objects run as tests,
 * picking a mock-data variant when the running mode is RUN_WITH_MOCK_DATA and plain test naming
 * otherwise. Queue names get an FT_ or FTM_ prefix and are cut to QUEUE_NAME_MAX_LENGTH unless
 * they hold a {{...}} placeholder, and isIrtTestPackage recognises the package names that
 * buildIrtPackageTechnicalName produces.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CpiIntegrationConstants {

    public static final String IRT_PACKAGE_DESCRIPTION = "Package contains copies of agent objects of the package %s with the replaced sender integration";
    public static final String IRT_PACKAGE_VENDOR = "Acme";
    public static final String IRT_PACKAGE_VERSION = "1.0";
    public static final String IRT_PACKAGE_TECHNICAL_NAME_PREFIX = "ZAcme";

    public static final int QUEUE_NAME_MAX_LENGTH = 80;

    /**
     * Matches a whole string holding {{, at least one character, then }}, so "FT_{{q}}" matches
     * but "FT_{{}}" does not.
     */
    public static final Pattern EXTERNALIZED_PARAMETERS_PATTERN = Pattern.compile(".*\\{\\{.+}}.*");

    public static String buildIrtPackageTechnicalName(String packageTechnicalName) {
        return IRT_PACKAGE_TECHNICAL_NAME_PREFIX + packageTechnicalName;
    }

    public static String buildIrtPackageDisplayName(String packageDisplayName) {
        return "Z_Acme|" + packageDisplayName;
    }

    public static String buildIrtTestObjectName(String technicalName, TestCaseRunningMode testCaseRunningMode) {
        // Any mode other than RUN_WITH_MOCK_DATA, including null, takes the plain prefix, because
        // equals is called on the constant.
        if (TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
            return "AcmeMock" + technicalName;
        }
        return "Acme" + technicalName;
    }

    public static String buildIrtTestObjectUrl(String irtTestObjectName, TestCaseRunningMode testCaseRunningMode) {
        if (TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
            return String.format("/irt/%s/test-with-mock-data", irtTestObjectName.toLowerCase());
        }
        return String.format("/irt/%s/test", irtTestObjectName.toLowerCase());
    }

    public static String buildIrtTestQueueName(String oldQueueName, TestCaseRunningMode testCaseRunningMode) {
        String newQueueName;
        if (TestCaseRunningMode.RUN_WITH_MOCK_DATA.equals(testCaseRunningMode)) {
            newQueueName = String.format("FTM_%s", oldQueueName);
        } else {
            newQueueName = String.format("FT_%s", oldQueueName);
        }
        // names with {{...}} placeholders are resolved later, so they are not truncated
        Matcher externalizedParametersMatcher = EXTERNALIZED_PARAMETERS_PATTERN.matcher(newQueueName);
        if (externalizedParametersMatcher.matches()) {
            return newQueueName;
        } else {
            // StringUtils.substring keeps at most 80 characters and returns null for null, so a
            // 90-character "FT_..." name loses its last 10.
            return StringUtils.substring(newQueueName, 0, QUEUE_NAME_MAX_LENGTH);
        }
    }

    public static boolean isIrtTestPackage(String packageName) {
        // The prefix test is case-sensitive, and null gives false rather than throwing.
        return packageName != null && packageName.startsWith(IRT_PACKAGE_TECHNICAL_NAME_PREFIX);
    }
}
