// Stands in for IntegrationAdvisoryObjectVersion of the maker's Trading Partner Management client library (one version of a MIG or MAG).
package com.garravan.integration.tpm.entity.integrationadvisory;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationAdvisoryObjectVersion {

    private TpmObjectType objectType;

    private String objectId;

    private String versionId;

    private String name;

    private String version;

    private String status;

    private String importCorrelationGroupId;

    private String importCorrelationObjectId;

    private String modifiedBy;

    private Date modifiedDate;
}
