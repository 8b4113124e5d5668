// Stands in for SecurityContent, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.security;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SecurityContent {

    private String name;

    private String kind;

    private String description;

    private Date deployedOn;

    private String status;
}
