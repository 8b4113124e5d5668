/*
 * Request that links one PI integration object to a list of CPI integration objects.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import java.util.List;

import lombok.Data;

@Data
public class LinkPiAndCpiObjectsRequest {

    private String piIntegrationObjectId;

    private List<String> cpiIntegrationObjectIds;
}
