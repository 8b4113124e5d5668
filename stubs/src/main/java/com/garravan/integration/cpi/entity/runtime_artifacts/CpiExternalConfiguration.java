// Stands in for CpiExternalConfiguration, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiExternalConfiguration {

    private String parameterKey;

    private String parameterValue;
}
