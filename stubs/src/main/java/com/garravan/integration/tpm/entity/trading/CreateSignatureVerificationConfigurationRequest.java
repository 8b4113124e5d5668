// Stands in for CreateSignatureVerificationConfigurationRequest of the maker's Trading Partner Management client library (the request to create an AS2 signature verification configuration).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateSignatureVerificationConfigurationRequest {

    private String alias;

    private String as2PartnerId;
}
