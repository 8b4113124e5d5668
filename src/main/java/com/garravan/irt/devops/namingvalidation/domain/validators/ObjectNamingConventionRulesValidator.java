/*
 * Checks an object name against a list of naming convention rules. The public method requires
 * every rule to pass, and a private dispatcher tests one rule by its type. A rule with an unknown
 * type, an invalid regular expression or a non-numeric maximum length is logged and counts as a
 * failed match, which makes the name non-compliant.
 */
package com.garravan.irt.devops.namingvalidation.domain.validators;

import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import lombok.extern.slf4j.Slf4j;

/**
 * A name is compliant when it matches every given rule.
 */
@Slf4j
public final class ObjectNamingConventionRulesValidator {

    private ObjectNamingConventionRulesValidator() {
    }

    public static boolean validateTrackedObjectName(List<NamingConventionRuleCsvRow> rules, String objectName) {
        // A null name fails even when the rule list is empty.
        if (objectName == null) {
            return false;
        }
        // allMatch on an empty list is true, so with no rules every non-null name passes.
        return rules.stream().allMatch(rule -> matches(rule, objectName));
    }

    private static boolean matches(NamingConventionRuleCsvRow rule, String objectName) {
        String value = rule.getRuleValue();
        // Types are compared case-sensitively; the CSV converter upper-cases them when it builds
        // rows.
        switch (rule.getRuleType()) {
            case "PREFIX":
                return objectName.startsWith(value);
            case "SUFFIX":
                return objectName.endsWith(value);
            case "CONTAINS":
                return objectName.contains(value);
            case "REGEX":
                try {
                    // String.matches requires the whole name to match: value "ABC.*" accepts
                    // "ABC_Order", while "ABC" alone rejects it.
                    return objectName.matches(value);
                } catch (PatternSyntaxException ex) {
                    log.warn("Naming convention rule {} has an invalid regular expression: {}", rule.getName(), value);
                    return false;
                }
            case "MAX_LENGTH":
                try {
                    // A name of 10 characters passes the value "10" and fails "9".
                    return objectName.length() <= Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                    log.warn("Naming convention rule {} has an invalid maximum length: {}", rule.getName(), value);
                    return false;
                }
            default:
                log.warn("Naming convention rule {} has an unknown type {}", rule.getName(), rule.getRuleType());
                return false;
        }
    }
}
