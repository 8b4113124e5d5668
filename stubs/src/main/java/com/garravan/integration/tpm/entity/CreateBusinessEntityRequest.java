// Stands in for CreateBusinessEntityRequest of the maker's Trading Partner Management client library (the request to create a partner profile or subsidiary).
package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.entity.trading.verbose.ProfileDto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateBusinessEntityRequest {

    // TRADING_PARTNER, COMMUNICATION_PARTNER or SUBSIDIARY.
    private String artifactType;

    private String name;

    private String shortName;

    private String webURL;

    private ProfileDto profile = new ProfileDto();

    public CreateBusinessEntityRequest(String artifactType) {
        this.artifactType = artifactType;
    }
}
