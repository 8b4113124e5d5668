// Stands in for TypeSystem of the maker's Trading Partner Management client library (a type system (document standard) of the tenant).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TypeSystem {

    private String id;

    private String name;
}
