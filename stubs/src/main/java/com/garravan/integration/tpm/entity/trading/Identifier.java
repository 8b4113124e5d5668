// Stands in for Identifier of the maker's Trading Partner Management client library (an identifier of a business entity in a type system).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Identifier extends AbstractTpmPart {

    private String alias;

    private String typeSystemId;

    private String identifierId;
}
