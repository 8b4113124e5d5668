// Stands in for IntegrationAdvisoryObjectImportResult of the maker's Trading Partner Management client library (the check and import of one MIG or MAG version).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationAdvisoryObjectImportResult {

    private String name;

    private String versionId;

    private String importCorrelationObjectId;

    private CheckResult checkResult;

    private ImportResult importResult;
}
