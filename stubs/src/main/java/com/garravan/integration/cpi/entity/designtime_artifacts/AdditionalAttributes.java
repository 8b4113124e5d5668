// Stands in for AdditionalAttributes, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AdditionalAttributes {

    private Map<String, List<String>> attributes;
}
