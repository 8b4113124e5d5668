// Stands in for TpmBusinessEntity of the maker's Trading Partner Management client library (the metadata of a company profile, subsidiary or partner profile).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TpmBusinessEntity extends TpmObjectMetadata {

    // Id of the company profile that owns a subsidiary.
    private String parentId;

    private ArtifactProperties artifactProperties = new ArtifactProperties();

    @Data
    @NoArgsConstructor
    public static class ArtifactProperties {

        private String shortName;

        private String webURL;
    }
}
