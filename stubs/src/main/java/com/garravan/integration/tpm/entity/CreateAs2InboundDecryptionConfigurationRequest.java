// Stands in for CreateAs2InboundDecryptionConfigurationRequest of the maker's Trading Partner Management client library (the request to create an AS2 inbound decryption configuration).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateAs2InboundDecryptionConfigurationRequest {

    private String alias;

    private String userAccount;
}
