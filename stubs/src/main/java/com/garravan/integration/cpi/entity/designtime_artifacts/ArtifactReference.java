// Stands in for ArtifactReference, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArtifactReference {

    private String type;

    private String bundleSymbolicName;

    private String packageTechnicalName;
}
