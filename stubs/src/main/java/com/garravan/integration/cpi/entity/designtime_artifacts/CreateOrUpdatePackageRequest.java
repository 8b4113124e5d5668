// Stands in for CreateOrUpdatePackageRequest, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateOrUpdatePackageRequest {

    private String technicalName;

    private String displayName;

    private String shortDescription;

    private String vendor;

    private String version;

    private String keywords;

    private String products;

    private String countries;

    private String industries;

    private String lineOfBusiness;
}
