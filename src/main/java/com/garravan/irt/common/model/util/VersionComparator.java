package com.garravan.irt.common.model.util;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares dotted versions such as "1.0.10" part by part, numerically where both parts are
 * numbers, so "1.0.9" is lower than "1.0.10".
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * False when either version is missing, as nothing can be said about them.
     */
    public static boolean isNewVersionLower(String newVersion, String lastVersion) {
        if (StringUtils.isBlank(newVersion) || StringUtils.isBlank(lastVersion)) {
            return false;
        }
        return compare(newVersion, lastVersion) < 0;
    }

    private static int compare(String version1, String version2) {
        // Dots, hyphens and underscores all separate parts, so "1.0-2" and "1.0.2" compare equal.
        String[] parts1 = version1.trim().split("[.\\-_]");
        String[] parts2 = version2.trim().split("[.\\-_]");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // A missing part counts as 0, so "1.0" equals "1.0.0".
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result;
            // BigInteger, so numeric parts longer than a long still compare by value. isNumeric
            // accepts digits only.
            if (StringUtils.isNumeric(part1) && StringUtils.isNumeric(part2)) {
                result = new BigInteger(part1).compareTo(new BigInteger(part2));
            } else {
                // Otherwise case-sensitive character order decides, e.g. "rc1" is lower than
                // "rc2".
                result = part1.compareTo(part2);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
