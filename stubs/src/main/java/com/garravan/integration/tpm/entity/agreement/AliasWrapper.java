// Stands in for AliasWrapper of the maker's Trading Partner Management client library (a reference by alias inside an agreement).
package com.garravan.integration.tpm.entity.agreement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AliasWrapper {

    private AliasProperties properties;

    @Data
    @NoArgsConstructor
    public static class AliasProperties {

        private String alias;
    }
}
