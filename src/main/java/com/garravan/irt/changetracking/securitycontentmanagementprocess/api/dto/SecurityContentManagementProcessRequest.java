package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class SecurityContentManagementProcessRequest implements Serializable {

    private String organizationId;
    private String agentId;
    private String currentUserTechnicalId;
    private SecurityContentRequestDto securityContentRequestDto;
}
