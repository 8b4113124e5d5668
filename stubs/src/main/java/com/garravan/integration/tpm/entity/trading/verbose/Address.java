// Stands in for Address of the maker's Trading Partner Management client library (the address of a business entity).
package com.garravan.integration.tpm.entity.trading.verbose;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Address {

    private String countryCode;

    private String cityName;

    private String poBox;

    private String poBoxPostalCode;

    private String streetName;

    private String houseNumber;

    private String streetPostalCode;
}
