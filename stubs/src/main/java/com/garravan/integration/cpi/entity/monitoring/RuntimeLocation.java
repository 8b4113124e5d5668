// Stands in for RuntimeLocation, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.monitoring;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RuntimeLocation {

    private String id;

    private String name;

    private String typeId;

    private String state;
}
