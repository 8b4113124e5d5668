// Stands in for UserCredentialsRequest of the maker's Cloud Integration client library: security material to store on a tenant.
package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class UserCredentialsRequest extends SecurityContentRequest {

    private String kind;

    private String user;

    @ToString.Exclude
    private String password;

    private String companyId;
}
