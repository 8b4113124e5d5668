// Stands in for CheckResult of the maker's Trading Partner Management client library (the consistency check of one imported version).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CheckResult {

    // IMPORTABLE_NEW, IMPORTABLE_UPDATE or IMPORTABLE_UPDATE_SEVERE.
    private String overallResult;

    // OK or SEVERE_WARNING.
    private String overallStatus;

    private List<CheckResultDetails> details = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class CheckResultDetails {

        private String artifactName;

        private String artifact;

        private String result;

        private String messageKey;
    }
}
