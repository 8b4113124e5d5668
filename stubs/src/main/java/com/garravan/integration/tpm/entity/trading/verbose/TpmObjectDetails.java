// Stands in for TpmObjectDetails of the maker's Trading Partner Management client library (the details of one business entity).
package com.garravan.integration.tpm.entity.trading.verbose;

import com.garravan.integration.tpm.entity.AdministrativeData;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TpmObjectDetails {

    private String id;

    private String name;

    private String shortName;

    private String webURL;

    // Id of the company profile that owns a subsidiary.
    private String parentCompanyId;

    private ProfileDto profile;

    private AdministrativeData administrativeData;

    // The entity as the tenant stores it (JSON).
    private String rawPayload;
}
