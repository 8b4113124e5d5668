// Stands in for SystemType of the maker's Trading Partner Management client library (a system type of the tenant).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SystemType {

    private String id;

    private String name;

    private String description;
}
