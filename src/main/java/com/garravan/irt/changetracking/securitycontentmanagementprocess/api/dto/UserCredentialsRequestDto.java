/*
 * Request body for user credentials: the common security content request fields plus description,
 * kind, user, password and company id, compared for equality together with the inherited fields.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UserCredentialsRequestDto extends SecurityContentRequestDto {

    private String description;
    private String kind;
    private String user;
    private String password;
    private String companyId;
}
