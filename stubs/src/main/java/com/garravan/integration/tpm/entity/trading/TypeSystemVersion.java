// Stands in for TypeSystemVersion of the maker's Trading Partner Management client library (a version of a type system).
package com.garravan.integration.tpm.entity.trading;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TypeSystemVersion {

    private String id;

    private String name;
}
