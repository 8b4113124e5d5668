// Stands in for ArtifactResources, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArtifactResources {

    private List<ArtifactResource> resourceList;

    private List<ArtifactReference> referenceList;
}
