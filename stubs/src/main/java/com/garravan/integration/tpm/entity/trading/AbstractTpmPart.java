// Stands in for AbstractTpmPart of the maker's Trading Partner Management client library (the common fields of the parts of a business entity).
package com.garravan.integration.tpm.entity.trading;

import com.garravan.integration.tpm.entity.AdministrativeData;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public abstract class AbstractTpmPart {

    private String id;

    private AdministrativeData administrativeData;

    // The part as the tenant stores it (JSON).
    private String rawPayload;
}
