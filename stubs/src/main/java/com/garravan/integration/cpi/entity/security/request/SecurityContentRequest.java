// Stands in for SecurityContentRequest of the maker's Cloud Integration client library: security material to store on a tenant.
package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public abstract class SecurityContentRequest {

    private String name;

    private String description;
}
