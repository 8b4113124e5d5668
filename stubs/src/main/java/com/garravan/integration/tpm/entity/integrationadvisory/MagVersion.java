// Stands in for MagVersion of the maker's Trading Partner Management client library (one version of a MAG with the MIG versions it maps).
package com.garravan.integration.tpm.entity.integrationadvisory;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class MagVersion extends IntegrationAdvisoryObjectVersion {

    private String sourceMigVersionId;

    private String targetMigVersionId;

    private String baseMagVersionId;
}
