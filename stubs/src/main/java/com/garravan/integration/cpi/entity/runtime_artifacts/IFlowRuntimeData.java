// Stands in for IFlowRuntimeData, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IFlowRuntimeData {

    private String technicalName;

    private String runtimeLocationId;
}
