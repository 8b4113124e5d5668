// Stands in for ImportTaskResult of the maker's Trading Partner Management client library (the state of an archive import task).
package com.garravan.integration.tpm.entity.crossactions;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ImportTaskResult {

    private String taskId;

    // NEW, IN_PROCESS, COMPLETED or FAILED.
    private String overallTaskStatus;

    // Keyed by the id of the imported agreement.
    private Map<String, LogEntry> logEntries = new LinkedHashMap<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LogEntry {

        // ACCEPTED, IN_PROGRESS, COMPLETED or FAILED.
        private String logStatus;

        private String logMessage;
    }
}
