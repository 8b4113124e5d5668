/*
 * Sources a test case's data can come from.
 */
package com.garravan.irt.common.model.enumeration;

public enum TestCaseSourceDataType {

    RECORDING,
    MERGING,
    PI_CPI_MIGRATION
}
