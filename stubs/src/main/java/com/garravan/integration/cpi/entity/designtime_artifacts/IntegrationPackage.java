// Stands in for IntegrationPackage, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IntegrationPackage {

    private String externalId;

    private String technicalName;

    private String displayedName;

    private String shortDescription;

    private String vendor;

    private String version;

    private Date modificationDate;

    private String keywords;

    private String products;

    private String countries;

    private String industries;

    private String lineOfBusiness;
}
