package com.garravan.irt.testing.cpihelper.dto;

import lombok.Data;

/**
 * Sent by the CPI helper browser extension from the tenant page the user is on.
 */
@Data
public class CpiHelperIntegrationRequest {

    /**
     * All fields are plain strings taken as sent. None is checked here, so any of them may be
     * null.
     */
    private String systemId;
    private String tenantHost;
    private String packageTechnicalName;
    private String artifactTechnicalName;
    private String objectType;
    private String resourceObjectType;
    private String fullName;
    private String operation;
    private String messageGuid;
}
