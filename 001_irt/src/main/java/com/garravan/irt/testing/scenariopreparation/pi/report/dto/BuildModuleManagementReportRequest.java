package com.garravan.irt.testing.scenariopreparation.pi.report.dto;

public class BuildModuleManagementReportRequest {
}
