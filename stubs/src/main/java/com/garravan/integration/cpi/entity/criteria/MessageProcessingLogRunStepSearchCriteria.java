// Stands in for MessageProcessingLogRunStepSearchCriteria, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.criteria;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLogRunStepSearchCriteria {

    private boolean initTraceMessageProperties;
}
