// Stands in for MagMetadata of the maker's Trading Partner Management client library (the mapping guideline used by a B2B scenario).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MagMetadata {

    private String magVersionId;

    private String magName;

    private String magVersion;
}
