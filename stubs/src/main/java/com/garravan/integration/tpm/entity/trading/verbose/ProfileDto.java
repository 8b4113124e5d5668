// Stands in for ProfileDto of the maker's Trading Partner Management client library (the profile of a business entity).
package com.garravan.integration.tpm.entity.trading.verbose;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProfileDto {

    private Address address = new Address();

    // Set for communication partners only.
    private String partnerType;
}
