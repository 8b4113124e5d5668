// Stands in for DataStoreEntryPayload, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.data_store_entry;

import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DataStoreEntryPayload {

    private byte[] body;

    private byte[] fullArchive;

    private List<MessageRunStepProperty> headers;
}
