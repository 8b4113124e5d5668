// Stands in for CpiIntegrationDocument, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiIntegrationDocument {

    private String technicalName;

    private String documentType;

    private String fileName;

    private String url;

    private Date modificationDate;
}
