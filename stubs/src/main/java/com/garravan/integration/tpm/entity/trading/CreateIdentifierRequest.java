// Stands in for CreateIdentifierRequest of the maker's Trading Partner Management client library (the request to create an identifier).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateIdentifierRequest {

    private String alias;

    private String typeSystemId;

    private String identifierId;
}
