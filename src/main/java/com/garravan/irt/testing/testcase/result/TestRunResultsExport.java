package com.garravan.irt.testing.testcase.result;

import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Payloads of one export batch by their file name in the archive.
 */
@Getter
@AllArgsConstructor
public class TestRunResultsExport {

    /**
     * Each map is keyed by a file name inside the export archive; inbound, expected and actual
     * payloads are kept in separate maps.
     */
    private final Map<String, BlobStoreEntry> inboundFileNameToPayload;

    private final Map<String, BlobStoreEntry> expectedFileNameToPayload;

    private final Map<String, BlobStoreEntry> actualFileNameToPayload;
}
