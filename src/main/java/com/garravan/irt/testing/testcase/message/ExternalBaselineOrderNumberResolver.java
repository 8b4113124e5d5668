package com.garravan.irt.testing.testcase.message;

import org.apache.commons.lang3.StringUtils;

/**
 * Messages of an external baseline carry their order number in the SAP application id, as its
 * last "|"-separated part ("IRT|orders|17" gives "17"); an id without separator is the number.
 */
public final class ExternalBaselineOrderNumberResolver {

    private ExternalBaselineOrderNumberResolver() {
    }

    public static String resolveFromSapApplicationId(String sapApplicationId) {
        if (StringUtils.isBlank(sapApplicationId)) {
            return null;
        }
        String trimmed = sapApplicationId.trim();
        // With a trailing "|" the last part is blank, so null is returned, e.g. "IRT|orders|"
        // gives null.
        return trimmed.contains("|") ? StringUtils.trimToNull(StringUtils.substringAfterLast(trimmed, "|")) : trimmed;
    }
}
