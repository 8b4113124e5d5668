// Stands in for ImportArchiveResult of the maker's Trading Partner Management client library (the result of importing an integration advisory archive).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ImportArchiveResult {

    private Value value = new Value();

    @Data
    @NoArgsConstructor
    public static class Value {

        private List<MigVersionImportResult> migs = new ArrayList<>();

        private List<MagVersionImportResult> mags = new ArrayList<>();
    }
}
