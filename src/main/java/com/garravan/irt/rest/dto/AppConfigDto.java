/*
 * Holds the configured logon mode and whether form logon and SSO logon are enabled.
 */
package com.garravan.irt.rest.dto;

import com.garravan.irt.config.LogonMode;

import lombok.Data;

@Data
public class AppConfigDto {

    private LogonMode logonMode;

    private boolean formLogonEnabled;

    private boolean ssoLogonEnabled;
}
