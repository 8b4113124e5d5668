package com.garravan.irt.devops.namingvalidation.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One naming rule: objects of the type that carry the tag with the given name must match the
 * rule. Rule types: PREFIX, SUFFIX, CONTAINS, REGEX, MAX_LENGTH.
 */
@Getter
@ToString
@AllArgsConstructor
public class NamingConventionRuleCsvRow implements Serializable {

    /**
     * The converter trims every value and upper-cases ruleType, so the validator compares against
     * upper-case type names.
     */
    private final String name;
    private final String objectType;
    private final String ruleType;
    private final String ruleValue;
}
