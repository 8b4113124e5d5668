// Stands in for OAuth2ClientCredentialsRequest of the maker's Cloud Integration client library: security material to store on a tenant.
package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class OAuth2ClientCredentialsRequest extends SecurityContentRequest {

    private String tokenServiceUrl;

    private String clientId;

    @ToString.Exclude
    private String clientSecret;

    private String clientAuthentication;

    private String scope;

    private String scopeContentType;

    private String resource;

    private String audience;
}
