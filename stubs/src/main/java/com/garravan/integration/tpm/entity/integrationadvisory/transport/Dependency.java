// Stands in for Dependency of the maker's Trading Partner Management client library (a dependency between exported integration advisory objects).
package com.garravan.integration.tpm.entity.integrationadvisory.transport;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Dependency {

    // Version id (ObjectGUID) of the object the dependent object needs.
    private String dep;

    // Version id of the dependent object.
    private String id;

    // SourceMig, TargetMig or BaseMT.
    private String type;
}
