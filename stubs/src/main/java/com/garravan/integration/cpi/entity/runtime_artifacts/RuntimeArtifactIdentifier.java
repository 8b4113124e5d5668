// Stands in for RuntimeArtifactIdentifier, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RuntimeArtifactIdentifier {

    private String technicalName;

    private String runtimeArtifactId;
}
