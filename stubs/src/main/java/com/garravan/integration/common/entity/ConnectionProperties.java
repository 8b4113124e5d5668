// Stands in for ConnectionProperties of the maker's client library: URL and credentials of one system.
package com.garravan.integration.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ConnectionProperties {

    private String url;

    private String username;

    @ToString.Exclude
    private String password;

    private AuthenticationType authenticationType;

    private String oauthUrl;

    private String clientId;

    @ToString.Exclude
    private String clientSecret;
}
