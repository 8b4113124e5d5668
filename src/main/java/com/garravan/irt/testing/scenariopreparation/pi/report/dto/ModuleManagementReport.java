/*
 * Holds the report's file name and the CSV content as bytes.
 */
package com.garravan.irt.testing.scenariopreparation.pi.report.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ModuleManagementReport {

    private final String reportFileName;
    private final byte[] csvReport;
}
