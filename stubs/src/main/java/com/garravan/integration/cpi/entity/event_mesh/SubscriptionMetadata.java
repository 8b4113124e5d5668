// Stands in for SubscriptionMetadata, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.event_mesh;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubscriptionMetadata {

    private String topicPattern;
}
