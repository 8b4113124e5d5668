// Stands in for TradingPartnerData of the maker's Trading Partner Management client library (the partner's role in an agreement).
package com.garravan.integration.tpm.entity.agreement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TradingPartnerData {

    private String role;

    private AliasWrapper aliasForSystemInstance;

    private IdWrapper typeSystem;

    private String typeSystemVersion;

    private AliasWrapper aliasForContactPersonRole;
}
