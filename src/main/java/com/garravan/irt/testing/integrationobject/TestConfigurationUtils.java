package com.garravan.irt.testing.integrationobject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class TestConfigurationUtils {

    private TestConfigurationUtils() {
    }

    /**
     * Expressions of a test configuration are kept in one text, separated by line breaks or
     * semicolons; blank entries are dropped and the rest trimmed.
     */
    public static List<String> splitExpressions(String expressions) {
        if (StringUtils.isBlank(expressions)) {
            return Collections.emptyList();
        }
        // Runs of separators count as one, so "a; b;\n\nc" gives [a, b, c]. The returned list is
        // unmodifiable, and so is the empty one.
        return Arrays.stream(expressions.split("[;\\r\\n]+"))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .toList();
    }
}
