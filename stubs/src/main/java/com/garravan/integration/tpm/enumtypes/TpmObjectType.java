// Stands in for TpmObjectType of the maker's Trading Partner Management client library.
package com.garravan.integration.tpm.enumtypes;

public enum TpmObjectType {
    CLOUD_COMPANY_PROFILE,
    CLOUD_SUBSIDIARY,
    CLOUD_TRADING_PARTNER,
    CLOUD_COMMUNICATION_PARTNER,
    CLOUD_AGREEMENT_TEMPLATE,
    CLOUD_AGREEMENT,
    CLOUD_B2B_SCENARIO,
    CLOUD_MIG,
    CLOUD_MAG,
    PD_PARTNER
}
