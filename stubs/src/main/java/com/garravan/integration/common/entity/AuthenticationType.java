// Stands in for AuthenticationType of the maker's client library.
package com.garravan.integration.common.entity;

public enum AuthenticationType {
    BASIC,
    OAUTH
}
