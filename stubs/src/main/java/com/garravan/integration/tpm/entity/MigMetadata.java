// Stands in for MigMetadata of the maker's Trading Partner Management client library (the message implementation guideline used by a B2B scenario).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MigMetadata {

    private String migVersionId;

    private String migName;

    private String migVersion;
}
