// Stands in for DeployedArtifact, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DeployedArtifact {

    private String id;

    private String deployState;

    private String semanticState;
}
