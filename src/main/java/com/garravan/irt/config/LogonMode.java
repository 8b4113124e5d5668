package com.garravan.irt.config;

/**
 * How users log on: with e-mail and password against the program's own users, with an external
 * identity provider (SSO), both, or with the SAP BTP XSUAA tokens.
 */
public enum LogonMode {

    FORM_LOGON,
    SSO_LOGON,
    FORM_AND_SSO_LOGON,
    /**
     * BTP_MODE enables neither form nor SSO logon; OnPremiseWebSecurityConfig checks for it
     * separately and sets up bearer JWT handling.
     */
    BTP_MODE;

    /**
     * FORM_AND_SSO_LOGON is the only value for which both checks return true.
     */
    public boolean isFormLogonEnabled() {
        return this == FORM_LOGON || this == FORM_AND_SSO_LOGON;
    }

    public boolean isSsoLogonEnabled() {
        return this == SSO_LOGON || this == FORM_AND_SSO_LOGON;
    }
}
