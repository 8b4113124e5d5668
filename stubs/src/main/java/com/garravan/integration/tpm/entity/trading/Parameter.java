// Stands in for Parameter of the maker's Trading Partner Management client library (a parameter of a business entity).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Parameter extends AbstractTpmPart {

    private String name;

    private String value;
}
