/*
 * Formats a testing report can be produced in.
 */
package com.garravan.irt.common.model.enumeration;

public enum TestingReportType {

    EXCEL_REPORT,
    BUNDLED_CSV_REPORT
}
