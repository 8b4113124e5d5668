// Stands in for DataStoreEntry, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.data_store_entry;

import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DataStoreEntry extends AdditionalPayloadEntry {

    private String dataStoreName;

    private String integrationFlow;

    private String messageId;
}
