// Stands in for ImportRequest of the maker's Trading Partner Management client library (the request to import an uploaded TPM archive).
package com.garravan.integration.tpm.entity.crossactions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ImportRequest {

    // IMPORT.
    private String action;

    private String description;

    private List<TaskInputItem> taskInput = new ArrayList<>();

    private Map<String, String> taskParameters = new LinkedHashMap<>();

    @Data
    @NoArgsConstructor
    public static class TaskInputItem {

        // Id returned by the archive upload.
        private String id;

        private String uniqueId;

        private String artifactType;

        private String displayName;

        private String semanticVersion;
    }
}
