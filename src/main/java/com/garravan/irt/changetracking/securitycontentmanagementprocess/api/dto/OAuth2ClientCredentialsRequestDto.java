package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OAuth2ClientCredentialsRequestDto extends SecurityContentRequestDto {

    private String description;
    private String tokenServiceUrl;
    private String clientId;
    private String clientSecret;
    private String clientAuthentication;
    private String scope;
    private String scopeContentType;
    private String resource;
    private String audience;
}
