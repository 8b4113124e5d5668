// Stands in for WebApiAccessMode of the maker's client library: how the tenant's web API is logged into.
package com.garravan.integration.common.entity;

public enum WebApiAccessMode {
    CUSTOM_IDP,
    SAP_PASSPORT,
    SAP_IDENTITY_SERVICE
}
