/*
 * The kinds of text change that ParameterMappingRule.apply makes to a source value.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

public enum RuleType {
    NO_ACTION,
    ADD_PREFIX,
    ADD_SUFFIX,
    REPLACE
}
