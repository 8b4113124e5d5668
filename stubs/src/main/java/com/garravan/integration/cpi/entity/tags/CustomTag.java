// Stands in for CustomTag, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.tags;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CustomTag {

    private String name;

    private String value;
}
