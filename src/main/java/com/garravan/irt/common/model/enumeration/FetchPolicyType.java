/*
 * Ways of choosing which messages to fetch: future messages or given MPL ids.
 */
package com.garravan.irt.common.model.enumeration;

public enum FetchPolicyType {

    FUTURE_MESSAGES,
    MPL_IDS
}
