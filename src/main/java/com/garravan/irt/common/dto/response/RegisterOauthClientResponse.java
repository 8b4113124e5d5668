/*
 * Id and secret of a newly registered OAuth client.
 */
package com.garravan.irt.common.dto.response;

import lombok.Data;

@Data
public class RegisterOauthClientResponse {

    private String clientId;
    private String clientSecret;
}
