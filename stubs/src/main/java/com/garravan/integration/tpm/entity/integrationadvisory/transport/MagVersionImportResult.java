// Stands in for MagVersionImportResult of the maker's Trading Partner Management client library (the import of one MAG version).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MagVersionImportResult extends IntegrationAdvisoryObjectImportResult {
}
