/*
 * Returns the text after the first '|' of a composite scenario ID, and throws on null or on a
 * missing separator.
 */
package com.garravan.irt.util;

public class TpmUtils {

    public static String extractTransactionIdFromSource(String compositeB2bScenarioId) {
        if (compositeB2bScenarioId == null) {
            throw new IllegalStateException("B2B Scenario source is null");
        }
        int index = compositeB2bScenarioId.indexOf('|');
        if (index < 0) {
            throw new IllegalStateException("B2B Scenario source must contain '|' character, but got: " + compositeB2bScenarioId);
        }
        // "A|B|C" yields "B|C", and "A|" yields an empty string.
        return compositeB2bScenarioId.substring(index + 1);
    }
}
