// Stands in for IdWrapper of the maker's Trading Partner Management client library (a reference by id inside an agreement).
package com.garravan.integration.tpm.entity.agreement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdWrapper {

    private String id;
}
