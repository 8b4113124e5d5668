/*
 * Decides whether a metric value breaks a rule by comparing it with a threshold through a textual
 * operator.
 */
package com.garravan.irt.common.model.supporttool;

import java.io.Serializable;

import lombok.Data;

/**
 * A metric value violates the rule when "value operator thresholdValue" holds, e.g. "> 100".
 */
@Data
public class ThresholdRule implements Serializable {

    private String metricSpecId;

    private String operator;

    private Double thresholdValue;

    private ThresholdStrategy strategy;

    public boolean isValueSatisfyToRule(Double value) {
        // A missing value, threshold or operator never counts as a violation.
        if (value == null || thresholdValue == null || operator == null) {
            return false;
        }
        int comparison = Double.compare(value, thresholdValue);
        return switch (operator.trim()) {
            // With a threshold of 100, a value of 100 gives a comparison of 0, so ">" returns
            // false and ">=" returns true.
            case ">" -> comparison > 0;
            case ">=" -> comparison >= 0;
            case "<" -> comparison < 0;
            case "<=" -> comparison <= 0;
            case "=", "==" -> comparison == 0;
            case "!=", "<>" -> comparison != 0;
            default -> throw new IllegalArgumentException("Unexpected threshold operator " + operator);
        };
    }
}
