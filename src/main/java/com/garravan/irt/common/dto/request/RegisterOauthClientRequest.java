/*
 * Name and requested scopes of an OAuth client to register.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Data;

@Data
public class RegisterOauthClientRequest {

    private String clientName;
    private List<String> scopes;
}
