// Stands in for ImportResult of the maker's Trading Partner Management client library (the import of one version).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ImportResult {

    // SUCCESS or NOT_IMPORTED.
    private String overallResult;

    private List<ImportResultDetails> details = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class ImportResultDetails {

        private String artifactName;

        private String artifact;

        private String result;

        private String messageKey;
    }
}
