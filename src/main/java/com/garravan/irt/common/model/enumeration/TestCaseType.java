/*
 * Kinds of test case: BASELINE or REGRESSION.
 */
package com.garravan.irt.common.model.enumeration;

public enum TestCaseType {

    BASELINE,
    REGRESSION
}
