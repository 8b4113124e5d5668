/*
 * The checks that an integration object validation can report findings for.
 */
package com.garravan.irt.common.model.integrationobjectanalyzer;

public enum ValidationType {

    PARAMETER_GROUPS,
    ICO_LOGGING,
    CONFIGURED_MODULES
}
