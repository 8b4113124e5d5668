// Stands in for RuntimeLocationsResponse, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.monitoring;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RuntimeLocationsResponse {

    private List<RuntimeLocation> runtimeLocations;
}
