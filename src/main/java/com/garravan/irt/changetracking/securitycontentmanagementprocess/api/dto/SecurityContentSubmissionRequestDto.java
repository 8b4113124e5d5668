package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SecurityContentSubmissionRequestDto extends SecurityContentRequestDto {

    private String agentId;
    private String credential;
}
