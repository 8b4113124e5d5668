/*
 * Mutable request holding a PI integration object id and a CPI iFlow id.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Data;

@Data
public class DeleteLinkBetweenPiAndCpiObjectsRequest {

    private String piIntegrationObjectId;

    private String cpiIFlowId;
}
