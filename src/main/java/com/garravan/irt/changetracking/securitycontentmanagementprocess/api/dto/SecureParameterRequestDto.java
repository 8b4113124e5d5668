package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SecureParameterRequestDto extends SecurityContentRequestDto {

    private String description;
    private String secureParam;
}
