// Stands in for MessageRunStepProperty, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.message_processing;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageRunStepProperty {

    private String name;

    private String value;

    private String propertyType;
}
