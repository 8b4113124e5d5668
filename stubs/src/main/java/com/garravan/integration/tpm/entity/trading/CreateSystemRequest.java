// Stands in for CreateSystemRequest of the maker's Trading Partner Management client library (the request to create a system).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateSystemRequest {

    private String name;

    private String alias;

    private String purpose;

    private String systemType;
}
