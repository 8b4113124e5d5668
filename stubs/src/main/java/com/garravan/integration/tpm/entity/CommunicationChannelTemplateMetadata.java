// Stands in for CommunicationChannelTemplateMetadata of the maker's Trading Partner Management client library (the communication channel used by a B2B scenario).
package com.garravan.integration.tpm.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CommunicationChannelTemplateMetadata {

    private String id;

    private String name;

    private String alias;
}
