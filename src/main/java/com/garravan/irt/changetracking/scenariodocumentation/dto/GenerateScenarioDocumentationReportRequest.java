package com.garravan.irt.changetracking.scenariodocumentation.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GenerateScenarioDocumentationReportRequest {

    private String trackedObjectId;
    // Without a name the report is called after the documented object.
    private String reportName;
}
