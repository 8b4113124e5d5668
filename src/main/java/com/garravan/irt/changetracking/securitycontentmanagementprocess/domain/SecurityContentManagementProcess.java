/*
 * Serializable holder that wraps one security content management process request, with
 * Lombok-generated accessors, equality and string form.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.domain;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;

import java.io.Serializable;

import lombok.Data;

@Data
public class SecurityContentManagementProcess implements Serializable {

    private SecurityContentManagementProcessRequest securityContentManagementProcessRequest;
}
