// Stands in for IntegrationAdvisoryObject of the maker's Trading Partner Management client library (the latest version of a MIG or MAG).
package com.garravan.integration.tpm.entity.integrationadvisory;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class IntegrationAdvisoryObject extends TpmObjectMetadata {

    private String versionId;

    private String status;

    private String importCorrelationGroupId;

    private String importCorrelationObjectId;
}
