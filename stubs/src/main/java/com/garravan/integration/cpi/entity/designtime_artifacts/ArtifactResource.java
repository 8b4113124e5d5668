// Stands in for ArtifactResource, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ArtifactResource {

    private String resourceName;

    private String resourceType;

    private String resourceCategory;

    private String resourceExtension;

    private String resourceLocation;
}
